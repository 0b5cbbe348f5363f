/*
 * Turns a GeoTIFF into an in-memory GML document describing a rectified grid coverage and hands it
 * to GMLDocumentConverter for display. buildScene() configures the chooser, gets the file and
 * calls generateGMLEmbedding. That method reads the first TIFF directory, reduces its
 * georeferencing tags through processMetaData to a ten-float transform, and writes that transform,
 * the image size and the file URI into the grid. The transform holds the X offset vector at 0–2,
 * the Y offset vector at 3–5, the origin at 6–8 and the Z scale at 9. notify() adds a finished
 * GmlScene3d to the viewer.
 */
package solbelor.plugin.importer;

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

public class GeoTIFFImporter extends AbstractSceneImporter implements Notifiable {

	private static final Logger log = Logger.getLogger(GeoTIFFImporter.class.getPackage().getName());
	private static final String RessourceLocation = "config.i18n.GeoTIFFImporter.labels";
	private ResourceBundle localizedLabels;

	private GenericFileFilter filter;
	private TrackingDialog trackingDialog;

	private String dialogTitle = "Import GeoTIFF";
	private String simpleName = "GeoTIFF";
	private String description = "Importer to create a new gml-file with an embedded digital terrain model stored as geotiff";

	/**
	 * Creates a fresh tif/tiff filter on each call and stores it in the field, so getImportFilter
	 * returns null until this has run once.
	 */
	private void configureJFileChooser() {
		final JFileChooser jfc = getJFileChooser();
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.resetChoosableFileFilters();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileHidingEnabled(true);
		jfc.setDialogTitle(dialogTitle);
		jfc.setFileFilter(filter = new GenericFileFilter("tif", "tiff"));
	}

