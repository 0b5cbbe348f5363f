/*
 * Exercises the world's level-of-detail control on a copy of the city resource imported as
 * lod.gml. The @Before method imports it, keeps the matching scene and the control, and @After
 * resets the control. Shape counts on the scene show which levels are displayed under static masks
 * and under distance weights. The last test ticks and unticks the dynamic box in the configuration
 * > lod dialog and checks that a weight field is enabled while it is ticked.
 */
package igg.ogc.gml.citygml.lod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static solbelor.gui.Ui.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;
import solbelor.Program;
import solbelor.Solbelor;
import solbelor.lod.LoDPanel;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;

/**
 * configuration > lod on a scene with a building in lod1 and lod2 and one in lod2 only.
 */
public class LevelOfDetailControlTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LevelOfDetailControl lod;

	private GmlScene3d scene;

	@Before
	public void importCity() throws Exception
	{
		Solbelor app = Program.start();
		File file = this.folder.newFile("lod.gml");
		Files.copy(new File("src/test/resources/city.gml").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		((GmlMultiSceneImporter) app.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName()))
				.executeImport(new File[] { file }, false, true, true, false);
		// The loop keeps the last matching scene. scene stays null if the import added none.
		for (java.util.Iterator<VisualScene3d> scenes = app.getViewer().getWorld().getScenes(); scenes.hasNext();) {
			VisualScene3d candidate = scenes.next();
			if (candidate instanceof GmlScene3d && "lod.gml".equals(((GmlScene3d) candidate).getGml().getFilename()))
				this.scene = (GmlScene3d) candidate;
		}
		this.lod = app.getViewer().getWorld().getLodControl();
	}

	@After
	public void showAll()
	{
		// @After runs even when a test fails, so the levels one test hid do not leak into the next
		// test through this control.
		this.lod.reset();
	}

	@Test
	public void staticSelectionHidesAndShowsLevels() throws Exception
	{
		// Each array has five flags, one per level index, and only indexes 1 and 2 are available
		// in this city.
		assertArrayEquals(new boolean[] { false, true, true, false, false }, this.lod.getAvailableLoDs());
		assertEquals(18, this.scene.countShapes());
		// Clearing index 2 drops the count from 18 to 6, so 18 − 6 = 12 shapes belong to that
		// level.
		this.lod.setStaticLoDSelection(new boolean[] { true, true, false, true, true });
		assertEquals(6, this.scene.countShapes());
		this.lod.setStaticLoDSelection(new boolean[] { true, true, true, true, true });
		assertEquals(18, this.scene.countShapes());
	}

	@Test
	public void dynamicSelectionFollowsDistance() throws Exception
	{
		// The result is ignored here; the call only comes first, as in the static test.
		this.lod.getAvailableLoDs();
		// fixed base: lod1 reaches everywhere, lod2 not as far as the eye
		this.lod.setLoDWeights(new double[] { 0, 1e9, 1e-6, 0, 0 }, 4);
		this.lod.enableDynamicLoDSelection(true);
		// the first building in lod1, the second has lod2 only
		assertEquals(12, this.scene.countShapes());
		this.lod.enableDynamicLoDSelection(false);
		// Turning dynamic selection off brings back all 18 shapes.
		assertEquals(18, this.scene.countShapes());
	}

	@Test
	public void weightsCanBeEditedOnceDynamicSelectionIsTickedInTheDialog() throws Exception
	{
		click(menu(Program.start(), "configuration.lod"));
		LoDPanel panel = await(LoDPanel.class, p -> true);
		Window dialog = SwingUtilities.getWindowAncestor(panel);
		// The dynamic box is the one check box whose parent is not the LoD panel itself.
		JCheckBox dynamic = find(dialog, JCheckBox.class, box -> !(box.getParent() instanceof LoDPanel));
		assertFalse(dynamic.isSelected());
		// Clicking twice on the event thread leaves the box unticked again before the dialog is
		// hidden.
		edt(dynamic::doClick);
		assertTrue(find(panel, JFormattedTextField.class, field -> true).isEnabled());
		edt(dynamic::doClick);
		edt(() -> dialog.setVisible(false));
	}
}
