/*
 * Builds small terrain inputs in a temporary folder (float GeoTIFFs, an XYZ point file, a zip
 * holding a GML coverage and its TIFF) and imports them through the importer instances the viewer
 * holds, then checks the grid or TIN in the scene that appeared. noteScenes records the viewer's
 * scenes before each test, and added() compares against that set, so addedScene and removeScenes
 * act only on scenes the test created. Imports that open a chooser run their action on the event
 * thread from a helper thread while the test thread polls the windows, approving the chooser and
 * closing any other modal dialog after keeping its title. Failing imports are checked by that
 * title and by the added-scene count staying at one.
 */
package solbelor.plugin.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;

import ogc.gml.GmlGrid;
import ogc.gml.NodeElement;
import ogc.gml.Visualizable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.j3d.utils.geometry.GeometryInfo;

import solbelor.Program;
import solbelor.Solbelor;
import solbelor.gui.SceneMenu;
import solbelor.gui.Ui;
import solbelor.plugin.importer.tiff.TiffDirectLoad;
import solbelor.plugin.importer.xyz.XYZDirectLoad;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.portrayal.GmlScene3d;

/**
 * Imports terrain through the importers the viewer holds: GeoTIFF through the chooser, TIFF
 * without one, XYZ points, and a GeoTIFF grid inside a zipped GML file.
 */
