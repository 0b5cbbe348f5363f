/*
 * Imports a text file of points, with one point per line and coordinates separated by spaces, as a
 * GML terrain and passes it to the viewer. buildScene sets up the shared file chooser with the xyz
 * filter, gets the file, and builds an in-memory GML Document with generateGMLEmbedding. It then
 * sets the viewer origin if the viewer has none and shows the document through
 * GMLDocumentConverter; any failure becomes an error dialog. notify takes a finished GmlScene3d,
 * hides the tracking dialog and adds the scene to the viewer. setLocale loads a resource bundle,
 * and updateLabels uses it to replace the default title, description and simple name.
 */
package solbelor.plugin.importer.xyz;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.GmlScene3d;

import igg.aristoteles.extension.gml.GMLDocumentConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;
import ogc.gml.GmlSurface;
import ogc.gml.Location;

import tool.fileFilter.GenericFileFilter;
import tool.thread.Notifiable;

/**
 * Instances of this class allow to import text files with a standard format, 
 * i.e. one point per line and separated by blank spaces of arbitrary length.
 * By default the plugin searches for .xyz files only.
 */
public class XYZDirectLoad extends AbstractSceneImporter implements Notifiable {

	private static final Logger log = Logger.getLogger(solbelor.plugin.importer.xyz.XYZDirectLoad.class.getPackage().getName());
	/**
	 * Base name of the label bundle, loaded through CustomClassLoader in setLocale; the warnings
	 * also quote it.
	 */
	private static final String RessourceLocation = "config.i18n.XYZDirectLoad.labels";
	/**
	 * Stays null until setLocale loads a bundle; while it is null, updateLabels changes nothing.
	 */
	private ResourceBundle localizedLabels;
	
	/**
	 * Created lazily by buildScene or getImportFilter, whichever runs first, so both use the same
	 * instance with the "xyz" extension.
	 */
	private GenericFileFilter filter;
	/**
	 * A new dialog is made on every buildScene; notify stops its timer, hides it and sets the
	 * field to null.
	 */
	private TrackingDialog trackingDialog;
	
	/**
	 * The title of the dialog.
	 */
	private String dialogTitle = "Import XYZ-Files";
	/**
	 * Default label; updateLabels replaces it and the description when a bundle is loaded.
	 */
	private String simpleName = "XYZ-Tin-Importer";
	private String description = "Importer for TINs in the XYZ-format";
	
