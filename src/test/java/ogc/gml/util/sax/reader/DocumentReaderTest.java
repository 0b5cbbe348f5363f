/*
 * Reads the one-building CityGML sample, and altered copies of it written to a temporary folder,
 * through the document and zip readers. The cases are plain parsing, a default namespace, a zip
 * entry, learning an unknown feature type into a saved model, transforming into the reference
 * system of the first document read, and a truncated file. assertBuilding checks the parsed
 * element tree, the id registry and link resolution the same way for every variant, so each
 * variant must give the same building.
 */
package ogc.gml.util.sax.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.GmlEnvelope;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;
import ogc.gml.GmlRing;
import ogc.gml.GmlSurface;
import ogc.gml.Location;
import ogc.gml.NodeElement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads GML / CityGML files through the readers' own calls.
 */
public class DocumentReaderTest
{
	/**
	 * The sample has one CityModel with one Building, whose lod2 MultiSurface holds three
	 * surfaceMembers; the third one links to polygon P1, as assertBuilding expects.
	 */
	static final File BUILDING = new File("src/test/resources/building.gml");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void resetUnifier()
	{
		// The unifier is static, so every read shares it; clearing it gives each test a fresh
		// start, and the first document read within that test sets the reference system again.
		Location.unifier = null;
	}

	static Document read(File file, boolean learn, File saveModel) throws Exception
	{
		// Reads with the base GML schema and the appearance configuration; learn and saveModel are
		// passed on to the reader, and a null saveModel passes no model URI at all.
		return DocumentReader.createReader(file, new File("config/schema/BaseGML.xml").toURI(), learn,
				saveModel == null ? null : saveModel.toURI(), new File("config/appearance.xml").toURI(), null).parse(null, null, null);
	}

	static List<Element> find(NodeElement root, String localName)
	{
		List<Element> found = new ArrayList<Element>();
		// Collects into a new list the children of root that have the local name, so the caller
		// may keep or change that list.
		root.getChildrenByLocalName(localName, found);
		return found;
	}

	private static void assertBuilding(Document doc) throws Exception
	{
		NodeElement root = (NodeElement) doc.getRoot();
		assertTrue(root instanceof GmlFeature);
		assertEquals("CityModel", root.getLocalName());
		assertTrue(root.getFirstChild("boundedBy") instanceof GmlProperty);
		assertTrue(((NodeElement) root.getFirstChild("boundedBy")).getFirstChild("Envelope") instanceof GmlEnvelope);
		NodeElement building = (NodeElement) ((NodeElement) root.getFirstChild("cityObjectMember")).getFirstChild("Building");
		assertTrue(building instanceof GmlFeature);
		NodeElement multiSurface = (NodeElement) ((NodeElement) building.getFirstChild("lod2MultiSurface")).getFirstChild("MultiSurface");
		assertNotNull(multiSurface);
		List<Element> members = find(multiSurface, "surfaceMember");
		// Of the three members, the first holds its Polygon inline and the third is checked below
		// as a link to it.
		assertEquals(3, members.size());
		NodeElement polygon = (NodeElement) ((NodeElement) members.get(0)).getFirstChild("Polygon");
		assertTrue(polygon instanceof GmlSurface);
		NodeElement ring = (NodeElement) ((NodeElement) polygon.getFirstChild("exterior")).getFirstChild("LinearRing");
		assertTrue(ring instanceof GmlRing);
		assertEquals(5, ((GmlRing) ring).getGeometry().length);
		// The registry key carries a leading '#', the form in which a local href refers to an id.
		assertSame(polygon, doc.getRegistratedElement("#P1"));
		// Links are resolved only by realizeLinks, so the third member's linked element is asked
		// for after this call.
		doc.realizeLinks();
		assertSame(polygon, ((GmlProperty) members.get(2)).getLinked());
	}

	@Test
	public void readsCityGml() throws Exception
	{
		Document doc = read(BUILDING, false, null);
		assertBuilding(doc);
		assertEquals("UTF-8", doc.getEncoding());
		assertNotNull(doc.getNamespaceByURI("http://www.opengis.net/citygml/appearance/1.0"));
	}

	@Test
	public void readsDefaultNamespace() throws Exception
	{
		// Removing the gml prefix and declaring its namespace as the default must give the same
		// tree from unprefixed element names.
		String text = new String(Files.readAllBytes(BUILDING.toPath()), "UTF-8").replace("gml:", "").replace("xmlns:gml=", "xmlns=");
		File file = this.folder.newFile("default.gml");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		assertBuilding(read(file, false, null));
	}

	@Test
	public void readsZipEntries() throws Exception
	{
		File zip = this.folder.newFile("building.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("building.gml"));
			out.write(Files.readAllBytes(BUILDING.toPath()));
			out.closeEntry();
		}
		// The zip reader gives one reader per entry; the single entry here must parse to the same
		// building.
		Reader[] readers = ZipArchiveReader.createReader(zip, new File("config/appearance.xml").toURI());
		assertEquals(1, readers.length);
		assertBuilding(readers[0].parse(null, null, null));
	}

	@Test
	public void learnsAndSavesModel() throws Exception
	{
		File model = new File(this.folder.getRoot(), "learned.xml");
		File file = this.folder.newFile("storeys.gml");
		// Adds an unknown bldg:Shed feature with id S1 before the appearance member; with learning
		// on, the reader must still make it a feature and write its type into the model file.
		Files.write(file.toPath(), new String(Files.readAllBytes(BUILDING.toPath()), "UTF-8")
				.replace("<app:appearanceMember>", "<core:cityObjectMember><bldg:Shed gml:id=\"S1\"/></core:cityObjectMember><app:appearanceMember>")
				.getBytes("UTF-8"));
		// The model file does not exist before this read, so its content can only come from the
		// learning run.
		assertTrue(read(file, true, model).getRegistratedElement("#S1") instanceof GmlFeature);
		assertTrue(new String(Files.readAllBytes(model.toPath()), "UTF-8").contains("Shed"));
	}

	@Test
	public void transformsIntoFirstReferenceSystem() throws Exception
	{
		// This first read fixes the reference system into which the document read next is
		// transformed.
		read(BUILDING, false, null);
		// Rewrites the sample into another reference system and changes its first coordinate
		// values to match the same place there.
		String utm = new String(Files.readAllBytes(BUILDING.toPath()), "UTF-8").replace("EPSG::31467", "EPSG::25832")
				.replace("3500000 5400000 100 3500010", "500000 5400000 100 500010");
		File file = this.folder.newFile("utm.gml");
		Files.write(file.toPath(), utm.getBytes("UTF-8"));
		Document doc = read(file, false, null);
		NodeElement polygon = (NodeElement) doc.getRegistratedElement("#P1");
		GmlRing ring = (GmlRing) ((NodeElement) polygon.getFirstChild("exterior")).getFirstChild("LinearRing");
		ring.getGeometry();
		double[] first = ring.getDecompiledLocations().getData();
		// UTM zone 32 easting 500000 lies on 9 degrees east, Gauss-Krueger zone 3's central meridian
		assertEquals(3500000, first[0], 200);
		// The height passes through the transformation unchanged.
		assertEquals(100, first[2], 1e-9);
	}

	@Test(expected = org.xml.sax.SAXException.class)
	public void reportsInvalidFile() throws Exception
	{
		File broken = this.folder.newFile("broken.gml");
		// The document stops inside an open featureMember, so parsing ends in the SAXException the
		// test expects.
		Files.write(broken.toPath(), "<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\"><gml:featureMember>".getBytes("UTF-8"));
		read(broken, false, null);
	}
}
