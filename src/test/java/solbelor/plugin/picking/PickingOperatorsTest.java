/*
 * Imports a GML file with two buildings before each test and drives the picking operators of the
 * plugin loader by calling their own mouse and key handlers with events built at the canvas pixel
 * where a world point is shown. The tests then check the selection and scene tree, the info popup
 * and the dialogs its entries open, the orbit centre, partial exports read back in, a grid's
 * height scale and its terrain mapping regions, and the dialog that adds and removes operators as
 * canvas listeners. Dialogs that block are served by answering, which runs a job on its own thread
 * and fills in any chooser or option pane it finds; opens compares the window list around a click.
 * After each test showing dialogs are disposed, the selection cleared and every scene not present
 * before removed.
 */
package solbelor.plugin.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;

import ogc.gml.Gml;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGrid;
import ogc.gml.NodeElement;
import ogc.gml.Visualizable;
import ogc.gml.grid.TerrainMappingRegion;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solbelor.Program;
import solbelor.Solbelor;
import solbelor.gui.AppearanceCustomizationDialog;
import solbelor.gui.SceneMenu;
import solbelor.gui.Ui;
import solbelor.gui.featureViews.FeatureSemanticDialog;
import solbelor.gui.menu.PickingOperatorsMenuItem;
import solbelor.gui.scenetree.SceneObjectTreeDisplay;
import solbelor.gui.scenetree.SceneObjectTreeNode;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.GUIMenuItem;
import solbelor.plugin.UserDefPickingDialog;
import solbelor.plugin.importer.GeoTIFFImporter;
import solbelor.plugin.importer.TerrainImportTest;
import solbelor.plugin.navigation.OrbitNavigationUnit;
import solbelor.plugin.picking.info.FeatureInfoDialog;
import solbelor.plugin.picking.info.GeometryInfoDialog;
import solbelor.plugin.picking.info.HeightScaleDialog;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

/**
 * Drives each picking operator's own mouse and key handlers with events at the canvas pixels
 * showing two imported buildings (B1 with a linked surface, B2 with a surface of patches), or a
 * GeoTIFF grid, on the real viewer.
 */
public class PickingOperatorsTest
{
	/**
	 * A fresh folder per test for the GeoTIFF and the exported files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set in importTwoBuildings; scene is the buildings' scene that feature and at search.
	 */
	private Solbelor app;
	private Canvas3D canvas;
	private GmlScene3d scene;
	private List<SceneMenu> scenesBefore;

	@Before
	public void importTwoBuildings() throws Exception
	{
		// The baseline is taken before the import, so removeScenes also removes the buildings'
		// scene.
		app = Program.start();
		canvas = app.getViewer().getCanvas();
		scenesBefore = new ArrayList<SceneMenu>(app.getViewer().getSceneMenus());
		// The buildings' scene; later imports in a test, such as the grid or an export, do not
		// replace it.
		scene = importGml(new File("src/test/resources/two-buildings.gml"));
	}

	@After
	public void removeScenes()
	{
		// Disposing the showing dialogs keeps later window searches, such as opens and exportsB1,
		// from finding a window left over from this test.
		for (Window window : Window.getWindows())
			if (window instanceof Dialog && window.isShowing()) window.dispose();
		// a selection of a removed scene would be left behind
		app.getViewer().getSelectionManagement().clearSelections();
		// Iterates over a copy because removeScene changes the viewer's list.
		for (SceneMenu menu : new ArrayList<SceneMenu>(app.getViewer().getSceneMenus()))
			if (!scenesBefore.contains(menu)) app.getViewer().removeScene(menu);
	}

