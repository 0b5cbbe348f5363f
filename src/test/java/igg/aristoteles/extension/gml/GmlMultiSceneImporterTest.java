/*
 * Tests the GML multi-scene importer on a started application. Each test fetches the importer by
 * class name, imports a file placed in a temporary folder, and finds the resulting scene by its
 * document's file name through the scene helper. The cases are a plain import (shape count, photo
 * theme, one new scene menu), a polygon that cannot be built, a zip opened through the
 * automatic-open path, and an unparsable file whose validation dialog is answered.
 */
package igg.aristoteles.extension.gml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solbelor.Program;
import solbelor.Solbelor;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;

public class GmlMultiSceneImporterTest
{
	/**
	 * This is a relative path, so it resolves against the working directory the tests run in.
	 */
	static final File CITY = new File("src/test/resources/city.gml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static GmlMultiSceneImporter importer(Solbelor app)
	{
		return (GmlMultiSceneImporter) app.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
	}

	/**
	 * @return the scene of the document with the given file name
	 */
	static GmlScene3d scene(Solbelor app, String fileName)
	{
		// This is a linear scan that returns the first GmlScene3d whose document file name
		// matches. It returns null when none does, which the invalid-file test relies on to show
		// that no scene was added.
		Iterator<VisualScene3d> scenes = app.getViewer().getWorld().getScenes();
		while (scenes.hasNext()) {
			VisualScene3d scene = scenes.next();
			if (scene instanceof GmlScene3d && fileName.equals(((GmlScene3d) scene).getGml().getFilename())) return (GmlScene3d) scene;
		}
		return null;
	}

	@Test
	public void importsCityGmlAsScene() throws Exception
	{
		Solbelor app = Program.start();
		File file = this.folder.newFile("import.gml");
		// REPLACE_EXISTING is needed because newFile has already created the empty target, and a
		// plain copy would throw FileAlreadyExistsException.
		Files.copy(CITY.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The menu count is taken before the import so that the last assertion checks that exactly
		// one scene menu was added.
		int menus = app.getViewer().getSceneMenus().size();
		importer(app).executeImport(new File[] { file }, false, true, true, false);
		GmlScene3d scene = scene(app, "import.gml");
		assertNotNull(scene);
		assertEquals(12 + 6, scene.countShapes());
		assertTrue(scene.getAppCatalogue().existsTheme("photo"));
		assertEquals(menus + 1, app.getViewer().getSceneMenus().size());
	}

	@Test
	public void surfaceThatCannotBeBuiltIsLeftOutAndTheImportGoesOn() throws Exception
	{
		Solbelor app = Program.start();
		File file = this.folder.newFile("unbuilt.gml");
		// a polygon with a hole whose exterior ring is one point four times
		String ring = "<gml:LinearRing><gml:posList>%s</gml:posList></gml:LinearRing>";
		// replace swaps every reference to P1 in the building resource for an inline polygon. The
		// test therefore relies on that exact text being present in building.gml.
		Files.writeString(file.toPath(), Files.readString(new File("src/test/resources/building.gml").toPath()).replace("<gml:surfaceMember xlink:href=\"#P1\"/>",
				"<gml:surfaceMember><gml:Polygon><gml:exterior>" + String.format(ring, "3500005 5400005 105 ".repeat(4)) + "</gml:exterior><gml:interior>"
				+ String.format(ring, "3500001 5400001 100 3500002 5400001 100 3500002 5400002 100 3500001 5400001 100") + "</gml:interior></gml:Polygon></gml:surfaceMember>"));
		importer(app).executeImport(new File[] { file }, false, true, true, false);
		// Only the scene's presence is checked: the unbuilt surface must not stop the rest of the
		// import.
		assertNotNull(scene(app, "unbuilt.gml"));
	}

	@Test
	public void opensFileToOpenAutomaticallyWithoutChooser() throws Exception
	{
		Solbelor app = Program.start();
		File zip = this.folder.newFile("automatic.zip");
		// try-with-resources closes the stream, which writes the zip's central directory before
		// the importer reads the file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("automatic.gml"));
			out.write(Files.readAllBytes(CITY.toPath()));
			out.closeEntry();
		}
		// as the command line (Solbelor.addViewer(File)) and file > lastly imported files do
		GmlMultiSceneImporter importer = importer(app);
		// The file must be set before start, so the importer opens it directly.
		importer.setAutomaticOpenFile(zip);
		importer.start();
		assertNotNull(scene(app, "automatic.gml"));
	}

	@Test
	public void reportsInvalidFileAndGoesOn() throws Exception
	{
		final Solbelor app = Program.start();
		// The parent folder name contains a space, so the path passed to the importer has one too.
		final File broken = new File(this.folder.newFolder("with space"), "broken.gml");
		// The feature member and collection are never closed, so parsing the file fails.
		Files.write(broken.toPath(), "<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\"><gml:featureMember>".getBytes("UTF-8"));
		// runAnsweringDialogs returns a text for the dialog it answered, compared below with the
		// expected validation message.
		String dialog = Program.runAnsweringDialogs(() -> {
			importer(app).executeImport(new File[] { broken }, true, true, true, false);
			return null;
		});
		assertEquals("validation of broken.gml", dialog);
		assertEquals(null, scene(app, "broken.gml"));
	}
}