public class TerrainImportTest
{
	/**
	 * Each test gets a fresh directory for its generated files, and the directory is deleted after
	 * the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a 20 x 15 float GeoTIFF of heights 100 + column; null tags are left out. */
	public static File geoTiff(File file, double[] pixelScale, double[] tiePoint, double[] transformation) throws Exception
	{
		// A single gray band with float samples and no alpha, so each pixel holds exactly one
		// height value.
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
				java.awt.Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		// Twenty columns by fifteen rows; the tests' extents follow from this, e.g. with 2-unit
		// pixels the last column lies 19 × 2 = 38 east of the first and the last row 14 × 2 = 28
		// from the first.
		WritableRaster raster = model.createCompatibleWritableRaster(20, 15);
		// The height depends only on the column: column 0 is 100 and column 19 is 119, which the
		// zipped GML test reads back.
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 20; x++)
				raster.setSample(x, y, 0, 100 + x);
		BufferedImage image = new BufferedImage(model, raster, false, null);
		// Takes the first TIFF writer ImageIO offers; next() throws if no TIFF writer is
		// registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		// Starting from the writer's default metadata for this image type keeps the baseline
		// fields it needs, and the extra fields are then added to this directory.
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam()));
		// Tags pair with the value arrays by index: the first tag gets pixelScale, the second
		// tiePoint, the third transformation.
		int[] tags = { 33550, 33922, 34264 };
		double[][] values = { pixelScale, tiePoint, transformation };
		// A null array leaves its tag out, which is how a test writes a file with only a tie point
		// and a matrix, or a plain TIFF with none of the three.
		for (int i = 0; i < 3; i++)
			if (values[i] != null)
				dir.addTIFFField(new TIFFField(new TIFFTag("" + tags[i], tags[i], 1 << TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE,
						values[i].length, values[i]));
		// The stream is closed before returning, so the file is complete when an importer reads
		// it.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			// getAsMetadata carries the added fields into the written file.
			writer.write(new IIOImage(image, null, dir.getAsMetadata()));
		}
		// Returned so callers can pass the result of folder.newFile straight through.
		return file;
	}

	/**
	 * SCALE gives 2 units per pixel in x and y; in TIE the first three values are a raster
	 * position and the last three the model position it maps to, as the row-5 test varies the
	 * second one.
	 */
	static final double[] SCALE = { 2, 2, 0 }, TIE = { 0, 0, 0, 3500000, 5400000, 0 };

	/**
	 * Set in noteScenes before each test; importer(), added() and removeScenes all read it.
	 */
	private Solbelor app;

	/**
	 * Looks the importer up by the class's canonical name, so the test drives the very instance
	 * the menu uses, with its chooser and automatic file.
	 */
	private AbstractSceneImporter importer(Class<?> type)
	{
		return app.getViewer().getImporterByClassPath(type.getCanonicalName());
	}

	/**
	 * Runs the importer as its menu item does, on the event thread, approving its chooser with
	 * the file; returns the title of the first other dialog, which is closed, or null.
	 */
	private String importWithChooser(final AbstractSceneImporter importer, File file) throws Exception
	{
		// The file is handed to the importer before its action runs; the loop below then only has
		// to approve the chooser.
		importer.setAutomaticOpenFile(file);
		// The action runs through invokeAndWait inside a job on a separate thread, so the test
		// thread stays free to poll windows while the event thread is busy in the chooser, and
		// isDone marks when the action has returned.
		FutureTask<Object> job = new FutureTask<Object>(() -> {
			SwingUtilities.invokeAndWait(() -> importer.getAction().actionPerformed(null));
			return null;
		});
		new Thread(job).start();
		String message = null;
		// Polls every 200 ms until the action returns; invokeAndWait from here still runs while a
		// modal dialog is up, because a modal dialog keeps dispatching events.
		while (!job.isDone()) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && ((Dialog) window).isModal()) {
					// While the chooser itself is showing, any modal dialog found leads to
					// approving the chooser rather than closing that dialog.
					if (importer.getJFileChooser().isShowing()) {
						SwingUtilities.invokeAndWait(importer.getJFileChooser()::approveSelection);
					} else {
						// Only the first other dialog's title is kept as the message; later ones
						// are still disposed so the import can go on.
						if (message == null) message = ((Dialog) window).getTitle();
						SwingUtilities.invokeAndWait(window::dispose);
					}
				}
			Thread.sleep(200);
		}
		// get rethrows an exception from the action wrapped in ExecutionException, so a failing
		// import fails the test instead of being lost.
		job.get();
		return message;
	}

	/**
	 * The baseline of scenes taken before each test.
	 */
	private Set<SceneMenu> before;

	@Before
	public void noteScenes() throws Exception
	{
		// The scenes present now are the ones added() must never report or removeScenes remove.
		app = Program.start();
		before = new HashSet<SceneMenu>(app.getViewer().getSceneMenus());
	}

	/** The scenes this test added. */
	private List<SceneMenu> added()
	{
		// A copy of the current menus minus the baseline; the order follows the viewer's own list.
		List<SceneMenu> added = new ArrayList<SceneMenu>(app.getViewer().getSceneMenus());
		added.removeAll(before);
		return added;
	}

	/** The elements of the given local name in the scene this test added. */
	private List<NodeElement> addedScene(String localName)
	{
		// Takes the first added scene and casts it, so the cast fails if the import produced a
		// scene of another kind.
		GmlScene3d scene = (GmlScene3d) added().get(0).getScene();
		// Collects elements of that local name at any depth under the GML root.
		return ((NodeElement) scene.getGml().getRoot()).collectAllNodesWithLocalname(localName);
	}

	/** Removes the scenes added; a failed import may have left the viewer's origin behind. */
	@After
	public void removeScenes()
	{
		// Removes every scene the test added, including one a failed import left, whatever the
		// assertions did.
		for (SceneMenu menu : added()) app.getViewer().removeScene(menu);
		// The origin is cleared only when the viewer had no scenes before, so the next import
		// starts from a fresh origin as on an empty viewer.
		if (before.isEmpty()) app.getViewer().setOrigin(null);
	}

	/**
	 * The matrix is row-major, giving x = 2 × column + 3500000 and y = −2 × row + 5400000; so
	 * column 19 lands at 3500038 and row 14 at 5400000 − 28 = 5399972.
	 */
	@Test
	public void geoTiffThroughChooserShowsTerrainOfItsExtent() throws Exception
	{
		// one tie point with a transformation matrix: the tie point is not counted as three
		File tif = geoTiff(folder.newFile("dem.tif"), null, TIE,
				new double[] { 2, 0, 0, 3500000, 0, -2, 0, 5400000, 0, 0, 0, 0, 0, 0, 0, 1 });
		// A null result means no dialog other than the chooser appeared.
		assertNull(importWithChooser(importer(GeoTIFFImporter.class), tif));
		GmlGrid grid = (GmlGrid) addedScene("RectifiedGrid").get(0);
		// A live node is attached to the displayed scene graph, so the grid is actually shown.
		assertTrue(grid.getJ3DNode().isLive());
		// Entries 0 and 1 are read as the low x and y, entries 3 and 4 as the high x and y.
		float[] cube = grid.getBoundingCube();
		assertEquals(3500000, cube[0], 0.5);
		assertEquals(3500038, cube[3], 0.5);
		assertEquals(5400000 - 28, cube[1], 0.5);
		assertEquals(5400000, cube[4], 0.5);
	}

	@Test
	public void geoTiffTiedAtALaterRowReachesNorthOfItsTiePoint() throws Exception
	{
		// The tie point maps raster row 5 to y 5400000, so row 0 is 5 × 2 = 10 further north at
		// 5400010 and row 14 is 28 south of that at 5399982.
		File tif = geoTiff(folder.newFile("row5.tif"), SCALE, new double[] { 0, 5, 0, 3500000, 5400000, 0 }, null);
		assertNull(importWithChooser(importer(GeoTIFFImporter.class), tif));
		float[] cube = ((GmlGrid) addedScene("RectifiedGrid").get(0)).getBoundingCube();
		// row 0 lies five rows of 2 north of the tie point
		assertEquals(5400010, cube[4], 0.5);
		assertEquals(5400010 - 28, cube[1], 0.5);
	}

	@Test
	public void tiffGivenOnCommandLineLoadsWithoutChooser() throws Exception
	{
		// This importer loads a given file directly; the next test covers it started from its menu
		// entry.
		final AbstractSceneImporter importer = importer(TiffDirectLoad.class);
		final File tiff = geoTiff(folder.newFile("dem.tiff"), SCALE, TIE, null);
		// The filter must accept the .tiff name, since that decides whether the file is offered to
		// this importer.
		assertTrue(importer.getImportFilter().accept(tiff));
		importer.setAutomaticOpenFile(tiff);
		// start() runs the import with the automatic file; runAnsweringDialogs returns the
		// reported message, null when none.
		assertNull(Program.runAnsweringDialogs(() -> { importer.start(); return null; }));
		GmlGrid grid = (GmlGrid) addedScene("RectifiedGrid").get(0);
		assertTrue(grid.getJ3DNode().isLive());
		// The high envelope index 19 is the last of 20 columns, counted from 0.
		assertEquals(19, grid.getHighEnvelope1());
		// Rows run south by SCALE's 2, so the second offset vector's y is −2.
		assertEquals(-2, grid.getOffsetVector2().y, 0);
		// without georeferencing the import is reported and shows nothing
		importer.setAutomaticOpenFile(geoTiff(folder.newFile("plain.tiff"), null, null, null));
		// The plain file has no scale or tie point, and the import reports a NullPointerException.
		assertEquals("NullPointerException", Program.runAnsweringDialogs(() -> { importer.start(); return null; }));
		// Still only the first import's scene: the failed one added nothing.
		assertEquals(1, added().size());
	}

	@Test
	public void tiffFromItsMenuEntryIsChosenEachTime() throws Exception
	{
		// Here the file is chosen in the chooser each time, not taken from an automatic file.
		final File tiff = geoTiff(folder.newFile("dem.tiff"), SCALE, TIE, null);
		final JFileChooser chooser = importer(TiffDirectLoad.class).getJFileChooser();
		JMenuItem entry = Ui.menu(app, "file.import.tiff-direct");
		// Ui.click presses the menu entry as a user would; Ui.until then polls until the chooser
		// is up.
		Ui.click(entry);
		Ui.until(chooser::isShowing);
		// The filter check, selection and approval run together on the event thread, where the
		// chooser must be changed.
		Ui.edt(() -> {
			assertTrue(chooser.getFileFilter().accept(tiff));
			chooser.setSelectedFile(tiff);
			chooser.approveSelection();
		});
		// The import may end after approval returns, so the test waits for the new scene rather
		// than checking at once.
		Ui.until(() -> added().size() == 1);
		assertTrue(((GmlGrid) addedScene("RectifiedGrid").get(0)).getJ3DNode().isLive());
		// asked again, and a cancel imports nothing
		Ui.click(entry);
		Ui.until(chooser::isShowing);
		Ui.edt(chooser::cancelSelection);
		// An empty event-thread task returns only after the events queued before it, including the
		// work of the cancel, have run.
		Ui.edt(() -> {});
		// The cancel imported nothing, so the count stays at one.
		assertEquals(1, added().size());
	}

	@Test
	public void xyzPointsShowTriangulatedTerrain() throws Exception
	{
		AbstractSceneImporter importer = importer(XYZDirectLoad.class);
		StringBuilder points = new StringBuilder();
		// 100 points on a 10 × 10 grid with 10 m spacing: x = 3500000 + 10 × (i mod 10), y =
		// 5400000 + 10 × (i div 10), height i mod 7; the two spaces after x check that runs of
		// blanks separate values. The grid spans 0 to 90 m each way, 8100 m².
		for (int i = 0; i < 100; i++)
			points.append(3500000 + 10 * (i % 10)).append("  ").append(5400000 + 10 * (i / 10)).append(' ').append(i % 7).append('\n');
		File xyz = folder.newFile("points.xyz");
		Files.write(xyz.toPath(), points.toString().getBytes());
		assertNull(importWithChooser(importer, xyz));
		Shape3D tin = (Shape3D) ((Visualizable) addedScene("Tin").get(0)).getJ3DNode();
		// GeometryInfo turns whatever array type the TIN uses into indexed triangles, so each
		// three indices below form one triangle.
		GeometryInfo triangles = new GeometryInfo((GeometryArray) tin.getGeometry());
		triangles.convertToIndexedTriangles();
		// the triangles cover the 90 m x 90 m square of the points once
		Point3f[] p = triangles.getCoordinates();
		int[] index = triangles.getCoordinateIndices();
		double area = 0;
		// Each triangle adds half the absolute cross product of its two edges from the first
		// vertex; e.g. a right triangle with legs of 10 m adds 50 m².
		for (int i = 0; i < index.length; i += 3)
			area += Math.abs((p[index[i + 1]].x - p[index[i]].x) * (p[index[i + 2]].y - p[index[i]].y)
					- (p[index[i + 2]].x - p[index[i]].x) * (p[index[i + 1]].y - p[index[i]].y)) / 2;
		assertEquals(8100, area, 1);
		// a line of two values is reported and shows nothing
		Files.write(xyz.toPath(), "1 2 3\n4 5\n6 7 8\n9 9 9\n".getBytes());
		// The reported dialog's title is the plain "Exception".
		assertEquals("Exception", importWithChooser(importer, xyz));
		// The bad file added no scene beside the first one.
		assertEquals(1, added().size());
	}

	@Test
	public void geoTiffGridInsideZippedGmlLoads() throws Exception
	{
		// The grid's envelope below, 0 0 to 19 14, matches the 20 × 15 pixels geoTiff writes.
		File tif = geoTiff(folder.newFile("dem.tif"), SCALE, TIE, null);
		String gml = "<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\"><gml:featureMember><gml:RectifiedGridCoverage>"
				+ "<gml:rectifiedGridDomain><gml:RectifiedGrid dimension=\"2\"><gml:limits><gml:GridEnvelope><gml:low>0 0</gml:low>"
				+ "<gml:high>19 14</gml:high></gml:GridEnvelope></gml:limits><gml:axisName>X</gml:axisName><gml:axisName>Y</gml:axisName>"
				+ "<gml:origin><gml:Point><gml:pos>3500000 5400000 0</gml:pos></gml:Point></gml:origin>"
				+ "<gml:offsetVector>2 0 0</gml:offsetVector><gml:offsetVector>0 -2 0</gml:offsetVector></gml:RectifiedGrid>"
				+ "</gml:rectifiedGridDomain><gml:rangeSet><gml:File><gml:fileName>dem.tif</gml:fileName></gml:File></gml:rangeSet>"
				+ "</gml:RectifiedGridCoverage></gml:featureMember></gml:FeatureCollection>";
		// The zip holds the GML and the TIFF side by side, so the coverage's file name dem.tif has
		// to be found inside the archive.
		final File zip = folder.newFile("terrain.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("terrain.gml"));
			out.write(gml.getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("dem.tif"));
			out.write(Files.readAllBytes(tif.toPath()));
		}
		final GmlMultiSceneImporter reader = (GmlMultiSceneImporter) importer(GmlMultiSceneImporter.class);
		// The GML importer is called directly with the zip; runAnsweringDialogs returns null when
		// no message was reported.
		assertNull(Program.runAnsweringDialogs(() -> { reader.executeImport(new File[] { zip }, false, true, true, false); return null; }));
		GmlGrid grid = (GmlGrid) addedScene("RectifiedGrid").get(0);
		// Column 19, row 14 holds 100 + 19 = 119, so the heights were read from the zipped TIFF.
		assertEquals(119, grid.getElevation(19, 14), 0);
	}
}
