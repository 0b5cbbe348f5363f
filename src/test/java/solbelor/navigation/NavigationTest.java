/*
 * Starts the program once per class, imports a sample GML building and picks out the scene menu
 * the import added. Tests switch navigation modes by clicking menu items, which makes the chosen
 * unit active in the navigation manager. They then call that unit's key, mouse and wheel handlers
 * directly on the test thread with events made up on the canvas. Results are read as the target
 * transformation of the view, split into rotation and translation. The static fields and the
 * active unit are shared across tests, so each test selects its mode first. Units that move the
 * view later are polled with waitForChangeOf and waitForRest.
 */
package solbelor.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;
import solbelor.CoordinatePanel;
import solbelor.Program;
import solbelor.Solbelor;
import solbelor.SolbelorViewer;
import solbelor.gui.SceneMenu;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.plugin.navigation.OrbitNavigationUnit;

/**
 * Drives the navigation units' own handlers on the real viewer, with the one-building sample
 * imported, and reads the view platform's transform.
 */
public class NavigationTest
{
	/**
	 * Shared by every test; the program and its one viewer are started once for the class.
	 */
	private static Solbelor app;
	private static SolbelorViewer viewer;
	private static NavigationManagment nm;
	/**
	 * The building's scene menu, used for go home, for the scene bounds and for removing the scene
	 * at the end.
	 */
	private static SceneMenu scene;
	/**
	 * Every synthetic event names the canvas as its source.
	 */
	private static Component canvas;