	@Override
	protected void buildScene() throws IOException, URISyntaxException {
		configureJFileChooser();
		JFileChooser openChooser = getJFileChooser();
		if (getAutomaticOpenFile() == null) {
			File dir = getSolbelor().getPreferencesDialog().getLastDirectory();
			openChooser.setCurrentDirectory(dir);
		}
		File file = getFile();

		if (file != null) {
			try {
				Document doc = generateGMLEmbedding(file.toURI().toURL(), file.getParentFile().toURI().toURL());
				// The viewer takes the document's origin only when it has none, so the first
				// import fixes the frame for later ones.
				if (getSolbelor().getViewer().getOrigin() == null) {
					getSolbelor().getViewer().setOrigin(doc.getOrigin());
				}
				GMLDocumentConverter gdc = new GMLDocumentConverter(getSolbelor());
				gdc.showDocument(doc);

				getSolbelor().getPreferencesDialog().setLastFile(file, getClass().getName(), getSolbelor());
			} catch (FileNotFoundException fnfe) {
				JOptionPane.showMessageDialog(getSolbelor(), fnfe.fillInStackTrace(), "FileNotFoundException", JOptionPane.ERROR_MESSAGE, new ImageIcon(
						"icon/error.png"));
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(getSolbelor(), ioe.fillInStackTrace(), "IOException", JOptionPane.ERROR_MESSAGE, new ImageIcon(
						"icon/error.png"));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(getSolbelor(), e.fillInStackTrace(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE, new ImageIcon(
						"icon/error.png"));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads directory 0, the first image; any IOException, EOFException included, is printed and
	 * turned into a null result.
	 */
	private GeoTIFFDirectory readGeoTiffDirectory(SeekableStream seekStream) {
		try {
			return new GeoTIFFDirectory(seekStream, 0);
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses one georeferencing source in fixed priority: a tie point plus pixel scale, then three
	 * or more tie points, then a 4x4 ModelTransformation; with none of them the result stays all
	 * zeros. Each tie point takes six doubles, raster (i, j, k) then model (x, y, z).
	 */
	private float[] processMetaData(GeoTIFFDirectory geoTiffDir) {
		double[] pixelScale = geoTiffDir.getPixelScale();
		double[] tiePoints = geoTiffDir.getTiepoints();
		double[] modelTransformation = geoTiffDir.getTransformationMatrix();
		float[] trafo = new float[10];

		int numberOfTiePoints = 0;
		if (tiePoints != null) numberOfTiePoints = tiePoints.length / 6;
		int lengthOfPixelScale = 0;
		if (pixelScale != null) lengthOfPixelScale = pixelScale.length;
		int lengthOfModelTransformation = 0;
		if (modelTransformation != null) lengthOfModelTransformation = modelTransformation.length;

		// Example: pixel scale (2, 2, 1) and tie point (10, 20, 0, 1000, 5000, 0) give X offset
		// (2, 0, 0), Y offset (0, -2, 0) and origin (1000 - 2*10, 5000 + 2*20, 0) = (980, 5040,
		// 0); the negated Y offset makes y fall as the row index grows, and trafo[9] stays 1 when
		// the z scale is 0.
		if (numberOfTiePoints >= 1 && lengthOfPixelScale >= 3) {
			// offset vectors from pixel scale, origin from the first tie point
			trafo = new float[] { (float) pixelScale[0], 0, 0, 0, -(float) pixelScale[1], 0, (float) (tiePoints[3] - pixelScale[0] * tiePoints[0]),
					(float) (tiePoints[4] + pixelScale[1] * tiePoints[1]), (float) (tiePoints[5] - pixelScale[2] * tiePoints[2]), 1f };

			// if z-scaleFactor is != 0
			if (pixelScale[2] != 0) {
				trafo[9] = (float) pixelScale[2];
			}
		}
		// 3 tie points are sufficient to calculate 6 transformation parameter
		else if (numberOfTiePoints >= 3) {
			// Reached only when the pixel scale is absent or has fewer than three values.
			trafo = calculateDomain(tiePoints);
		}
		// simple case: rotation matrix stored in transformation tag. (ModelTransformation)
		else if (lengthOfModelTransformation >= 16) {
			// The matrix is read row-major: elements 0, 4, 8 form its first column and become the
			// X offset, 1, 5, 9 the Y offset, 3, 7, 11 the translation used as origin, and element
			// 10 is the Z diagonal.
			trafo = new float[] { (float) modelTransformation[0], (float) modelTransformation[4], (float) modelTransformation[8], (float) modelTransformation[1],
					(float) modelTransformation[5], (float) modelTransformation[9], (float) modelTransformation[3], (float) modelTransformation[7],
					(float) modelTransformation[11], 1f };

			// if z-scaleFactor is != 0
			if (modelTransformation[10] != 0) {
				trafo[9] = (float) modelTransformation[10];
			}
		}

		return trafo;
	}

	/**
	 * Uses only the first three tie points, at offsets 0, 6 and 12.
	 */
	private float[] calculateDomain(double tiePoints[]) {
		// solves the affine transformation A*m = xy from three tie points:
		// x = m0*i + m1*j + m2
		// y = m3*i + m4*j + m5
		GMatrix A = new GMatrix(6, 6);
		GMatrix LU;
		GVector m, xy;
		GVector permutation;

		// A is block diagonal: rows 0–2 and rows 3–5 each hold (i, j, 1) for the three tie points,
		// so the x and y equations are solved together but independently; xy holds the three x
		// values then the three y values.
		A.setZero();
		A.setElement(0, 0, tiePoints[0]);
		A.setElement(1, 0, tiePoints[6]);
		A.setElement(2, 0, tiePoints[12]);
		A.setElement(0, 1, tiePoints[1]);
		A.setElement(1, 1, tiePoints[7]);
		A.setElement(2, 1, tiePoints[13]);
		A.setElement(0, 2, 1.0);
		A.setElement(1, 2, 1.0);
		A.setElement(2, 2, 1.0);
		A.setElement(3, 3, tiePoints[0]);
		A.setElement(4, 3, tiePoints[6]);
		A.setElement(5, 3, tiePoints[12]);
		A.setElement(3, 4, tiePoints[1]);
		A.setElement(4, 4, tiePoints[7]);
		A.setElement(5, 4, tiePoints[13]);
		A.setElement(3, 5, 1.0);
		A.setElement(4, 5, 1.0);
		A.setElement(5, 5, 1.0);

		xy = new GVector(6);
		xy.setElement(0, tiePoints[3]);
		xy.setElement(1, tiePoints[9]);
		xy.setElement(2, tiePoints[15]);
		xy.setElement(3, tiePoints[4]);
		xy.setElement(4, tiePoints[10]);
		xy.setElement(5, tiePoints[16]);

		// LU decomposition
		LU = new GMatrix(6, 6);
		permutation = new GVector(6);
		A.LUD(LU, permutation);
		m = new GVector(6);
		m.LUDBackSolve(LU, xy, permutation);

		// traslation and x,y scale
		float trafo[] = { (float) m.getElement(0), (float) m.getElement(3), 0f, (float) m.getElement(1), (float) m.getElement(4), 0f,
				(float) m.getElement(2), (float) m.getElement(5), 0f, 1f };
		// z-scale factor
		double sf = 0.0;

		// The Z scale is the model z difference over the raster k difference, taken from tie
		// points one and two, else one and three, else 1; e.g. k 0 and 10 with z 100 and 150 give
		// (100 - 150) / (0 - 10) = 5.
		if ((tiePoints[5] != tiePoints[11]) && (tiePoints[2] != tiePoints[8])) {
			sf = (tiePoints[5] - tiePoints[11]) / (tiePoints[2] - tiePoints[8]); // first tiepoint + second tiepoint
		}
		else if ((tiePoints[5] != tiePoints[17]) && (tiePoints[2] != tiePoints[14]))
			sf = (tiePoints[5] - tiePoints[17]) / (tiePoints[2] - tiePoints[14]); // first tiepoint + third tiepoint
		else
			sf = 1.0f;
		if (sf != 0.0 && !Double.isNaN(sf)) {
			trafo[9] = (float) sf;
		}
		return trafo;
	}

	/**
	 * Builds a FeatureCollection whose single featureMember is a RectifiedGridCoverage with a
	 * two-dimensional RectifiedGrid domain and a rangeSet naming the TIFF by its URI.
	 */
	private Document generateGMLEmbedding(URL tiff, URL root) throws FileNotFoundException, IOException, Exception {
		GeoTIFFDirectory geoTIFFDirectory = readGeoTiffDirectory(new FileCacheSeekableStream(tiff.openStream()));
		float[] transformation = processMetaData(geoTIFFDirectory);

		Document doc = new Document(getSolbelor().getViewer().getRegistry());
		// The document origin copies the viewer origin, which may still be null at this point.
		doc.setOrigin(getSolbelor().getViewer().getOrigin());
		doc.addNamespace("gml", "http://www.opengis.net/gml");
		doc.setBaseURI(tiff.toExternalForm());
		GmlFeature featureCollection = new GmlFeature(doc.getGmlNamespace(), "FeatureCollection", doc);
		GmlProperty featureMember = new GmlProperty(doc.getGmlNamespace(), "featureMember", doc);
		GmlFeature gridCoverage = new GmlFeature(doc.getGmlNamespace(), "RectifiedGridCoverage", doc);
		GmlProperty gridDomain = new GmlProperty(doc.getGmlNamespace(), "rectifiedGridDomain", doc);
		GmlGrid grid = new GmlGrid(doc.getGmlNamespace(), "RectifiedGrid", doc);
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
		// Origin and offset vectors are written as space-separated floats from transform indices
		// 6–8, 0–2 and 3–5.
		point.addChild(new Location(point, (byte) 3, transformation[6] + " " + transformation[7] + " " + transformation[8]));
		grid.addChild(offsetVectorX);
		offsetVectorX.setValue(transformation[0] + " " + transformation[1] + " " + transformation[2]);
		grid.addChild(offsetVectorY);
		offsetVectorY.setValue(transformation[3] + " " + transformation[4] + " " + transformation[5]);
		grid.addAttribute(dimension);
		rangeSet.addChild(file);
		file.addChild(filename);
		filename.setValue(tiff.toURI().toASCIIString());
		limits.addChild(gridEnvelope);
		gridEnvelope.addChild(low);
		// Limits are inclusive cell indices, so a 512 by 256 image gives low "0 0" and high "511
		// 255".
		low.setValue("0 0");
		gridEnvelope.addChild(high);
		// TIFF tags 256/257: image width and length
		high.setValue((geoTIFFDirectory.getFieldAsLong(256) - 1) + " " + (geoTIFFDirectory.getFieldAsLong(257) - 1));

		gridCoverage.addChild(rangeSet);
		doc.setViewer(getSolbelor().getViewer());

		return doc;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public GenericFileFilter getImportFilter() {
		return filter;
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	/**
	 * Acts only on GmlScene3d objects: the dialog timer is stopped and the dialog hidden before
	 * the scene is added, and the viewer origin is taken from the scene's GML only when none
	 * exists; any failure is printed, not rethrown.
	 */
	public void notify(Object created) {
		if (created instanceof GmlScene3d) {
			try {
				trackingDialog.stopTimer();
				trackingDialog.setVisible(false);
				trackingDialog = null;
				getSolbelor().getViewer().addScene((GmlScene3d) created);
				if (getSolbelor().getViewer().getOrigin() == null) {
					getSolbelor().getViewer().setOrigin(((GmlScene3d) created).getGml().getOrigin());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object clone() {
		// The copy carries only the Solbelor reference; its labels start at the English defaults
		// and its filter stays null until its chooser is configured.
		GeoTIFFImporter importer = new GeoTIFFImporter();
		importer.setSolbelor(getSolbelor());
		return importer;
	}

	@Override
	public String getId() {
		return "file.import.geotiff";
	}

	@Override
	public String getGroupId() {
		return null;
	}

	/**
	 * Keys are read in order, so a missing key stops the update there and later labels keep their
	 * previous text.
	 */
	private void updateLabels() {
		if (localizedLabels != null) {
			try {
				dialogTitle = localizedLabels.getString("title");
				description = localizedLabels.getString("description");
				simpleName = localizedLabels.getString("simple_name");
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(final java.util.Locale locale) {
		super.setLocale(locale);
		try {
			// A missing bundle keeps the previous one, possibly null, for updateLabels.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
