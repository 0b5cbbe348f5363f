/*
 * Drives the running program through its menu items as a user would, and checks the effects both
 * in the scene graph and in the configuration files written to disk. The program from
 * Program.start is shared by all tests here. So a test that changes config/solbelor.xml or
 * config/PortrayalCatalogue.xml first reads the file's bytes and writes them back in finally, and
 * also resets the state held in memory. Scenes are imported from copies of the building sample in
 * a temporary folder, and a test that imports one removes it again. Option panes are answered by
 * setting their value, and file choosers by approving a selected file.
 */
package solbelor.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static solbelor.gui.Ui.*;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.media.j3d.Background;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;
import ogc.gml.Visualizable;
import solbelor.Program;
import solbelor.Solbelor;
import solbelor.gui.appearance.MaterialPanel;
import solbelor.gui.background.BackgroundManagement;
import solbelor.gui.preferences.LightCreationPanel;
import solbelor.gui.preferences.LightEditorPanel;
import solbelor.gui.preferences.PreferencesDialog;
import solbelor.gui.preferences.WorldLights;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.VisualScene3d;

/**
 * Preferences, portrayal catalogue, background, scene menu, screenshot, memory and world info, and
 * exit, each from its menu item as a user would use it.
 */
public class ConfigurationToolsInfoMenusTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** imports a copy of the one-building CityGML sample and returns its scene menu */
	SceneMenu importBuilding(Solbelor app, String name) throws Exception
	{
		// Each copy gets its own file name, and that name is how the matching scene menu is found
		// below, so two tests must not use the same name.
		File file = new File(this.folder.getRoot(), name);
		Files.copy(Paths.get("src/test/resources/building.gml"), file.toPath());
		((GmlMultiSceneImporter) app.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName()))
				.executeImport(new File[] { file }, false, true, true, false);
		// Relies on executeImport having added the scene menu by the time it returns; if no scene
		// has this GML file name, the AssertionError below is thrown.
		for (SceneMenu menu : app.getViewer().getSceneMenus())
			if (name.equals(((GmlScene3d) menu.getScene()).getGml().getFilename())) return menu;
		throw new AssertionError("not imported");
	}

	static void ok(JOptionPane pane) throws Exception
	{
		// Setting the value closes the option pane as its OK button would, and it is done through
		// edt.
		edt(() -> pane.setValue(JOptionPane.OK_OPTION));
	}

	/** answers the next colour chooser with the colour */
	static void chooseColour(Color colour) throws Exception
	{
		// Takes the first colour chooser that shows, whatever dialog it sits in.
		JColorChooser chooser = await(JColorChooser.class, c -> true);
		edt(() -> chooser.setColor(colour));
		// The OK button belongs to the chooser's own dialog, so it is looked up from the chooser's
		// window.
		click(button(SwingUtilities.getWindowAncestor(chooser), "OK"));
	}

	static <T> T light(Solbelor app, Class<T> type)
	{
		// Gives the first of the world's lights that has the type, or null when there is none.
		for (Object light : Collections.list(app.getViewer().getWorld().getAllLights()))
			if (type.isInstance(light)) return type.cast(light);
		return null;
	}

	@Test
	public void editedAndCreatedLightsAreSavedAndLightTheWorld() throws Exception
	{
		Solbelor app = Program.start();
		PreferencesDialog dialog = app.getPreferencesDialog();
		// The preferences file is read whole before any change, so finally can restore it byte for
		// byte.
		Path file = Paths.get("config/solbelor.xml");
		byte[] saved = Files.readAllBytes(file);
		try {
			click(menu(app, "configuration.preferences"));
			until(dialog::isShowing);
			JTree tree = find(dialog, JTree.class, t -> true);
			edt(() -> {
				// Selecting the row labelled WorldLights brings up the panel that is awaited next.
				for (int row = 0; row < tree.getRowCount(); row++)
					if ("WorldLights".equals(tree.getPathForRow(row).getLastPathComponent().toString())) tree.setSelectionRow(row);
			});
			WorldLights lights = await(WorldLights.class, w -> true);
			JList<?> list = find(lights, JList.class, l -> true);
			edt(() -> {
				// Going down from the last index leaves the lowest index of a directionalLight
				// selected, that is, the first directional light in the list.
				for (int i = list.getModel().getSize() - 1; i >= 0; i--)
					if (((Element) list.getModel().getElementAt(i)).getName().equals("directionalLight")) list.setSelectedIndex(i);
			});
			// edit the first directional light's colour
			click(button(lights, "edit"));
			LightEditorPanel editor = await(LightEditorPanel.class, p -> true);
			// The editor's own edit button opens the colour chooser, which is then answered with
			// red.
			click(button(editor, "edit"));
			chooseColour(Color.RED);
			ok(await(JOptionPane.class, p -> p.getMessage() == editor));
			// The saved light must hold red as 1.0 0.0 0.0 next to its direction; read turns every
			// run of white space into one blank, so the expected text still matches when the file
			// spans several lines.
			String red = "<color>1.0 0.0 0.0</color> <direction>-1 -1 -1</direction>";
			until(() -> read(file).contains(red));
			assertTrue(read(file).contains(red));
			Color3f colour = new Color3f();
			light(app, DirectionalLight.class).getColor(colour);
			// The light in the running world must have changed too, not only the saved file.
			assertEquals(new Color3f(1, 0, 0), colour);

			// create a spot light with a spread angle of PI/2 and a concentration of 20
			click(button(lights, "create"));
			LightCreationPanel creation = await(LightCreationPanel.class, p -> true);
			edt(() -> find(creation, JComboBox.class, c -> true).setSelectedItem("SpotLight"));
			edt(() -> find(creation, JSlider.class, s -> true).setValue(2000));
			List<AbstractButton> edits = Program.components(creation, AbstractButton.class);
			// Keeps only the buttons labelled edit; the last of them opens the input dialog that
			// takes the concentration.
			edits.removeIf(b -> !"edit".equals(b.getText()));
			click(edits.get(edits.size() - 1));
			JOptionPane input = await(JOptionPane.class, p -> p.getWantsInput());
			// The input value and OK are set in one step on the event thread, so the pane closes
			// with 20 as its answer.
			edt(() -> { input.setInputValue("20"); input.setValue(JOptionPane.OK_OPTION); });
			click(button(creation, "apply"));
			ok(await(JOptionPane.class, p -> p.getMessage() == creation));
			// The expected text uses Java's double formatting of PI/2, 1.5707963267948966, the
			// same form the saved file is checked for.
			String spot = "<spreadangle>" + (Math.PI / 2) + "</spreadangle> <concentration>20</concentration>";
			until(() -> read(file).contains(spot));
			assertTrue(read(file).contains(spot));
			SpotLight created = light(app, SpotLight.class);
			assertEquals(Math.PI / 2, created.getSpreadAngle(), 1e-6);
			assertEquals(20, created.getConcentration(), 0);
		} finally {
			// Hides the dialog, restores the file, reloads the preferences from it and then
			// rebuilds the world's lights, in that order, so later tests see the original lights.
			dialog.setVisible(false);
			Files.write(file, saved);
			dialog.load();
			app.refreshLights();
		}
	}

	/** @return the file's text with its white space runs as single blanks */
	static String read(Path file)
	{
		try {
			// ISO-8859-1 maps every byte to one char, so any file decodes; an unreadable file
			// gives "", and a contains check on it then fails instead of throwing.
			return new String(Files.readAllBytes(file), "ISO-8859-1").replaceAll("\\s+", " ");
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void classColourShowsOnItsShapesAndIsSaved() throws Exception
	{
		Solbelor app = Program.start();
		SceneMenu scene = importBuilding(app, "portrayal.gml");
		PortrayalCatalogue catalogue = app.getViewer().getWorld().getPortrayalCatalogue();
		Path file = Paths.get("config/PortrayalCatalogue.xml");
		byte[] saved = Files.readAllBytes(file);
		Color3f before = new Color3f();
		// Keeps the Building diffuse colour, because writing the file back alone does not change
		// the catalogue already loaded in memory.
		catalogue.getPortrayal("Building").getMaterial().getDiffuseColor(before);
		try {
			click(menu(app, "configuration.appearance.portrayal"));
			PortrayalCatalogueCustomizationDialog dialog = await(PortrayalCatalogueCustomizationDialog.class, d -> true);
			// Picks the combo box whose parent is the dialog itself, not one nested deeper inside
			// it.
			edt(() -> find(dialog, JComboBox.class, c -> c.getParent() == dialog).setSelectedItem("Building"));
			// The material panel's second button opens the chooser for the diffuse colour that is
			// checked below.
			click(Program.components(find(dialog, MaterialPanel.class, p -> true), JButton.class).get(1));
			chooseColour(Color.GREEN);
			Color3f diffuse = new Color3f();
			until(() -> { catalogue.getPortrayal("Building").getMaterial().getDiffuseColor(diffuse); return diffuse.equals(new Color3f(0, 1, 0)); });
			// the building's shape is portrayed by the class's appearance
			assertEquals(new Color3f(0, 1, 0), diffuse);
			Shape3D shape = (Shape3D) ((Visualizable) ((GmlScene3d) scene.getScene()).getGml().getRegistratedElement("#P1")).getJ3DNode();
			// The shape shares the class's Appearance object itself, so a change to the class
			// shows on the shape.
			assertSame(catalogue.getPortrayal("Building"), shape.getAppearance());
			edt(() -> dialog.setVisible(false)); // saves the catalogue
			// The Building entry must carry the green diffuse colour right after its ambient
			// colour, compared with the file's white space reduced to single blanks.
			assertTrue(read(file).contains("<Portrayal id=\"Building\"> <Material> <AmbientColor>0.2 0.2 0.2</AmbientColor> <DiffuseColor>0.0 1.0 0.0</DiffuseColor>"));
		} finally {
			Files.write(file, saved);
			catalogue.getPortrayal("Building").getMaterial().setDiffuseColor(before);
			// Removes the imported scene so that later tests do not find it.
			app.getViewer().removeScene(scene);
		}
	}

	@Test
	public void backgroundShowsSkyThenColourThenChosenImage() throws Exception
	{
		Solbelor app = Program.start();
		BackgroundManagement management = app.getBackgroundManagement();
		Background background = app.getViewer().getWorld().getBackground();
		// the default ./sky/sky.jpg is the image shown at start
		until(() -> background.getImage() != null);
		// The default sky image is 256 pixels wide and the chosen image is 64 by 32, so the width
		// tells the two apart.
		assertEquals(256, background.getImage().getWidth());
		File image = this.folder.newFile("chosen.png");
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", image);
		try {
			click(menu(app, "background"));
			Dialog dialog = await(solbelor.gui.background.BackgroundCustomizationDialog.class, d -> true);
			List<JRadioButton> radios = Program.components(dialog, JRadioButton.class); // plane cylinder sphere, none colour image
			// Index 0 chooses the plane mapping and index 4 the plain colour, after which no image
			// may be shown.
			click(radios.get(0));
			click(radios.get(4));
			until(() -> background.getImage() == null);
			Color3f colour = new Color3f();
			background.getColor(colour);
			assertEquals(management.getColor(), colour);

			List<JButton> buttons = Program.components(dialog, JButton.class); // colour, image, close
			// Drops subclasses of JButton, leaving colour, image and close in that order, so index
			// 1 is the image button.
			buttons.removeIf(b -> b.getClass() != JButton.class);
			click(buttons.get(1));
			JFileChooser chooser = await(JFileChooser.class, c -> true);
			edt(() -> { chooser.setSelectedFile(image); chooser.approveSelection(); });
			click(radios.get(5));
			until(() -> background.getImage() != null && background.getImage().getWidth() == 64);
			assertEquals(32, background.getImage().getHeight());
			// The management keeps the chosen file as its absolute path.
			assertEquals(image.getAbsolutePath(), management.getImageURI());
		} finally {
			// Restores the default sky and hides any customization dialog still open, also when an
			// assertion failed.
			management.setImage("./sky/sky.jpg");
			for (java.awt.Window window : java.awt.Window.getWindows())
				if (window instanceof solbelor.gui.background.BackgroundCustomizationDialog) window.setVisible(false);
		}
	}

	@Test
	public void sceneMenuEntriesAct() throws Exception
	{
		Solbelor app = Program.start();
		SceneMenu menu = importBuilding(app, "scenemenu.gml");
		VisualScene3d scene = menu.getScene();
		// info, theme, visible, go home, ground plate, -, save, -, remove
		click(menu.getItem(0));
		String shapes = String.valueOf(scene.countShapes());
		// The info pane must show the scene's shape count as the text of one of its labels.
		ok(await(JOptionPane.class, p -> p.getMessage() instanceof JPanel
				&& find((JPanel) p.getMessage(), JLabel.class, l -> shapes.equals(l.getText())) != null));

		// the theme "colours" gives the wall P2 a red material
		Shape3D wall = (Shape3D) ((Visualizable) ((GmlScene3d) scene).getGml().getRegistratedElement("#P2")).getJ3DNode();
		click(menu.getItem(1));
		JOptionPane themes = await(JOptionPane.class, p -> p.getWantsInput());
		// The sample offers exactly one theme, colours.
		assertArrayEquals(new Object[] { "colours" }, themes.getSelectionValues());
		edt(() -> { themes.setInputValue("colours"); themes.setValue(JOptionPane.OK_OPTION); });
		Color3f red = new Color3f();
		until(() -> { wall.getAppearance().getMaterial().getDiffuseColor(red); return red.equals(new Color3f(0.8f, 0.1f, 0.1f)); });
		assertEquals(new Color3f(0.8f, 0.1f, 0.1f), red);

		// Item 2 switches visibility: the scene root stops being live, then it is live again after
		// a second click.
		click(menu.getItem(2));
		until(() -> !scene.getRoot().isLive());
		click(menu.getItem(2));
		until(() -> scene.getRoot().isLive());

		// The home transform is set to identity first, so any change away from identity shows that
		// go home set a new one.
		Transform3D home = new Transform3D();
		app.getViewer().getNavigationManagment().getActive().setNUIHomeTransform(home);
		click(menu.getItem(3));
		until(() -> !app.getViewer().getNavigationManagment().getActive().getNUIHomeTransform().equals(new Transform3D()));
		Vector3d eye = new Vector3d();
		app.getViewer().getNavigationManagment().getActive().getNUIHomeTransform().get(eye);
		Point3d centre = new Point3d();
		((javax.media.j3d.BoundingSphere) scene.getRoot().getBounds()).getCenter(centre);
		// The new home eye matches the centre of the scene's bounding sphere in x.
		assertEquals(centre.x, eye.x, 1e-3);

		javax.swing.JMenu ground = (javax.swing.JMenu) menu.getItem(4);
		// The first ground plate entry must add exactly one child to the scene root.
		int children = scene.getRoot().numChildren();
		click(ground.getItem(0));
		until(() -> scene.getRoot().numChildren() == children + 1);
		click(ground.getItem(1));
		AppearanceCustomizationDialog appearance = await(AppearanceCustomizationDialog.class, d -> true);
		// The second entry opens the appearance dialog for the ground plane, titled GROUND_PLANE.
		assertEquals("GROUND_PLANE", appearance.getTitle());
		edt(appearance::dispose);

		// Item 8 is remove, counted with the two separators in the list above.
		click(menu.getItem(8));
		until(() -> !app.getViewer().getSceneMenus().contains(menu));
		// After removal the world no longer knows the scene's id.
		assertNull(app.getViewer().getWorld().getScene(scene.getId()));
	}

	@Test
	public void screenshotIsWrittenAsJpegInAFolderWithADot() throws Exception
	{
		Solbelor app = Program.start();
		// The folder name holds a dot, so .jpg must be added to the file name view and not put in
		// place of the folder's extension; shots.jpg beside the folder must not appear.
		File folder = this.folder.newFolder("shots.d");
		click(menu(app, "screenshot"));
		JFileChooser chooser = await(JFileChooser.class, c -> c.getDialogType() == JFileChooser.SAVE_DIALOG);
		edt(() -> { chooser.setSelectedFile(new File(folder, "view")); chooser.approveSelection(); });
		File jpeg = new File(folder, "view.jpg");
		until(() -> jpeg.length() > 0);
		ImageReader reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(jpeg)).next();
		// The format is read from the file's content, not from its name.
		assertEquals("JPEG", reader.getFormatName().toUpperCase());
		assertFalse(new File(this.folder.getRoot(), "shots.jpg").exists());
	}

	@Test
	public void memoryAndSceneGraphInfoShowTheirFigures() throws Exception
	{
		Solbelor app = Program.start();
		click(menu(app, "info.memory"));
		JOptionPane memory = await(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(" MB"));
		// Maximum memory in MB cut, not rounded, to two decimals, as the dialog prints it; for
		// example 1820.256 becomes 182025.6, then 182025, then 1820.25.
		float max = (float) ((int) ((Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0) * 100.0) / 100.0);
		assertTrue(String.valueOf(memory.getMessage()), String.valueOf(memory.getMessage()).startsWith("Maximum : " + max + " MB\n"));
		assertEquals("Memory", ((Dialog) SwingUtilities.getWindowAncestor(memory)).getTitle());
		ok(memory);

		click(menu(app, "info.scenegraph"));
		JOptionPane world = await(JOptionPane.class, p -> p.getMessage() instanceof JPanel);
		List<JLabel> labels = Program.components((JPanel) world.getMessage(), JLabel.class);
		int n = labels.size();
		// Labels are counted from the end: the fourth from last must hold the Shape3D count, and
		// the last one the Point3f count.
		assertEquals(String.valueOf(app.getViewer().getWorld().countShape3D()), labels.get(n - 4).getText());
		assertEquals(String.valueOf(app.getViewer().getWorld().countPoint3f()), labels.get(n - 1).getText());
		ok(world);
	}

	@Test
	public void exitEndsTheProgram() throws Exception
	{
		Solbelor app = Program.start();
		int[] status = { -1 };
		SecurityManager before = System.getSecurityManager();
		// Allows every permission, but turns System.exit into a SecurityException that records the
		// status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {}
			public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
		});
		try {
			// doClick fires the action on this thread, so the exception from the exit check
			// reaches the catch below.
			menu(app, "file.exit").doClick();
		} catch (SecurityException stopped) {
			// System.exit was reached
		}
		assertEquals(0, status[0]);
		// closing the main window ends the program too
		status[0] = -1;
		try {
			// dispatchEvent delivers WINDOW_CLOSING on this thread, so the window's close handling
			// reaches the exit check here.
			app.dispatchEvent(new java.awt.event.WindowEvent(app, java.awt.event.WindowEvent.WINDOW_CLOSING));
		} catch (SecurityException stopped) {
			// System.exit was reached
		} finally {
			// The previous security manager is put back even when exit was never reached.
			System.setSecurityManager(before);
		}
		assertEquals(0, status[0]);
		// The window is still showing because exit was stopped, so later tests still find the
		// program running.
		assertTrue(app.isShowing());
	}
}
