/*
 * Imports a 3D model file as a Java 3D scene, choosing a CyberVRML97 loader by the file's
 * extension. buildScene() sets up the shared file chooser, gets the chosen or automatic file, and
 * loads it into a BranchGroup. It then passes that group to the private buildScene overload, which
 * sets the viewer origin if there is none and registers a Web3dScene3d shifted by that origin. The
 * filter array is shared between the chooser setup and getImportFilter(), and setLocale()
 * refreshes the dialog title, description and simple name from a resource bundle.
 */
package solbelor.plugin.importer;

import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.Web3dScene3d;

import cv97.j3d.loader.A3DSLoader;
import cv97.j3d.loader.DXFLoader;
import cv97.j3d.loader.Loader;
import cv97.j3d.loader.NFFLoader;
import cv97.j3d.loader.OBJLoader;
import cv97.j3d.loader.STLLoader;
import cv97.j3d.loader.VRML97Loader;
import cv97.j3d.loader.X3DLoader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tool.fileFilter.GenericFileFilter;

public class CV97SceneImporter extends AbstractSceneImporter {

	private static final Logger log = Logger.getLogger(CV97SceneImporter.class.getPackage().getName());

	private static final String RessourceLocation = "config.i18n.CV97SceneImporter.labels";
	private ResourceBundle localizedLabels;

	protected GenericFileFilter[] filter;

	private String dialogTitle = "Import VRML97, X3d, 3DS, DXF, STL, NFF or OBJ using CyberVRML97";
	private String simpleName = "vrml97, x3d, 3ds, dxf, stl, nff";
	private String description = "import vrml97, x3d, 3ds, dxf, stl or nff files as scene via (CV97)";

	/**
	 * Resets and refills the chooser's filters on every call, so no earlier filters stay offered;
	 * the filter array is built only once, with the combined all-formats filter last.
	 */
	private void configureJFileChooser() {
		long time = System.currentTimeMillis();
		final JFileChooser jfc = getJFileChooser();
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(dialogTitle);
		if (filter == null) {
			filter = new GenericFileFilter[] { new GenericFileFilter("wrl", "x3d"), new GenericFileFilter("3ds"), new GenericFileFilter("dxf"),
					new GenericFileFilter("stl"), new GenericFileFilter("nff"), new GenericFileFilter("obj"),
					new GenericFileFilter("wrl", "x3d", "3ds", "dxf", "stl", "nff", "obj") };
		}
		jfc.resetChoosableFileFilters();

		// initialize file filter
		for (GenericFileFilter f : filter) {
			jfc.addChoosableFileFilter(f);
		}
		// With no automatic file the dialog opens in the last directory remembered by the
		// preferences dialog.
		if (getAutomaticOpenFile() == null) {
			File dir = getSolbelor().getPreferencesDialog().getLastDirectory();
			getJFileChooser().setCurrentDirectory(dir);
		}
		// Prints the setup time in milliseconds to standard output.
		System.out.println("CV97SceneImporter.configureJFileChooser():[" + (System.currentTimeMillis() - time) + "]");
	}

	@Override
	protected void buildScene() throws IOException, URISyntaxException {
		configureJFileChooser();
		File file = getFile();

		if (file != null) {
			String ext = GenericFileFilter.getExtension(file).trim();

			final String exts[] = { "wrl", "x3d", "3ds", "dxf", "stl", "nff", "obj" };
			Loader loader = null;

			// Each extension is tested by its own if, ignoring case, so "Model.WRL" selects
			// VRML97Loader; any other extension leaves loader null and the method returns without
			// a message.
			if (ext.equalsIgnoreCase(exts[0])) {
				loader = new VRML97Loader();
			}
			if (ext.equalsIgnoreCase(exts[1])) {
				loader = new X3DLoader();
			}
			if (ext.equalsIgnoreCase(exts[2])) {
				loader = new A3DSLoader();
			}
			if (ext.equalsIgnoreCase(exts[3])) {
				loader = new DXFLoader();
			}
			if (ext.equalsIgnoreCase(exts[4])) {
				loader = new STLLoader();
			}
			if (ext.equalsIgnoreCase(exts[5])) {
				loader = new NFFLoader();
			}
			if (ext.equalsIgnoreCase(exts[6])) {
				loader = new OBJLoader();
			}

			if (loader == null) return;

			// Any failure while loading or building is printed and shown in an error dialog titled
			// with the exception's class name; the last file is recorded only after the scene was
			// added.
			try {
				// enable all loader flags
				loader.setFlags(-1);
				loader.load (file.toURI().toURL());
				BranchGroup bg = loader.getBranchGroup();
				
				buildScene (bg, file.toURI().toURL().toString());

				getSolbelor().getPreferencesDialog().setLastFile(file, getClass().getName(), getSolbelor());
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getSolbelor(), e, e.getClass().getCanonicalName(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	// build and register scene
	private void buildScene (BranchGroup root, String url) throws Exception {
		// Without an origin the centre of the model's bounds, turned about X as the scene turns
		// it, becomes it; an existing origin stays.
		if (getSolbelor().getViewer().getOrigin() == null) {
			Point3d p3d = new Point3d();
			((BoundingSphere) root.getBounds()).getCenter(p3d);
			// rotX(PI/2) maps (x, y, z) to (x, -z, y), so a bounds centre of (1, 2, 3) becomes the
			// origin (1, -3, 2).
			Transform3D turn = new Transform3D();
			turn.rotX(Math.PI / 2.0d);
			turn.transform(p3d);
			getSolbelor().getViewer().setOrigin(p3d);
		}
		// The scene is shifted by the inverse translation, so a model at world point
		// (100, 50, 0) lands at (0, 0, 0) in viewer space.
		Point3d p3d = getSolbelor().getViewer().getOrigin();
		// The shift comes from the viewer origin whether it was set just now or by an earlier
		// import, so all scenes share one shift.
		Transform3D t3d = new Transform3D();
		Vector3d v3d = new Vector3d(p3d.x, p3d.y, p3d.z);
		t3d.setTranslation(v3d);
		t3d.invert();
		final Web3dScene3d scene = new Web3dScene3d(getVisualWorld(), root, url, t3d);
		getSolbelor().getViewer().addScene(scene);
	}

	@Override
	public GenericFileFilter getImportFilter() {
		// Builds the shared array if configureJFileChooser has not yet done so, in that case with
		// the combined filter first, and returns element 0.
		if (filter == null) {
			filter = new GenericFileFilter[] { new GenericFileFilter("wrl", "x3d", "3ds", "dxf", "stl", "nff", "obj"), new GenericFileFilter("wrl", "x3d"),
					new GenericFileFilter("3ds"), new GenericFileFilter("dxf"), new GenericFileFilter("stl"), new GenericFileFilter("nff"),
					new GenericFileFilter("obj") };
		}
		return filter[0];
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getId() {
		return "file.import.cv97";
	}

	@Override
	public String getGroupId() {
		return null;
	}

	/**
	 * Keys are read in order, so if "description" is missing the title is already updated while
	 * description and simple name keep their previous values; a null bundle leaves all three
	 * unchanged.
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
		// When no bundle is found the previous bundle, possibly null, stays in place and
		// updateLabels reuses it.
		try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