	/**
	 * Reads the selected xyz file as a GML TIN and shows the resulting document.
	 */
	@Override
	protected void buildScene() throws IOException, URISyntaxException {
		if (filter == null) filter = new GenericFileFilter("xyz");
		
		trackingDialog = new TrackingDialog(getSolbelor());
		JFileChooser openChooser = getJFileChooser();
		// Removes filters left by other importers and turns off "all files", so the chooser offers
		// only the xyz filter.
		openChooser.resetChoosableFileFilters();
		openChooser.setAcceptAllFileFilterUsed(false);
		openChooser.setFileFilter(filter);
		openChooser.setDialogTitle(dialogTitle);
		
		// The preferences' last directory is used only when no file is set for automatic opening.
		if (getAutomaticOpenFile() == null) {
			File dir = getSolbelor().getPreferencesDialog().getLastDirectory();
			openChooser.setCurrentDirectory(dir);
		}
		
		File file = getFile();
		// A null file ends the import without doing anything.
		if (file != null) {
			try {
				Document doc = generateGMLEmbedding(file.toURI().toURL(), file.getParentFile().toURI().toURL());
				// Only the first imported document sets the viewer origin; later imports keep it.
				if (getSolbelor().getViewer().getOrigin() == null) {
					getSolbelor().getViewer().setOrigin(doc.getOrigin());
				}
				doc.setViewer(getSolbelor().getViewer());
				GMLDocumentConverter gdc = new GMLDocumentConverter(getSolbelor());
				gdc.showDocument(doc);
				// The last file is recorded only after the document was shown, so a failed import
				// leaves the preference unchanged.
				getSolbelor().getPreferencesDialog().setLastFile(file, getClass().getName(), getSolbelor());
			} catch (FileNotFoundException fnfe) {
	            // FileNotFoundException is a subclass of IOException, so it has to be caught
	            // before the IOException handler.
	            JOptionPane.showMessageDialog(getSolbelor(),
	                    fnfe.fillInStackTrace(),
	                    "FileNotFoundException",
	                    JOptionPane.ERROR_MESSAGE,
	                    new ImageIcon("icon/error.png"));
			} catch (IOException ioe) {
	            JOptionPane.showMessageDialog(getSolbelor(),
	                    ioe.fillInStackTrace(),
	                    "IOException",
	                    JOptionPane.ERROR_MESSAGE,
	                    new ImageIcon("icon/error.png"));
			} catch (Exception e) {
				 // Any other failure uses the exception's simple class name as the dialog title.
				 JOptionPane.showMessageDialog(getSolbelor(),
			                e.fillInStackTrace(),
			                e.getClass().getSimpleName(),
			                JOptionPane.ERROR_MESSAGE,
			                new ImageIcon("icon/error.png"));
				 e.printStackTrace();
			}
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	@Override
	public GenericFileFilter getImportFilter() {
		if (filter == null) filter = new GenericFileFilter("xyz");
		return filter;
	}

	/**
	 * Handles notifications; a created GmlScene3d is added to the viewer.
	 */
	@Override
	public void notify(Object created) {
		// Objects of any other type are ignored.
		if (created instanceof GmlScene3d) 
			try {
				trackingDialog.stopTimer();
				trackingDialog.setVisible(false);
				trackingDialog = null;
				getSolbelor().getViewer().addScene((GmlScene3d) created);
				// The scene's GML origin becomes the viewer origin only if none is set yet.
				if (getSolbelor().getViewer().getOrigin() == null) {
					getSolbelor().getViewer().setOrigin(((GmlScene3d) created).getGml().getOrigin());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Builds the tree FeatureCollection > featureMember > Terrain > terrainMember > Tin, where the
	 * Tin holds maxLength "1" and a controlPoints property with one Location. Every line of the
	 * file is trimmed, each run of spaces becomes one space, and the lines are joined with single
	 * spaces. For example, the lines "  1  2   3" and "4 5 6" give "1 2 3 4 5 6". Only spaces are
	 * collapsed; tabs stay as they are.
	 */
	private Document generateGMLEmbedding(URL xyz, URL root) throws FileNotFoundException, IOException, Exception {
		Document doc = new Document(getSolbelor().getViewer().getRegistry());
		doc.setOrigin(getSolbelor().getViewer().getOrigin());
		doc.addNamespace("gml", "http://www.opengis.net/gml");
		doc.setBaseURI(xyz.toExternalForm());
	    GmlFeature featureCollection = new GmlFeature(doc.getGmlNamespace(), "FeatureCollection", doc);
	    doc.setRoot(featureCollection);
	    GmlProperty featureMember = new GmlProperty(doc.getGmlNamespace(), "featureMember", doc);
	    featureCollection.addChild(featureMember);    
	    GmlFeature terrain = new GmlFeature(doc.getGmlNamespace(), "Terrain", doc);
	    featureMember.addChild(terrain);
	    GmlProperty terrainMember = new GmlProperty(doc.getGmlNamespace(), "terrainMember", doc);
	    terrain.addChild(terrainMember);
	    GmlSurface tin = new GmlSurface(doc.getGmlNamespace(), "Tin",doc);
	    terrainMember.addChild(tin);
	    Data maxLength = new Data(doc.getGmlNamespace(), "maxLength", doc);
	    maxLength.setValue("1");
	    tin.addChild(maxLength);
	    GmlProperty controlPoint = new GmlProperty(doc.getGmlNamespace(), "controlPoints", doc);
	    tin.addChild(controlPoint);
	    Location posList = new Location(null, (byte) 3);
	    controlPoint.addChild(posList);
	    String positions = "";
	    
	    // Reads the stream with the platform default charset.
	    BufferedReader in = new BufferedReader(new InputStreamReader(xyz.openStream()));
	    String line = null;
	    while ((line = in.readLine()) != null) {
	    	// The regex matches runs of spaces only, so other whitespace inside a line is kept.
	    	line = line.trim().replaceAll("( +)" , " ");
	    	positions += line + " ";
	    }
	    posList.setData(positions.trim());
	    
	    return doc;
	}


	@Override
	public String getId() {
		return "file.import.xyz";
	}

	@Override
	public String getGroupId() {
		return null;
	}
	
	/**
	 * Reads the keys in the order title, description, simple_name. If a key is missing, the labels
	 * read before it keep their new values and the rest keep their old ones.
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
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		// The shared file chooser gets the new locale only when it differs from its current one.
		if (!getJFileChooser().getLocale().equals(locale)) {
			getJFileChooser().setLocale(locale);
		}
		try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			// If the bundle is missing, localizedLabels keeps its earlier value, which may be
			// null, and updateLabels applies that value again.
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}

}
