/*
 * Imports a GeoTIFF as a viewer scene. buildScene takes a preset file or one from the file chooser
 * and reads the first TIFF directory. processMetaData turns the tie points, pixel scale or model
 * matrix into ten transformation numbers. generateGMLEmbedding builds an in-memory
 * FeatureCollection containing a RectifiedGridCoverage, whose grid holds those numbers as origin
 * and offset vectors and whose rangeSet names the TIFF file. The document is then handed to
 * GMLDocumentConverter for display. notify takes a finished GmlScene3d, hides the tracking dialog,
 * adds the scene and sets the viewer origin if none exists. setLocale replaces the importer's name
 * and description with translated text.
 */
package solbelor.plugin.importer.tiff;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.GmlScene3d;

import com.sun.media.jai.codec.FileCacheSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import igg.aristoteles.extension.gml.GMLDocumentConverter;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.GMatrix;
import javax.vecmath.GVector;

import ogc.gml.Attribute;
import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGrid;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.Location;

import org.geotiff.image.jai.GeoTIFFDirectory;

import tool.fileFilter.GenericFileFilter;
import tool.thread.Notifiable;

/**
 * The TiffDirectLoad-Plugin opens a GeoTiff and generates a GML document embedding it as a rectified grid.
 * The parameters of the grid (Extent, Origin, OffsetVectors) are read from the GeoTiff; the EPSG-Code is not determined.
 *
 */
public class TiffDirectLoad extends AbstractSceneImporter implements Notifiable {
	private static final Logger log = Logger.getLogger(TiffDirectLoad.class.getPackage().getName());
	private static final String RessourceLocation = "config.i18n.TiffDirectLoad.labels";
	private ResourceBundle localizedLabels;
	
    private TrackingDialog trackingDialog;

    private String simpleName = "GeoTIFF";
    private String description = "Importer to create a new gml-file with an embedded digital terrain model stored as geotiff";

