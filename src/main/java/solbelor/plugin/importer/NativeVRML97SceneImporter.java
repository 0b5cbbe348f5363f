/*
 * Lets the user pick one .wrl file in the file chooser, loads it with the Java 3D VRML97 loader,
 * records it as the last file in the preferences, and adds it to the viewer as a Web3dScene3d.
 * Each scene is moved by the inverse of the viewer origin, and the first scene sets that origin if
 * none exists yet. setLocale loads a resource bundle whose labels replace the title, description
 * and simple name. configureJFileChooser reads dialogTitle on every import, so a new title shows
 * up on the next import.
 */
package solbelor.plugin.importer;

import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.Web3dScene3d;

import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.vrml97.VrmlLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.swing.JFileChooser;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tool.fileFilter.GenericFileFilter;

/**
 * This class import VRML files.
 * It use the jave3d vrml97 importer.
 */
public class NativeVRML97SceneImporter extends AbstractSceneImporter {
	
	/**
	 * The logger is named after the package, not the class.
	 */
	private final static Logger log = Logger.getLogger(NativeVRML97SceneImporter.class.getPackage().getName());
	
	/**
	 * Ressource for the labels
	 */
	private final static String RessourceLocation = "config.i18n.NativeVRML97SceneImporter.labels";	
	
	/**
	 * Stays null until setLocale finds the bundle, and updateLabels does nothing while it is null.
	 */
	private ResourceBundle localizedLabels;	
	
	private String dialogTitle = "Import VRML97 using the jav3d own loader";
	private String simpleName = "vrml97";
	private String description = "import vrml97 files as scene";
	/**
	 * Starts as a "wrl" filter, so the null branches below run only if the field has been cleared.
	 */
	private GenericFileFilter filter = new GenericFileFilter("wrl");
		
	/**
	 * This method allows to configure the JFileChooser
	 */
	private void configureJFileChooser(){
		// The chooser is set up again on every import, so whatever settings it last had are
		// replaced before it opens.
		JFileChooser jfc = getJFileChooser();
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.resetChoosableFileFilters();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(dialogTitle);
		if (filter == null)
		{
			filter = new GenericFileFilter(new String [] {"wrl","x3d"});
		}		
		// Add a custom file filter and disable the default
		// (Accept All) file filter.
		jfc.resetChoosableFileFilters();
		jfc.setFileFilter(filter);
		
		// With an automatic open file set, the chooser keeps its current directory; otherwise it
		// opens in the last directory stored in the preferences.
		if (getAutomaticOpenFile() == null)
		{
			File dir = this.getSolbelor().getPreferencesDialog().getLastDirectory();
			this.getJFileChooser().setCurrentDirectory(dir);	
		}		
	}	
	
	protected void buildScene() throws IOException, URISyntaxException 
	{
		this.configureJFileChooser();
	    // A null file means there is nothing to import, and the method ends without touching the
	    // viewer.
	    File file = this.getFile();
	    if (file != null) {
	    	try
	    	{
				VrmlLoader vrml = new VrmlLoader();
				// An exception from loading or building the scene reaches the outer catch and is
				// only printed.
				com.sun.j3d.loaders.Scene loadedScene = vrml.load(file.toURI().toURL());
				// Save the last file and directory
				try 
				{
					// A failure to store the preference is printed but does not stop the scene
					// from being added.
					this.getSolbelor().getPreferencesDialog().setLastFile(file,this.getClass().getName(),this.getSolbelor());
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				this.buildScene(loadedScene, file.getAbsolutePath());	    		
	    	}
	    	catch(Exception e)
	    	{
	    	  e.printStackTrace();
	    	}
	    }		
	  }
	  private void buildScene( Scene	loadedScene, String	url) throws Exception {
		  
		  // Without an origin the bounding-sphere centre of the loaded scene becomes it; an
		  // existing origin stays. The cast assumes the group's bounds are a BoundingSphere; other
		  // bounds types throw and are caught in buildScene().
		  if(this.getSolbelor().getViewer().getOrigin() ==null)
		  {
			  Point3d p3d = new Point3d();
			  ((BoundingSphere)loadedScene.getSceneGroup().getBounds()).getCenter(p3d);
			  this.getSolbelor().getViewer().setOrigin(p3d);
		  }
		  // getOrigin translation
		  Point3d p3d = this.getSolbelor().getViewer().getOrigin();
		  Transform3D t3d = new Transform3D();
		  Vector3d v3d = new Vector3d(p3d.x,p3d.y,p3d.z);
		  t3d.setTranslation(v3d);
		  // The inverse moves the origin to zero: an origin of (100, 50, 0) gives a translation of
		  // (-100, -50, 0).
		  t3d.invert();
		  Web3dScene3d scene = new Web3dScene3d(this.getVisualWorld(), loadedScene, url, t3d);
		  this.getSolbelor().getViewer().addScene(scene);
	 }


	/**
	 * Rebuilds the "wrl" filter and installs it in the chooser if the field was cleared, so
	 * callers get a non-null filter.
	 */
	@Override
	public GenericFileFilter getImportFilter() {
		if (filter == null)
		{
				this.getJFileChooser().setFileFilter(filter = new GenericFileFilter("wrl"));
		}		
		return filter;
	}

	@Override
	public String getSimpleName() {
		return this.simpleName;
	}
	
	public String getDescription() {
		return this.description;
	}	
	
	public String getId() {
		return "file.import.vrml97";
	}
	
	/**
	 * This importer belongs to no group.
	 */
	public String getGroupId() {
		return null;
	}

	/**
	 * Keys are read in order: title, description, simple_name. A missing key keeps the labels
	 * already assigned and leaves the later ones at their previous values.
	 */
	private void updateLabels()
	{
		if(localizedLabels!=null)
		{
			try
			{
				this.dialogTitle = localizedLabels.getString("title");
				this.description = localizedLabels.getString("description");
				this.simpleName = localizedLabels.getString("simple_name");
			}			
			catch (MissingResourceException e) 
			{
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
				e.printStackTrace();
			}
		}
	}	
	/**
	 * If the bundle is missing, localizedLabels keeps its earlier value, which is null on the
	 * first call, and updateLabels then applies that value.
	 */
	public void setLocale(Locale locale)
	{
		super.setLocale(locale);
		try 
		{
			this.localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		}
		catch (MissingResourceException e) 
		{
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}		
		updateLabels();
	}	
}