	@Test
	public void selectionPickingSelectsInCanvasAndTree() throws Exception
	{
		// tree() first points the tree display at the buildings' document.
		JTree tree = tree();
		AbstractPickingOperator selection = operator(SelectionPickingOperator.class);
		// A left click on B1's ground point selects it in the canvas.
		click(selection, at("B1"), MouseEvent.BUTTON1);
		// selected() gives sorted feature ids, so the string does not depend on the order of the
		// shapes.
		assertEquals("[B1]", selected());
		// The tree's selection follows the canvas selection to B1's node.
		assertSame(feature("B1"), ((SceneObjectTreeNode) tree.getSelectionPath().getLastPathComponent()).getSceneObject());

		// The operator is sent Ctrl down, so the next click adds B2 instead of replacing B1; Ctrl
		// up follows.
		selection.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		click(selection, at("B2"), MouseEvent.BUTTON1);
		selection.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		assertEquals("[B1, B2]", selected());

		// Halfway between the two buildings in x lies no building, so this click clears the
		// selection in canvas and tree.
		Point3d between = at("B1");
		between.x = (at("B1").x + at("B2").x) / 2;
		click(selection, between, MouseEvent.BUTTON1);
		assertEquals("[]", selected());
		assertTrue(tree.isSelectionEmpty());

		// the tree selects in the canvas
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(2));
		// Row 2 of the three-row tree is B2, and selecting it there selects B2 in the canvas.
		assertEquals("[B2]", selected());
	}

	@Test
	public void infoPopupEntriesOpenTheirDialogsAndAct() throws Exception
	{
		// The right click makes the operator build its popup, pm, whose first entry is the menu of
		// the picked feature's class.
		InfoPickingOperator info = operator(InfoPickingOperator.class);
		click(info, at("B2"), MouseEvent.BUTTON3);
		JMenu building = (JMenu) info.pm.getComponent(0);
		assertEquals("Building", building.getText());
		// Each entry opens a new window of the expected dialog type.
		assertTrue(opens(item(building, "Access appearances")) instanceof FeatureInfoDialog);
		assertTrue(opens(item(building, "Access shape geometry")) instanceof GeometryInfoDialog);
		assertTrue(opens(item(building, "Show assigned geometry tree")) instanceof GeometryInfoDialog);
		// the parent tree view's editor edits the class appearance
		Window parents = opens(item(building, "Access parent tree view"));
		assertTrue(opens(find(parents, JButton.class, "Edit [Building] class appearance")) instanceof AppearanceCustomizationDialog);

		// a renamed property shows in the semantic editor's tree at its new length
		Window semantics = opens(item(building, "Access semantic editor"));
		assertTrue(semantics instanceof FeatureSemanticDialog);
		// Row 1 is selected and its width measured before the rename.
		SwingUtilities.invokeAndWait(() -> find(semantics, JTree.class, null).setSelectionRow(1));
		int width = find(semantics, JTree.class, null).getRowBounds(1).width;
		// The option pane's text field gets the new name and OK.
		answering("name of the house", () -> click(find(semantics, JButton.class, "Rename")));
		// The prefix gml: is kept before the new name.
		assertEquals("gml:name of the house", find(semantics, JTree.class, null).getPathForRow(1).getLastPathComponent().toString());
		// A wider row shows the tree laid the renamed row out again, not only changed its label.
		assertTrue(find(semantics, JTree.class, null).getRowBounds(1).width > width);

		// the surface of patches, then the polygon
		List<Node> shapes = feature("B2").collectSceneObjects();
		click(item(building, "Show outline"));
		// The first shape, the surface of patches, now draws as lines.
		assertEquals(GmlShape3d.LINE, ((GmlShape3d) shapes.get(0)).getType());

		// The confirmation is answered with OK; every shape is then detached from the scene graph
		// and only two tree rows remain.
		answering(null, () -> click(item(building, "Delete this and children")));
		for (Node shape : shapes)
			assertNull(shape.getParent());
		assertEquals(2, tree().getRowCount());
		// The popup is hidden so it does not stay open into the next test.
		info.pm.setVisible(false);
	}

	@Test
	public void parentTreeViewRemovesFeatureFromSceneTree() throws Exception
	{
		InfoPickingOperator info = operator(InfoPickingOperator.class);
		click(info, at("B2"), MouseEvent.BUTTON3);
		Window parents = opens(item((JMenu) info.pm.getComponent(0), "Access parent tree view"));
		// Three rows before the removal: the count the removal must lower.
		assertEquals(3, tree().getRowCount());
		GmlFeature b2 = feature("B2");
		// One of B2's shapes is kept to check that it is detached afterwards.
		Node shape = b2.collectSceneObjects().get(0);
		answering(null, () -> click(find(parents, JButton.class, "Remove this feature and its children")));
		assertNull(shape.getParent());
		// the tree shown now, without choosing the scene again, has no row of the building
		JTree shown = find(find(app, SceneObjectTreeDisplay.class, null), JTree.class, null);
		for (int i = 0; i < shown.getRowCount(); i++)
			assertNotSame(b2, ((SceneObjectTreeNode) shown.getPathForRow(i).getLastPathComponent()).getSceneObject());
		info.pm.setVisible(false);
	}

	@Test
	public void orbitCenterPickingMovesRotationCenterToPickedShape() throws Exception
	{
		// The orbit unit is activated first, since the picked point is read back as its rotation
		// centre.
		app.getViewer().getNavigationManagment().activateNavigationUnit(OrbitNavigationUnit.class.getCanonicalName());
		click(operator(OrbitCenterPickingOperator.class), at("B1"), MouseEvent.BUTTON1);
		Point3d center = new Point3d();
		((OrbitNavigationUnit) app.getViewer().getNavigationManagment().getActive()).getRotationCenter(center);
		// The centre must match B1's ground point within 1e-3.
		assertTrue(center.epsilonEquals(at("B1"), 1e-3));
	}

	@Test
	public void partialExportWritesPickedFeaturesOnly() throws Exception
	{
		// Both export operators share exportsB1, which checks the same result.
		exportsB1(operator(PartialExportOperator.class));
	}

	@Test
	public void viewSelectWritesPickedFeaturesOnly() throws Exception
	{
		exportsB1(operator(ViewSelectOperator.class));
	}

	@Test
	public void heightScaleEntryScalesGrid() throws Exception
	{
		// The grid is imported beside the buildings; the click goes to the centre of its scene's
		// bounds.
		GmlGrid grid = importGrid();
		InfoPickingOperator info = operator(InfoPickingOperator.class);
		click(info, center(scene("dem.tif")), MouseEvent.BUTTON3);
		// The info popup of the grid offers the height-scale entry.
		Window dialog = opens(item((JMenu) info.pm.getComponent(0), "Set height scale..."));
		assertTrue(dialog instanceof HeightScaleDialog);
		// The value is set on the event thread, then the dialog's first button, the one find
		// returns without text, applies it.
		SwingUtilities.invokeAndWait(() -> find(dialog, JFormattedTextField.class, null).setValue(2.5f));
		click(find(dialog, JButton.class, null));
		assertEquals(2.5, grid.getHeightScale(), 0);
		// The grid's scale transform must carry the same 2.5 as its z factor.
		Transform3D scale = new Transform3D();
		grid.getScaleTransformNode().getTransform(scale);
		Vector3d factors = new Vector3d();
		scale.getScale(factors);
		assertEquals(2.5, factors.z, 1e-6);
		info.pm.setVisible(false);
	}

	@Test
	public void terrainMappingBuildsAndClosesRegionOnGrid() throws Exception
	{
		// Three left clicks at ±3 around the grid's centre start one region with three nodes.
		GmlGrid grid = importGrid();
		TerrainMappingOperator mapping = operator(TerrainMappingOperator.class);
		Point3d center = center(scene("dem.tif"));
		for (int[] step : new int[][] { { -3, -3 }, { 3, -3 }, { 3, 3 } })
			click(mapping, new Point3d(center.x + step[0], center.y + step[1], center.z), MouseEvent.BUTTON1);
		assertEquals(1, grid.getTerrainMapping().numRegions());
		int open = nodes(grid);
		// The "c" key closes the region, which adds nodes.
		mapping.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c'));
		int closed = nodes(grid);
		assertTrue(closed > open);
		// a closed region stays as it is
		mapping.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c'));
		assertEquals(closed, nodes(grid));
		// A right click removes one node.
		click(mapping, center, MouseEvent.BUTTON3);
		assertEquals(closed - 1, nodes(grid));
		// The "r" key removes all regions.
		mapping.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_R, 'r'));
		assertEquals(0, grid.getTerrainMapping().numRegions());
	}

	@Test
	public void interactionDialogSwitchesOperatorOnAndOffOnce() throws Exception
	{
		// The menu item is found among the plugin loader's GUI items; without one, open is null
		// and the thread fails.
		PickingOperatorsMenuItem menuItem = null;
		for (GUIMenuItem item : app.getPluginLoader().getGUIMenuItems())
			if (item instanceof PickingOperatorsMenuItem) menuItem = (PickingOperatorsMenuItem) item;
		final PickingOperatorsMenuItem open = menuItem;
		// The action runs on its own thread and returns only after the dialog is hidden, which
		// join waits for at the end.
		Thread job = new Thread(() -> open.actionPerformed(null));
		job.start();
		UserDefPickingDialog dialog = null;
		// Polls every 100 ms until the dialog is showing.
		while (dialog == null) {
			for (Window window : Window.getWindows())
				if (window instanceof UserDefPickingDialog && window.isShowing()) dialog = (UserDefPickingDialog) window;
			Thread.sleep(100);
		}
		// the applied list, then the available list, each in a scroll pane below the description
		JList<?> applied = (JList<?>) ((JScrollPane) dialog.getComponent(1)).getViewport().getView();
		JList<?> available = (JList<?>) ((JScrollPane) dialog.getComponent(2)).getViewport().getView();
		// each available operator is listed under its own name
		Set<String> names = new HashSet<String>();
		// A set of the names: equal sizes mean no two available operators share a name.
		for (int i = 0; i < available.getModel().getSize(); i++) names.add(available.getModel().getElementAt(i).toString());
		assertEquals(available.getModel().getSize(), names.size());

		final ViewSelectOperator view = operator(ViewSelectOperator.class);
		final UserDefPickingDialog picking = dialog;
		// Choosing the operator in the available list and applying it must add it to the canvas
		// exactly once.
		SwingUtilities.invokeAndWait(() -> { available.setSelectedValue(view, false); picking.applyOperators(); });
		assertEquals(1, listeners(view));
		// Rejecting it from the applied list must remove it completely.
		SwingUtilities.invokeAndWait(() -> { applied.setSelectedValue(view, false); picking.rejectOperators(); });
		assertEquals(0, listeners(view));
		// Hiding the dialog lets the action return, so join ends.
		SwingUtilities.invokeAndWait(() -> picking.setVisible(false));
		job.join();
	}

	/**
	 * Right-clicks B1 with the operator, saves its dialog's list through the chooser as "picked"
	 * in a folder with a dot in its name and imports the file: B1 alone, and the scene's B1 still
	 * in its document.
	 */
	private void exportsB1(AbstractPickingOperator operator) throws Exception
	{
		// The right click opens the operator's dialog of the picked features, titled
		// "FeatureCollection".
		click(operator, at("B1"), MouseEvent.BUTTON3);
		Dialog dialog = null;
		for (Window window : Window.getWindows())
			if (window.isShowing() && window instanceof Dialog && "FeatureCollection".equals(((Dialog) window).getTitle())) dialog = (Dialog) window;
		// One entry, the same B1 object the scene holds.
		JList<?> list = find(dialog, JList.class, null);
		assertEquals(1, list.getModel().getSize());
		assertSame(feature("B1"), list.getModel().getElementAt(0));
		final JButton save = find(dialog, JButton.class, "save as");
		// A dot in the folder name checks that the extension is added to "picked", giving
		// picked.gml, and not decided by a dot in the path.
		File maps = folder.newFolder("maps.2024");
		answering(new File(maps, "picked"), () -> click(save));
		// Saving closes the dialog.
		assertFalse(dialog.isShowing());
		// B1 still belongs to the scene's document after export, so exporting did not move it.
		assertSame(scene.getGml(), feature("B1").getDocument());

		// The exported file is imported back: one Building, B1, with its two shapes.
		GmlScene3d picked = importGml(new File(maps, "picked.gml"));
		List<NodeElement> buildings = ((NodeElement) picked.getGml().getRoot()).collectAllNodesWithLocalname("Building");
		assertEquals(1, buildings.size());
		assertEquals("B1", ((Gml) buildings.get(0)).getGmlID());
		assertEquals(2, picked.countShapes());
	}

	private GmlScene3d importGml(File file) throws Exception
	{
		// The viewer's GML importer instance, called directly without a chooser.
		final GmlMultiSceneImporter importer = (GmlMultiSceneImporter) app.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
		// no message of a failed import
		assertNull(Program.runAnsweringDialogs(() -> { importer.executeImport(new File[] { file }, false, true, true, false); return null; }));
		// the canvas shows the new view
		Thread.sleep(500);
		// The scene is found by file name; with no such scene the call fails.
		return (GmlScene3d) scene(file.getName()).getScene();
	}

	/** A GeoTIFF grid, 20 x 15 pixels of one metre, lying between the buildings and under them. */
	private GmlGrid importGrid() throws Exception
	{
		// 20 × 15 pixels of 1 m from the given tie point.
		File tif = TerrainImportTest.geoTiff(folder.newFile("dem.tif"), new double[] { 1, 1, 0 }, new double[] { 0, 0, 0, 3501005, 5401012, 0 }, null);
		final AbstractSceneImporter importer = app.getViewer().getImporterByClassPath(GeoTIFFImporter.class.getCanonicalName());
		// The file is also handed to the chooser by answering below.
		importer.setAutomaticOpenFile(tif);
		// run from the event thread as its menu entry does; the chooser is Swing's, not to be set from another thread
		answering(tif, () -> { SwingUtilities.invokeAndWait(() -> importer.getAction().actionPerformed(null)); return null; });
		// Waits until the scene named after the file appears, then gives the canvas time to show
		// it.
		Ui.until(() -> scene("dem.tif") != null);
		Thread.sleep(500);
		GmlScene3d grid = (GmlScene3d) scene("dem.tif").getScene();
		// The first RectifiedGrid of that scene's document.
		return (GmlGrid) ((NodeElement) grid.getGml().getRoot()).collectAllNodesWithLocalname("RectifiedGrid").get(0);
	}

	private SceneMenu scene(String id)
	{
		// Scene ids compared here are file names; null when no scene matches.
		for (SceneMenu menu : app.getViewer().getSceneMenus())
			if (id.equals(menu.getScene().getId())) return menu;
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T extends AbstractPickingOperator> T operator(Class<T> type)
	{
		// The first operator of the plugin loader of the type; null when there is none.
		for (AbstractPickingOperator operator : app.getPluginLoader().getPicking())
			if (type.isInstance(operator)) return (T) operator;
		return null;
	}

	private GmlFeature feature(String id)
	{
		// Only the buildings' scene is searched, not later imports such as an exported file.
		for (NodeElement building : ((NodeElement) scene.getGml().getRoot()).collectAllNodesWithLocalname("Building"))
			if (id.equals(((Gml) building).getGmlID())) return (GmlFeature) building;
		return null;
	}

	/** The middle of the feature's ground, in viewer coordinates. */
	private Point3d at(String id)
	{
		// The cube's x and y means and its low z give the middle of the footprint at ground
		// height.
		double[] cube = feature(id).getBoundingCube();
		return new Point3d((cube[0] + cube[3]) / 2, (cube[1] + cube[4]) / 2, cube[2]);
	}

	private static Point3d center(SceneMenu menu)
	{
		// The centre of the scene's bounding sphere.
		Point3d center = new Point3d();
		((BoundingSphere) menu.getScene().getBounds()).getCenter(center);
		return center;
	}

	/** Sends the operator a click of the button at the canvas pixel showing the point. */
	private void click(AbstractPickingOperator operator, Point3d point, int button)
	{
		// World to image plate, then image plate to pixel; the pixel is cut to whole numbers.
		Transform3D toImagePlate = new Transform3D();
		canvas.getVworldToImagePlate(toImagePlate);
		Point3d onPlate = new Point3d(point);
		toImagePlate.transform(onPlate);
		Point2d pixel = new Point2d();
		canvas.getPixelLocationFromImagePlate(onPlate, pixel);
		// Only a single click event is sent, with no modifiers; the operator's handler receives it
		// directly.
		operator.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, (int) pixel.x, (int) pixel.y, 1, false, button));
	}

	private static Object click(AbstractButton button) throws Exception
	{
		// The click runs on the event thread; the null result lets it serve as a Callable for
		// answering.
		SwingUtilities.invokeAndWait(button::doClick);
		return null;
	}

	/** Clicks the button and returns the window it opened. */
	private static Window opens(AbstractButton item) throws Exception
	{
		// Windows present before the click are skipped; the first new showing window is returned,
		// or null when none opened during the click.
		Set<Window> before = new HashSet<Window>(Arrays.asList(Window.getWindows()));
		click(item);
		for (Window window : Window.getWindows())
			if (!before.contains(window) && window.isShowing()) return window;
		return null;
	}

	/** Runs the job in another thread, answering its dialogs: a chooser with the file, an option pane with OK after the text. */
	private static void answering(Object answer, Callable<?> job) throws Exception
	{
		// The job's checked exceptions are rethrown unchecked on that thread.
		Thread thread = new Thread(() -> { try { job.call(); } catch (Exception e) { throw new RuntimeException(e); } });
		thread.start();
		while (thread.isAlive()) {
			for (Window window : Window.getWindows()) {
				// Each showing window is checked for a chooser first, then an option pane; the
				// answer is used as a file for a chooser and as text when the pane's message is a
				// text field.
				final JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, null) : null;
				final JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
				if (chooser != null)
					SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile((File) answer); chooser.approveSelection(); });
				else if (pane != null) SwingUtilities.invokeAndWait(() -> {
					if (pane.getMessage() instanceof JTextField) ((JTextField) pane.getMessage()).setText((String) answer);
					// OK closes the pane, so the job can go on.
					pane.setValue(JOptionPane.OK_OPTION);
				});
			}
			// The wait ends as soon as the job ends, or after 200 ms for another pass over the
			// windows.
			thread.join(200);
		}
	}

	private static JMenuItem item(JMenu menu, String text)
	{
		// Only direct entries of the menu are matched, by exact text.
		for (Component item : menu.getMenuComponents())
			if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) return (JMenuItem) item;
		return null;
	}

	/** The first component of the type below root, of the text for a button. */
	private static <T> T find(Component root, Class<T> type, String text)
	{
		// Depth-first in component order; a text is compared only for buttons, so it must be null
		// for any other type.
		if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) return type.cast(root);
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		return null;
	}

	/** The scene tree showing the two buildings. */
	private JTree tree() throws Exception
	{
		// Choosing the document in the display's combo box makes the tree show the buildings.
		SceneObjectTreeDisplay display = find(app, SceneObjectTreeDisplay.class, null);
		SwingUtilities.invokeAndWait(() -> find(display, JComboBox.class, null).setSelectedItem(scene.getGml()));
		return find(display, JTree.class, null);
	}

	/** The ids of the features owning the selected shapes. */
	private String selected()
	{
		// A TreeSet sorts the ids and merges a feature that owns several selected shapes.
		Set<String> ids = new TreeSet<String>();
		for (Shape3D shape : app.getViewer().getSelectionManagement().getSelected()) {
			LinkedList<GmlFeature> owners = new LinkedList<GmlFeature>();
			((Visualizable) shape.getUserData()).getOwnerFeatures(owners);
			for (GmlFeature owner : owners) ids.add(owner.getGmlID());
		}
		return ids.toString();
	}

	private int listeners(Object operator)
	{
		// Counts how often the operator is listed, so registering it twice would give 2.
		return Collections.frequency(Arrays.asList(canvas.getMouseListeners()), operator);
	}

	/** The node count of the grid's only region. */
	private static int nodes(GmlGrid grid) throws Exception
	{
		// The private field regions is read by reflection, and its first region's node count
		// returned.
		Field regions = grid.getTerrainMapping().getClass().getDeclaredField("regions");
		regions.setAccessible(true);
		return ((TerrainMappingRegion) ((List<?>) regions.get(grid.getTerrainMapping())).get(0)).numNodes();
	}
}