    @Override
    protected void buildScene() throws IOException, URISyntaxException {
    	// a file given at the start is loaded without asking, once; otherwise the chooser asks
    	File f = getAutomaticOpenFile();
    	// Cleared at once so that only the first call after setting it skips the chooser.
    	setAutomaticOpenFile(null);
    	if (f == null) {
    		JFileChooser chooser = getJFileChooser();
    		chooser.resetChoosableFileFilters();
    		chooser.setAcceptAllFileFilterUsed(false);
    		chooser.setFileFilter(getImportFilter());
    		chooser.setDialogTitle(null);
    		chooser.setCurrentDirectory(getSolbelor().getPreferencesDialog().getLastDirectory());
    		f = getFile();
    		// A null file, such as from a cancelled chooser, ends the import with no changes.
    		if (f == null) return;
    	}
		    	
		//generate a GML Document containing a grid embedding of the tiff
		try {
			Document doc = generateGMLEmbedding(f.toURI().toURL(), f.getParentFile().toURI().toURL());
		    // The viewer origin is only set when it is still missing, so an existing origin is
		    // never moved by later imports.
		    if(getSolbelor().getViewer().getOrigin() == null) {
		    	getSolbelor().getViewer().setOrigin(doc.getOrigin());
		    }
		    
		    doc.setViewer(getSolbelor().getViewer());
		    GMLDocumentConverter gdc = new GMLDocumentConverter(getSolbelor());
		    gdc.showDocument(doc);
		    // Remembers the file only after the document has been shown, so a failed import is not
		    // recorded.
		    getSolbelor().getPreferencesDialog().setLastFile(f, this.getClass().getName(), getSolbelor());
		} catch(FileNotFoundException fnfe) {
			// Java requires this subclass of IOException to be caught first. fillInStackTrace
			// returns the exception itself, so the dialog shows the exception object as its
			// message.
			JOptionPane.showMessageDialog(getSolbelor().getViewer(), fnfe.fillInStackTrace(), "FileNotFoundException", JOptionPane.ERROR_MESSAGE, new ImageIcon("icon/error.png"));
		} catch(IOException ioe){
			JOptionPane.showMessageDialog(getSolbelor().getViewer(), ioe.fillInStackTrace(), "IOException", JOptionPane.ERROR_MESSAGE, new ImageIcon("icon/error.png"));
		} catch(Exception e) {
			JOptionPane.showMessageDialog(getSolbelor().getViewer(), e.fillInStackTrace(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE, new ImageIcon("icon/error.png"));
			e.printStackTrace();
		}
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public GenericFileFilter getImportFilter() {
        return new GenericFileFilter("tiff");
    }

    @Override
    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public void notify(Object created) {
        // Objects of any other type are ignored.
        if(created instanceof GmlScene3d) {
            try {
                trackingDialog.stopTimer();
                trackingDialog.setVisible(false);
                trackingDialog = null;
    			getSolbelor().getViewer().addScene((GmlScene3d) created);
                
                if(getSolbelor().getViewer().getOrigin() == null) {
			    	getSolbelor().getViewer().setOrigin(((GmlScene3d) created).getGml().getOrigin());
			    }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	private GeoTIFFDirectory readGeoTiffDirectory(SeekableStream seekStream) {
		try {
			// Index 0 selects the first image file directory of the TIFF. On a read error the
			// trace is printed and null is returned.
			return new GeoTIFFDirectory(seekStream, 0);
			
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns ten values: [0..2] is the offset vector per raster column, [3..5] the one per raster
	 * row, [6..8] the origin, and [9] the height scale.
	 */
	private float[] processMetaData(GeoTIFFDirectory geoTiffDir) {
		double[] pixelScale = geoTiffDir.getPixelScale();
		double[] tiePoints = geoTiffDir.getTiepoints();
		double[] modelTransformation = geoTiffDir.getTransformationMatrix();
		
		float[] trafo = new float[10];
		
		
		int numberOfTiePoints = 0;
		if (tiePoints!=null){
			// each tiepoint consists of six values (raster i, j, k and model x, y, z)
			numberOfTiePoints = tiePoints.length / 6;
		}
		int lengthOfPixelScale = 0;
		if (pixelScale!=null){
			lengthOfPixelScale = pixelScale.length;
		}
		int lengthOfModelTransformation = 0;
		if(modelTransformation!=null){
			lengthOfModelTransformation = modelTransformation.length;
		}
		
		/*
		 * The grid parameters are taken from the first usable source:
		 *  1. a tiepoint together with the pixel scale
		 *  2. at least three tiepoints, solved for an affine transformation
		 *  3. the model transformation matrix
		 * If none of them is present, an all-zero transformation is returned.
		 *
		 * Layout of trafo: [0..2] offset vector x, [3..5] offset vector y, [6..8] origin, [9] scale factor of the values
		 */
		if(numberOfTiePoints >= 1 && lengthOfPixelScale >= 3){
			// at least one tiepoint was found and pixel scale
			// transformation without rotation and skewing
			trafo = new float[]{(float)pixelScale[0], 0, 0, //x
								0, -(float)pixelScale[1], 0, //y
								(float)(tiePoints[3]-pixelScale[0]*tiePoints[0]),
								(float)(tiePoints[4]+pixelScale[1]*tiePoints[1]),
								(float)(tiePoints[5]-pixelScale[2]*tiePoints[2]),
								 1};
			
			// A zero z scale leaves the height scale at 1.
			if(pixelScale[2] != 0d) {
				trafo[9] = (float)pixelScale[2];
			}
		} else if(numberOfTiePoints >= 3){
			// at least three tiepoints are given to obtain a transformation-matrix
			trafo =  calculateDomain(tiePoints);
			
		} else if(lengthOfModelTransformation >= 16 ){
			// we have a modelTransformation  (16 values)
			trafo = new float[]{(float)modelTransformation[0], (float)modelTransformation[4], (float)modelTransformation[8], //x
							    (float)modelTransformation[1], (float)modelTransformation[5], (float)modelTransformation[9], //y
							    (float)modelTransformation[3], (float)modelTransformation[7], (float)modelTransformation[11],
							    1};
			if(modelTransformation[10] != 0d) {
				trafo[9] = (float)modelTransformation[10];
			}
		}
		
		return trafo;
	}
	
	/**
	 * Needs at least 18 values, which is three tie points. Their raster positions must not be
	 * collinear, otherwise the system below has no unique solution.
	 */
	private float[] calculateDomain(double[] tiePoints) {
        //solves the affine transformation from the first three tiepoints
        //using LU-decomposition of matrix A and the model coordinates xy
        
        
        //create Matrix
        GMatrix A = new GMatrix (6,6);
        A.setZero();
        
        //P1a
        A.setElement(0, 0, tiePoints[0]);
        A.setElement(1, 0, tiePoints[6]);
        A.setElement(2, 0, tiePoints[12]);
        //P1b
        A.setElement(0, 1, tiePoints[1]);
        A.setElement(1, 1, tiePoints[7]);
        A.setElement(2, 1, tiePoints[13]);
        //P1c
        A.setElement(0, 2, 1);
        A.setElement(1, 2, 1);
        A.setElement(2, 2, 1);
        //P2a
        A.setElement(3, 3, tiePoints[0]);
        A.setElement(4, 3, tiePoints[6]);
        A.setElement(5, 3, tiePoints[12]);
        //P2b
        A.setElement(3, 4, tiePoints[1]);
        A.setElement(4, 4, tiePoints[7]);
        A.setElement(5, 4, tiePoints[13]);
        //P2c
        A.setElement(3, 5, 1);
        A.setElement(4, 5, 1);
        A.setElement(5, 5, 1);
        
        // The right-hand side holds model x of the three tie points in entries 0–2 and model y in
        // entries 3–5, matching the row blocks of A.
        GVector xy = new GVector(6);
        xy.setElement(0, tiePoints[3]);
        xy.setElement(1, tiePoints[9]);
        xy.setElement(2, tiePoints[15]);
        xy.setElement(3, tiePoints[4]);
        xy.setElement(4, tiePoints[10]);
        xy.setElement(5, tiePoints[16]);
        
        
        GMatrix LU  = new GMatrix(6,6);
        GVector permutation = new GVector(6);
        
        // Factors A once, and LUDBackSolve then reuses the factors for the single right-hand side.
        A.LUD(LU , permutation);
        
        GVector m = new GVector(6);
        m.LUDBackSolve(LU, xy, permutation);
        
        /*
         * arrange the solution m as offset vectors and origin; the z components stay zero,
         * the scale factor of the values is derived from the tiepoints' z values
         */
        
        float[] trafo = new float[]{(float)m.getElement(0), (float)m.getElement(3), 0, //x
        							(float)m.getElement(1), (float)m.getElement(4), 0, //y
        							(float)m.getElement(2), (float)m.getElement(5), 0,
        							1};
        double sf = 0;
        
        // The height scale is the model-z change divided by the raster-k change. It uses the first
        // and second tie points, falls back to the first and third when those share z or k, and
        // otherwise stays 1. Example: k 0 and 10 with z 100 and 150 give (100-150)/(0-10) = 5.
        if (tiePoints[5] == tiePoints[11] || tiePoints[2] == tiePoints[8]){
	        	if (tiePoints[5] == tiePoints[17] || tiePoints[2] == tiePoints[14]){
	        		sf = 1;
	        	}else{
	        		// calculation with the first and third tiepoint
					sf = (tiePoints[5]-tiePoints[17])/(tiePoints[2]-tiePoints[14]);
	        	
	        	}
        }else{
        			// calculation with the first two tiepoints
	        	sf = (tiePoints[5]-tiePoints[11])/(tiePoints[2]-tiePoints[8]);
        }
        if(sf != 0d && !Double.isNaN(sf)) {
			trafo[9] = (float)sf;
		}
        
        return trafo;
	}
	
	private Document generateGMLEmbedding(URL tiff, URL root) throws FileNotFoundException, IOException, Exception {
		// FileCacheSeekableStream buffers the URL stream in a temporary file so the directory
		// reader can seek within it.
		GeoTIFFDirectory geoTIFFDirectory = this.readGeoTiffDirectory(new FileCacheSeekableStream(tiff.openStream()));			                                                         
		float[] transformation = processMetaData(geoTIFFDirectory);
		
		// The new document uses the viewer's registry and starts with the viewer's current origin.
		Document doc = new Document(getSolbelor().getViewer().getRegistry());
		doc.setOrigin(getSolbelor().getViewer().getOrigin());
		
		doc.addNamespace("gml", "http://www.opengis.net/gml");
		doc.setBaseURI(tiff.toExternalForm());
		
		GmlFeature featureCollection = new GmlFeature(doc.getGmlNamespace(), "FeatureCollection", doc);
        GmlProperty featureMember = new GmlProperty(doc.getGmlNamespace(), "featureMember", doc);
        GmlFeature gridCoverage = new GmlFeature(doc.getGmlNamespace(), "RectifiedGridCoverage", doc);
        GmlProperty gridDomain = new GmlProperty(doc.getGmlNamespace(), "rectifiedGridDomain", doc);
		GmlGrid grid  = new GmlGrid(doc.getGmlNamespace(), "RectifiedGrid", doc);
		Data limits = new Data(doc.getGmlNamespace(), "limits", doc);
        Data gridEnvelope = new Data(doc.getGmlNamespace(), "GridEnvelope", doc);
        Data low = new Data(doc.getGmlNamespace(), "low", doc);
        Data high = new Data(doc.getGmlNamespace(), "high", doc);
        Data axisNameX = new Data(doc.getGmlNamespace(), "axisName", doc);
        Data axisNameY = new Data(doc.getGmlNamespace(), "axisName", doc);
        Data axisNameZ = new Data(doc.getGmlNamespace(), "axisName", doc);
		GmlProperty origin = new GmlProperty(doc.getGmlNamespace(), "origin", doc);
		GmlPoint point = new GmlPoint(doc.getGmlNamespace(), "Point", doc);
		Data offsetVectorX = new Data(doc.getGmlNamespace(), "offsetVector", doc);
		Data offsetVectorY = new Data(doc.getGmlNamespace(), "offsetVector", doc);
		Data rangeSet = new Data(doc.getGmlNamespace(), "rangeSet", doc);
		Data file = new Data(doc.getGmlNamespace(), "File", doc);
        Data filename = new Data(doc.getGmlNamespace(), "fileName", doc);
		
        
		// The grid is declared two-dimensional, although the axis names and origin carry three
		// values.
		Attribute dimension = new Attribute(doc.getGmlNamespace(), "dimension", "2");
		
		doc.setRoot(featureCollection);
		featureCollection.addChild(featureMember);
		featureMember.addChild(gridCoverage);
        gridCoverage.addChild(gridDomain);
        gridDomain.addChild(grid);
        grid.addChild(limits);
            grid.addChild(axisNameX);
            axisNameX.setValue("X");
            grid.addChild(axisNameY);
            axisNameY.setValue("Y");
            grid.addChild(axisNameZ);
            axisNameZ.setValue("Z");
            grid.addChild(origin);
                origin.addChild(point);
                    
                    // The origin point gets a three-dimensional location built from trafo entries
                    // 6, 7 and 8 as "x y z".
                    point.addChild(new Location(point, (byte) 3, transformation[6]+" "+transformation[7]+" "+transformation[8]));
      
            grid.addChild(offsetVectorX);
                offsetVectorX.setValue(transformation[0]+" "+transformation[1]+" "+transformation[2]);
            grid.addChild(offsetVectorY);
            	offsetVectorY.setValue(transformation[3]+" "+transformation[4]+" "+transformation[5]);
            grid.addAttribute(dimension);
        
            rangeSet.addChild(file);
                file.addChild(filename);
                // The coverage refers to the TIFF by its absolute URI in ASCII form, so it can be
                // located independently of the base URI.
                filename.setValue(tiff.toURI().toASCIIString());
        
        limits.addChild(gridEnvelope);
            gridEnvelope.addChild(low);
            // The limits are inclusive cell indices: an image 1000 wide and 500 long gives low "0
            // 0" and high "999 499".
            low.setValue(0+" "+0);
            gridEnvelope.addChild(high);
            // TIFF tags 256 (image width) and 257 (image length)
            high.setValue((geoTIFFDirectory.getFieldAsLong(256)-1)+" "+(geoTIFFDirectory.getFieldAsLong(257)-1));        
        // Added after the domain, so the coverage lists rectifiedGridDomain before rangeSet.
        gridCoverage.addChild(rangeSet);
		return doc;
	}

	@Override
	public String getId() {
		return "file.import.tiff-direct";
	}
	
	@Override
	public String getGroupId() {
		return null;
	}
	
	private void updateLabels() {
		if(localizedLabels!=null) {
			try {
				// getDescription and getSimpleName return these fields, so a successful lookup
				// changes what the importer reports. A missing key keeps the remaining field
				// unchanged.
				description = localizedLabels.getString("description");
				simpleName = localizedLabels.getString("simple_name");
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
