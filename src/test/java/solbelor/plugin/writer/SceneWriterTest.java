/*
 * Imports CityGML files through ModelImportTest, saves them through the scene menu's save entry,
 * and imports the saved files again to compare them with the first import. The helper save drives
 * the Swing file chooser and any question dialog from the test thread while the click runs on its
 * own thread. It reports the title of any question it answered, so a test can tell a first save
 * from an overwrite. Scenes imported by a test are removed after it through the shared
 * ModelImportTest.
 */
package solbelor.plugin.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;

import ogc.gml.GmlFeature;
import ogc.gml.GmlRing;
import ogc.gml.NodeElement;
import ogc.gml.citygml.CitygmlX3DMaterial;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solbelor.Program;
import solbelor.gui.SceneMenu;
import solbelor.gui.tracking.TrackingDialog;
import solbelor.plugin.importer.ModelImportTest;
import solbelor.plugin.importer.NativeVRML97SceneImporter;
import solbelor.portrayal.GmlScene3d;

/**
 * Saves an imported CityGML 1.0 scene through scenes > scene > save as GML and as VRML97 and
 * imports the files again.
 */
public class SceneWriterTest
{
	/**
	 * Relative to the working directory, so the tests expect to run from the project root.
	 */
	static final File BUILDING = new File("src/test/resources/building.gml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Used both to import models and, in removeScenes, to drop the scenes it imported.
	 */
	private ModelImportTest imports = new ModelImportTest();

	@After
	public void removeScenes() throws Exception
	{
		this.imports.removeScenes();
	}

	/**
	 * Runs scenes > scene > save, choosing the file under the filter in the save dialog and
	 * answering yes when asked to overwrite, and waits for the writer. @return the title of that
	 * question, null when none was asked
	 */
	private static String save(SceneMenu menu, File file, String filter) throws Exception
	{
		JFileChooser chooser = Program.start().getViewer().getSaveDialog();
		JMenuItem save = null;
		for (Component item : menu.getMenuComponents()) {
			// an ImageIcon names its file
			if (item instanceof JMenuItem && String.valueOf(((JMenuItem) item).getIcon()).endsWith("Save16.gif")) save = (JMenuItem) item;
		}
		// doClick runs off the event thread, so the dialogs it opens block only this thread while
		// the loop below answers them.
		Thread job = new Thread(save::doClick);
		job.start();
		String asked = null;
		// The body runs at least once and sleeps 200 ms after every pass. It stops only when the
		// click thread has ended and no TrackingDialog is showing.
		for (boolean writing = true; writing; Thread.sleep(200)) {
			writing = job.isAlive();
			for (Window window : Window.getWindows()) {
				if (!window.isShowing()) continue;
				// Writing can go on after the click thread ends, so a showing TrackingDialog keeps
				// the loop going.
				writing |= window instanceof TrackingDialog;
				// The chooser's dialog is found by containment, because the chooser itself is not
				// a window.
				if (window instanceof JDialog && SwingUtilities.isDescendingFrom(chooser, window)) {
					SwingUtilities.invokeAndWait(() -> {
						// The filter is chosen by exact description. If none matches, the chooser
						// keeps its current filter.
						for (FileFilter f : chooser.getChoosableFileFilters()) {
							if (f.getDescription().equals(filter)) chooser.setFileFilter(f);
						}
						chooser.setSelectedFile(file);
						chooser.approveSelection();
					});
				} else if (window instanceof JDialog && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					asked = ((JDialog) window).getTitle();
					JOptionPane question = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.OK_OPTION));
				}
			}
		}
		return asked;
	}

	private static double[] ring(GmlScene3d scene, String id) throws Exception
	{
		NodeElement polygon = (NodeElement) scene.getGml().getRegistratedElement(id);
		GmlRing ring = (GmlRing) ((NodeElement) polygon.getFirstChild("exterior")).getFirstChild("LinearRing");
		// Its return value is unused; only the call itself is needed before reading the locations.
		ring.getGeometry();
		return ring.getDecompiledLocations().getData();
	}

	private static CitygmlX3DMaterial material(GmlScene3d scene)
	{
		// Takes the surface data of the first appearance of the root feature. It throws a
		// NoSuchElementException when there is none.
		return (CitygmlX3DMaterial) scene.getAppCatalogue().getCitygmlAppearanceListIterator((GmlFeature) scene.getGml().getRoot()).next()
				.iterator().next().getSurfaceData();
	}

	@Test
	public void savesGml() throws Exception
	{
		SceneMenu menu = this.imports.importModel(GmlMultiSceneImporter.class, BUILDING);
		File file = new File(this.folder.getRoot(), "saved.gml");
		// null shows no question was asked, since the file is new in the temporary folder.
		assertNull(save(menu, file, "*.gml;*.xml"));
		GmlScene3d original = (GmlScene3d) menu.getScene();
		GmlScene3d saved = (GmlScene3d) this.imports.importModel(GmlMultiSceneImporter.class, file).getScene();
		assertEquals(original.countShapes(), saved.countShapes());
		assertTrue(saved.getGml().getRegistratedElement("#B1") instanceof GmlFeature);
		// Each coordinate of the ring may differ by at most 1e-6 after the round trip.
		assertArrayEquals(ring(original, "#P2"), ring(saved, "#P2"), 1e-6);
		assertEquals(original.getAppCatalogue().getExistingThemes(), saved.getAppCatalogue().getExistingThemes());
		assertEquals(material(original).getDiffuseColor(), material(saved).getDiffuseColor());
		assertEquals(material(original).getTargets(), material(saved).getTargets());
		// a second save to the same file asks first
		assertEquals("saved.gml", save(menu, file, "*.gml;*.xml"));
	}

	@Test
	public void savesTextureMimeTypeAndUnqualifiedTargetReferences() throws Exception
	{
		SceneMenu menu = this.imports.importModel(GmlMultiSceneImporter.class, new File("src/test/resources/city.gml"));
		File file = new File(this.folder.getRoot(), "city.gml");
		assertNull(save(menu, file, "*.gml;*.xml"));
		String saved = Files.readString(file.toPath());
		// The whole saved text is the failure message, so a failing check shows what was written.
		assertTrue(saved, saved.contains("mimeType>image/png</") && saved.contains("target uri=\"#L2B2_2\"")
				&& saved.contains("textureCoordinates ring=\"#L2B2_2_r\""));
	}

	@Test
	public void savesVrml97() throws Exception
	{
		SceneMenu menu = this.imports.importModel(GmlMultiSceneImporter.class, BUILDING);
		File file = new File(this.folder.getRoot(), "saved.wrl");
		assertNull(save(menu, file, "*.wrl;*.x3d"));
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("#VRML V2.0 utf8"));
		// Reading the file back with the VRML97 importer must give as many shapes as the scene
		// that was saved.
		assertEquals(menu.getScene().countShapes(), this.imports.importModel(NativeVRML97SceneImporter.class, file).getScene().countShapes());
	}
}
