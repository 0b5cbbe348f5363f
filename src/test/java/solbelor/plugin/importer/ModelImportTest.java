package solbelor.plugin.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.media.j3d.BoundingSphere;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solbelor.Program;
import solbelor.Solbelor;
import solbelor.gui.SceneMenu;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.Web3dScene3d;

/**
 * Imports small models through file > import > cv97 and file > import > vrml97, choosing the file
 * in the importers' open dialog.
 */
public class ModelImportTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<SceneMenu> added = new ArrayList<SceneMenu>();

	/** The viewer's origin before the first import; importing a model after another scene moves it. */
	private Point3d origin;

	/**
	 * Runs the importer's job, choosing the file in its open dialog and closing the dialogs it
	 * shows after. @return the title of the first of these, null when none opened
	 */
	public static String open(AbstractSceneImporter importer, File file) throws Exception
	{
		JFileChooser chooser = importer.getJFileChooser();
		importer.setAutomaticOpenFile(file);
		FutureTask<Object> task = new FutureTask<Object>(() -> { importer.start(); return null; });
		// on the event thread, as the importer's menu item runs it
		SwingUtilities.invokeLater(task);
		String first = null;
		while (!task.isDone()) {
			for (Window window : Window.getWindows()) {
				if (!(window instanceof JDialog) || !window.isShowing() || !((JDialog) window).isModal()) continue;
				if (SwingUtilities.isDescendingFrom(chooser, window)) {
					SwingUtilities.invokeAndWait(chooser::approveSelection);
				} else {
					if (first == null) first = ((JDialog) window).getTitle();
					SwingUtilities.invokeAndWait(window::dispose);
				}
			}
			Thread.sleep(200);
		}
		task.get();
		return first;
	}

	/** @return the menu of the scene the import added, after checking it added one (removed after the test) */
	public SceneMenu importModel(Class<?> importer, File file) throws Exception
	{
		Solbelor app = Program.start();
		if (this.added.isEmpty()) this.origin = app.getViewer().getOrigin();
		List<SceneMenu> before = new ArrayList<SceneMenu>(app.getViewer().getSceneMenus());
		AbstractSceneImporter asi = app.getViewer().getImporterByClassPath(importer.getCanonicalName());
		if (asi instanceof GmlMultiSceneImporter)
			assertNull(Program.runAnsweringDialogs(() -> { ((GmlMultiSceneImporter) asi).executeImport(new File[] { file }, false, true, true, false); return null; }));
		else
			assertNull(open(asi, file));
		List<SceneMenu> now = new ArrayList<SceneMenu>(app.getViewer().getSceneMenus());
		now.removeAll(before);
		assertEquals(1, now.size());
		this.added.add(now.get(0));
		return now.get(0);
	}

	@After
	public void removeScenes() throws Exception
	{
		for (SceneMenu menu : this.added) Program.start().getViewer().removeScene(menu);
		if (!this.added.isEmpty()) Program.start().getViewer().setOrigin(this.origin);
	}

	private void assertShapes(int shapes, Class<?> importer, String name) throws Exception
	{
		VisualScene3d scene = importModel(importer, new File("src/test/resources/models/" + name)).getScene();
		assertEquals(Web3dScene3d.class, scene.getClass());
		assertEquals(shapes, scene.countShapes());
	}

	@Test
	public void importsVrml97() throws Exception
	{
		assertShapes(2, CV97SceneImporter.class, "square.wrl");
	}

	@Test
	public void importsX3d() throws Exception
	{
		assertShapes(1, CV97SceneImporter.class, "square.x3d");
	}

	@Test
	public void imports3ds() throws Exception
	{
		assertShapes(1, CV97SceneImporter.class, "square.3ds");
	}

	@Test
	public void importsDxf() throws Exception
	{
		assertShapes(1, CV97SceneImporter.class, "square.dxf");
	}

	@Test
	public void importsStl() throws Exception
	{
		assertShapes(1, CV97SceneImporter.class, "square.stl");
	}

	@Test
	public void importsNff() throws Exception
	{
		assertShapes(1, CV97SceneImporter.class, "square.nff");
	}

	@Test
	public void importsObj() throws Exception
	{
		assertShapes(1, CV97SceneImporter.class, "square.obj");
	}

	@Test
	public void importsVrml97Natively() throws Exception
	{
		assertShapes(2, NativeVRML97SceneImporter.class, "square.wrl");
	}

	@Test
	public void reportsWrongFile() throws Exception
	{
		Solbelor app = Program.start();
		File text = this.folder.newFile("text.stl");
		Files.write(text.toPath(), "no model".getBytes("UTF-8"));
		int scenes = app.getViewer().getSceneMenus().size();
		assertEquals("com.sun.j3d.loaders.IncorrectFormatException", open(app.getViewer().getImporterByClassPath(CV97SceneImporter.class.getCanonicalName()), text));
		assertEquals(scenes, app.getViewer().getSceneMenus().size());
	}

	/**
	 * Imports the square twice, as two files (a scene is known by its file), on a viewer without
	 * origin. @return the distance between the two copies' centres
	 */
	private double secondCopyOffset(Class<?> importer) throws Exception
	{
		Point3d kept = Program.start().getViewer().getOrigin();
		Program.start().getViewer().setOrigin(null);
		Point3d[] centres = { new Point3d(), new Point3d() };
		for (int i = 0; i < 2; i++) {
			File copy = this.folder.newFile("square" + i + ".wrl");
			Files.copy(new File("src/test/resources/models/square.wrl").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			((BoundingSphere) importModel(importer, copy).getScene().getGeometryRoot().getBounds()).getCenter(centres[i]);
			this.origin = kept;
		}
		return centres[0].distance(centres[1]);
	}

	@Test
	public void placesSecondCopyOnFirst() throws Exception
	{
		assertEquals(0, secondCopyOffset(CV97SceneImporter.class), 1e-6);
	}

	@Test
	public void placesSecondCopyOnFirstNatively() throws Exception
	{
		assertEquals(0, secondCopyOffset(NativeVRML97SceneImporter.class), 1e-6);
	}

	/** Imports the square in the building's coordinates after the building. @return its distance from the building */
	private double distanceFromBuilding(Class<?> importer, String square) throws Exception
	{
		importModel(GmlMultiSceneImporter.class, new File("src/test/resources/building.gml"));
		Point3d building = new Point3d(3500005, 5400005, 105);
		building.sub(Program.start().getViewer().getOrigin());
		File file = this.folder.newFile("square.wrl");
		Files.write(file.toPath(), ("#VRML V2.0 utf8\nShape { geometry IndexedFaceSet { coord Coordinate { point [ " + square
				+ " ] } coordIndex [ 0 1 2 3 -1 ] } }\n").getBytes("UTF-8"));
		Point3d centre = new Point3d();
		((BoundingSphere) importModel(importer, file).getScene().getGeometryRoot().getBounds()).getCenter(centre);
		return building.distance(centre);
	}

	@Test
	public void placesModelOnGmlScene() throws Exception
	{
		// VRML97's y axis points up; this path turns it into the z axis
		assertEquals(0, distanceFromBuilding(CV97SceneImporter.class, "3500000 105 -5400000, 3500010 105 -5400000, 3500010 105 -5400010, 3500000 105 -5400010"), 1);
	}

	@Test
	public void placesModelOnGmlSceneNatively() throws Exception
	{
		assertEquals(0, distanceFromBuilding(NativeVRML97SceneImporter.class, "3500000 5400000 105, 3500010 5400000 105, 3500010 5400010 105, 3500000 5400010 105"), 1);
	}
}