	@BeforeClass
	public static void importBuilding() throws Exception
	{
		app = Program.start();
		viewer = app.getViewer();
		nm = viewer.getNavigationManagment();
		canvas = viewer.getCanvas();
		// A copy of the menus before the import; any menu missing from it afterwards belongs to
		// the building, and the last such menu wins.
		List<SceneMenu> others = new ArrayList<SceneMenu>(viewer.getSceneMenus());
		((GmlMultiSceneImporter) viewer.getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName()))
				.executeImport(new File[] { new File("src/test/resources/building.gml") }, false, true, true, false);
		for (SceneMenu menu : viewer.getSceneMenus())
			if (!others.contains(menu)) scene = menu;
	}

	@AfterClass
	public static void removeBuilding() throws Exception
	{
		// Orbit is made the active unit before the building is removed.
		select("configuration.navigation.mode.orbit");
		viewer.removeScene(scene);
	}

	@Test
	public void orbitDragsTurnAndShiftAroundTheCentreAndTheWheelZooms() throws Exception
	{
		// Go home runs first and the orbit centre is set afterwards, so the turn starts from the
		// home view around the building's bounding-sphere centre.
		OrbitNavigationUnit orbit = (OrbitNavigationUnit) select("configuration.navigation.mode.orbit");
		scene.goHome();
		// as the orbit-centre picking does: the centre of the building
		Point3d centre = new Point3d();
		((BoundingSphere) scene.getScene().getRoot().getBounds()).getCenter(centre);
		orbit.setRotationCenter(centre);
		Transform3D home = view();

		orbit.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		Thread.sleep(300);
		orbit.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 130, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		Transform3D turned = view();
		// The turn changes the rotation but keeps the distance to the centre within 1e-3, which is
		// what orbiting means here.
		assertNotEquals(rotation(home), rotation(turned));
		assertEquals(distance(home, centre), distance(turned, centre), 1e-3);

		// a middle drag up zooms towards the centre, a right drag shifts; neither turns
		orbit.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON2_DOWN_MASK, 130, 70, 1, false, MouseEvent.BUTTON2));
		Transform3D zoomed = view();
		assertTrue(rotation(turned).epsilonEquals(rotation(zoomed), 1e-9));
		assertTrue(distance(zoomed, centre) < distance(turned, centre) - 1);

		// The right button drags from x 130 to 160: the translation changes and the rotation does
		// not.
		orbit.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON3_DOWN_MASK, 160, 70, 1, false, MouseEvent.BUTTON3));
		Transform3D shifted = view();
		assertTrue(rotation(zoomed).epsilonEquals(rotation(shifted), 1e-9));
		assertNotEquals(translation(zoomed), translation(shifted));

		// One wheel unit of +1 is applied later, so the test waits for a change; the distance to
		// the centre then grows by more than 1.
		orbit.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 160, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		waitForChangeOf(shifted);
		assertTrue(distance(view(), centre) > distance(shifted, centre) + 1);
	}

	@Test
	public void egoTakesOverTheViewStepsOnEachKeyAndTurnsOnDrags() throws Exception
	{
		// two drags without the press, whose queued pass could still move the view after the switch
		NavigationUnitInterface orbit = select("configuration.navigation.mode.orbit");
		orbit.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 100, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		orbit.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 140, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		Transform3D before = view();
		// Two drags from x 100 to 140 are enough to turn the view away from the identity, which
		// the switch to ego must then keep.
		assertFalse(rotation(before).epsilonEquals(new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1), 1e-3));

		// the same view, up to the float position the unit keeps
		NavigationUnitInterface ego = select("configuration.navigation.mode.ego");
		assertTrue(before.epsilonEquals(view(), 1e-4));

		// Three keys for each of six directions: letter, arrow and digit, plus page and letter
		// keys for up and down. With the shipped sensitivity, each key moves the view by exactly 1
		// unit.
		int[] keys = { KeyEvent.VK_W, KeyEvent.VK_UP, KeyEvent.VK_8, KeyEvent.VK_S, KeyEvent.VK_DOWN, KeyEvent.VK_2,
				KeyEvent.VK_A, KeyEvent.VK_LEFT, KeyEvent.VK_4, KeyEvent.VK_D, KeyEvent.VK_RIGHT, KeyEvent.VK_6,
				KeyEvent.VK_PAGE_UP, KeyEvent.VK_O, KeyEvent.VK_9, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_L, KeyEvent.VK_3 };
		for (int key : keys)
			assertEquals(KeyEvent.getKeyText(key), 1, step(ego, key), 1e-5);

		Transform3D last = view();
		// A drag in ego mode turns the view in place: the rotation changes and the translation
		// stays within 1e-5.
		turn(ego);
		assertFalse(rotation(last).epsilonEquals(rotation(view()), 1e-3));
		assertTrue(translation(last).epsilonEquals(translation(view()), 1e-5));
	}

	@Test
	public void smoothTakesOverTheViewAndGoesOnFromHomeEasedOnKeysWheelAndDrags() throws Exception
	{
		// The view is left turned by ego, so smooth must take over a view that is not the home
		// view.
		turn(select("configuration.navigation.mode.ego"));
		Transform3D before = view();
		NavigationUnitInterface smooth = select("configuration.navigation.mode.smooth");
		assertTrue(before.epsilonEquals(view(), 1e-4));

		scene.goHome();
		Transform3D home = view();

		// W is held about 300 ms after the view starts moving. waitForRest then returns once the
		// eased motion has stopped.
		smooth.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_W, 'w'));
		waitForChangeOf(home);
		Thread.sleep(300);
		smooth.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_W, 'w'));
		Transform3D forward = waitForRest(home);
		// forward is along the view, which at home looks down -z
		assertTrue(translation(forward).z < translation(home).z - 1);
		// Forward at home lowers z by more than 1 and keeps x within 1e-3.
		assertEquals(translation(home).x, translation(forward).x, 1e-3);

		smooth.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		Transform3D back = waitForRest(forward);
		// one click is twenty steps back, each easing the motion further
		assertTrue(translation(back).z > translation(forward).z + 10);

		// A press and then drags from x 100 to 140 must leave the rested rotation different from
		// the one before.
		smooth.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		smooth.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 100, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		smooth.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 140, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		assertFalse(rotation(back).epsilonEquals(rotation(waitForRest(back)), 1e-3));
	}

	@Test
	public void sensitivityDialogSavesItsValuesAndSetsTheStep() throws Exception
	{
		File file = new File("config/navigation_sensity.xml");
		// The dialog writes this file and changes the unit's scales, so the shipped bytes and the
		// scales are put back in finally.
		byte[] shipped = Files.readAllBytes(file.toPath());
		NavigationUnitInterface ego = select("configuration.navigation.mode.ego");
		double[] scales = ego.getScales().clone();
		try {
			select("configuration.navigation.sensitivity");
			Window dialog = null;
			for (Window w : Window.getWindows())
				if (w instanceof NavigationCustomization && w.isShowing()) dialog = w;
			// The first slider in component order is the x translation; 150 gives a step of 1.5
			// where the shipped setting gave 1.
			JSlider translationX = find(dialog, JSlider.class).get(0);
			SwingUtilities.invokeAndWait(() -> translationX.setValue(150));
			// Apply is found by its text, ignoring case, and is clicked on the event thread; it
			// must close the dialog and save value="150".
			for (JButton b : find(dialog, JButton.class))
				if (b.getText().equalsIgnoreCase("apply")) SwingUtilities.invokeAndWait(b::doClick);
			assertFalse(dialog.isShowing());
			assertTrue(new String(Files.readAllBytes(file.toPath())).contains("value=\"150\""));

			assertEquals(1.5, step(ego, KeyEvent.VK_W), 1e-5);
		} finally {
			ego.setScales(scales);
			Files.write(file.toPath(), shipped);
		}
	}

	@Test
	public void goToMovesToTypedWorldCoordinatesTheCompassTurnsAndGoHomeReturns() throws Exception
	{
		NavigationUnitInterface ego = select("configuration.navigation.mode.ego");
		CoordinatePanel panel = find(viewer, CoordinatePanel.class).get(0);
		// The fields are taken in component order as x, y and z, and the first button is the one
		// that moves the view.
		List<JFormattedTextField> xyz = find(panel, JFormattedTextField.class);
		JButton go = find(panel, JButton.class).get(0);
		Point3d origin = viewer.getOrigin();
		SwingUtilities.invokeAndWait(() -> {
			xyz.get(0).setText(String.valueOf(origin.x + 10));
			xyz.get(1).setText(String.valueOf(origin.y + 20));
			xyz.get(2).setText(String.valueOf(origin.z + 30));
			go.doClick();
		});
		// The typed values are world coordinates: origin + (10, 20, 30) puts the view translation
		// at (10, 20, 30).
		assertTrue(new Vector3d(10, 20, 30).epsilonEquals(translation(view()), 1e-3));
		assertTrue(find(panel, JLabel.class).get(1).getText().contains("31467"));

		// ego goes on from there
		step(ego, KeyEvent.VK_W);
		// One W step from there moves y from 20 to 21.
		assertTrue(new Vector3d(10, 21, 30).epsilonEquals(translation(view()), 1e-3));

		Transform3D before = view();
		SwingUtilities.invokeAndWait(() -> xyz.get(0).setText("ten"));
		try {
			// The NumberFormatException from "ten" reaches this thread wrapped by invokeAndWait.
			// If no exception is thrown, only the check that the view is unchanged remains.
			SwingUtilities.invokeAndWait(go::doClick);
		} catch (InvocationTargetException refused) {
			assertTrue(refused.getCause() instanceof NumberFormatException);
		}
		assertTrue(before.equals(view()));

		// the compass rose turns against the view, at once, also when go home turns the view back
		turn(ego);
		assertCompassTurnedBack();
		assertFalse(rotation(view()).epsilonEquals(new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1), 1e-3));

		scene.goHome();
		BoundingSphere bounds = (BoundingSphere) scene.getScene().getRoot().getBounds();
		Point3d centre = new Point3d();
		bounds.getCenter(centre);
		// Go home puts the view at the building's centre, moved back along z by twice the bounding
		// radius.
		assertTrue(new Vector3d(centre.x, centre.y, centre.z + 2 * bounds.getRadius()).epsilonEquals(translation(view()), 1e-3));
		assertCompassTurnedBack();
	}

	private static void assertCompassTurnedBack() throws Exception
	{
		// Reads the private rotation group of the compass rose by reflection from the avatar of
		// the universe's viewer.
		Field field = CompassRoseAvatar.class.getDeclaredField("tgRot");
		field.setAccessible(true);
		Transform3D compass = new Transform3D();
		((TransformGroup) field.get(viewer.getUniverse().getViewer().getAvatar())).getTransform(compass);
		Matrix3d turnedBack = rotation(view());
		// For a rotation matrix the transpose is the inverse, so the compass must hold the view's
		// rotation undone, within 1e-6.
		turnedBack.transpose();
		assertTrue(turnedBack.epsilonEquals(rotation(compass), 1e-6));
	}

	private static NavigationUnitInterface select(String id) throws Exception
	{
		// Walks every top-level menu's popup and clicks, waiting on the event thread, each
		// non-menu item whose name is the id. If nothing matches, the unit already active is
		// returned.
		for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++)
			for (AbstractButton item : find(app.getJMenuBar().getMenu(i).getPopupMenu(), AbstractButton.class))
				if (id.equals(item.getName()) && !(item instanceof JMenu)) SwingUtilities.invokeAndWait(item::doClick);
		return nm.getActive();
	}

	private static <T> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// A JMenu keeps its items in its popup, so getMenuComponents is used; the recursion
		// collects matches depth-first in component order.
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** Presses and releases the key and answers the length of the step it made. */
	private static double step(NavigationUnitInterface unit, int key)
	{
		// The step length is the distance between the translations before and after one press and
		// release, sent straight to the unit.
		Vector3d before = translation(view());
		unit.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		unit.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		before.sub(translation(view()));
		return before.length();
	}

	/** Drags 30 pixels to the right. */
	private static void turn(NavigationUnitInterface unit)
	{
		unit.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 100, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		unit.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 130, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		// The release comes after the drag ends at x 130, and no button is still held.
		unit.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 130, 0, MouseEvent.BUTTON1));
	}

	private static MouseEvent mouse(int id, int x, int modifiers, int button)
	{
		// Every event sits at y 100 with a click count of 1, time 0 and no popup trigger.
		return new MouseEvent(canvas, id, 0, modifiers, x, 100, 1, false, button);
	}

	private static Transform3D view()
	{
		Transform3D t = new Transform3D();
		// The target transformation is the one the units drive; the tests read it instead of any
		// rendered frame.
		nm.getTargetTransformation(t);
		return t;
	}

	private static Matrix3d rotation(Transform3D t)
	{
		Matrix3d m = new Matrix3d();
		// The upper 3×3 includes any scale as well as the rotation.
		t.getRotationScale(m);
		return m;
	}

	private static Vector3d translation(Transform3D t)
	{
		Vector3d v = new Vector3d();
		t.get(v);
		return v;
	}

	private static double distance(Transform3D t, Point3d centre)
	{
		return new Point3d(translation(t)).distance(centre);
	}

	private static void waitForChangeOf(Transform3D t) throws InterruptedException
	{
		// Polls up to 200 × 100 ms, about 20 s, while the view still equals t, and returns without
		// failing if it never changes.
		for (int i = 0; i < 200 && t.equals(view()); i++) Thread.sleep(100);
	}

	private static Transform3D waitForRest(Transform3D from) throws InterruptedException
	{
		// After the first change, the view is sampled every 400 ms until two samples are equal;
		// that sample is returned as the resting view.
		waitForChangeOf(from);
		Transform3D last;
		do {
			last = view();
			Thread.sleep(400);
		} while (!last.equals(view()));
		return last;
	}
}
