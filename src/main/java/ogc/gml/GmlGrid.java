package ogc.gml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import ogc.gml.grid.GeoTIFFFile;
import ogc.gml.grid.GmlVirtualGridSection;
import ogc.gml.grid.NoSupportedDEMFileFormatException;
import ogc.gml.grid.TerrainMapping;

import org.xml.sax.Attributes;

/**
 *
 * <code>&lt;Grid&gt;</code> is one possible sub-class of
 * <code>&lt;_Grid&amp;gt</code>
 *
 * But at the moment only instances of this sub-class are supported.
 *
 * This element defines the coverage geometry, and shall be used only in
 * situations where the topology of the coverage is probably not significant
 * (see above).This is one of the most commonly used grid geometries. For this
 * reason this class SpecificCRS specify further requirements that require that
 * the basis vectors be "true 1 metre" lengths, or that the CRS include a
 * relative axis the along each of the grid curve, for gridCurve.
 *
 *
 */
public class GmlGrid extends GmlGeometry implements Visualizable {
	private static final long serialVersionUID = -4867861453059759947L;
	private static final Logger log = Logger.getLogger(GmlGrid.class.getPackage()
			.getName());
	/**
	 * Indexed [index1 - lowEnvelope1][index2 - lowEnvelope2]. Each axis holds high - low + 1
	 * values.
	 */
	private float[][] elevationArray;
	private Vector3f normal;
	private float heightScale = 1;
	private TransformGroup scaleTransformNode = null;

	/**
	 * NOTE: world coordinates are centered at visualizable-document-origin!!
	 * <code>&lt;gml:origin&gt;</code> <br>
	 * This is the base point of the coordinate space box for the coverage.
	 * (Compare with the Envelope element described below.). NOTE: always
	 * specify the origin to be the lower corner point, even if the axes are not
	 * oriented in the increasing direction; e.g., for the latitude axis for a
	 * geographic CRS. For such an axis, a negative value for offsetVector gives
	 * increasing latitude.
	 * 
	 */
	private Point3d origin = null;
	/**
	 * <code>&lt;gml:offsetVector&gt;</code> <br>
	 * The basis vectors for each of the two grid axes. Each shall be a unit
	 * length (length=1 in the CRS coordinate space). For a non-rectified grid,
	 * these vectors are relative to the CRS axes. For a rectified grid, these
	 * vectors are relative to the grid axes. offsetVector1 is the grid basis
	 * vector the xlayer offsetVector1[2] is the height.
	 */
	private Vector3f offsetVector1 = null;
	/**
	 * <code>&lt;gml:offsetVector&gt;</code> <br>
	 * offsetVector2 is the grid basis vector for the ylayer.
	 */
	private Vector3f offsetVector2 = null;

	private int lowEnvelope1 = 0;
	private int lowEnvelope2 = 0;

	private int highEnvelope1 = 0;
	private int highEnvelope2 = 0;

	private ArrayList<String> axisName = null;

	/**
	 * Sections are cut only when createBranchGroup first finds none. Changing this value
	 * afterwards does not re-tile the cached sections.
	 */
	private int maxSectionSize = 150;
	private GmlVirtualGridSection[][] sections = null;
	private Node gridRoot = null;
	private Node gridBranchGroup = null;

	private boolean isInitialized = false;

	private boolean standardDiagonal = false;

	private TerrainMapping terrainMapping = null;

	public GmlGrid(Namespace namespace, String localName, Attributes attributes,
			Document doc) throws URISyntaxException {
		super(namespace, localName, attributes, doc);
	}

	public GmlGrid(Namespace namespace, String localName, Document doc)
			throws URISyntaxException {
		super(namespace, localName, doc);
	}

	public GmlGrid(Namespace namespace, String localName)
			throws URISyntaxException {
		super(namespace, localName);
	}

	public GmlGrid(String uri, String localName, Attributes attributes,
			Document doc) throws URISyntaxException {
		super(uri, localName, attributes, doc);
	}

	public GmlGrid(String prefix, String uri, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(prefix, uri, localName, attributes, doc);
	}

	public GmlGrid(String prefix, String uri, String localName) {
		super(prefix, uri, localName);
	}

	public GmlGrid(String localName) {
		super(localName);
	}

	public GmlGrid() {
		super();
	}

	/**
	 * Reads domain and range data, then derives the up-pointing normal, the default document
	 * origin and the diagonal flag. Returns false, leaving the grid uninitialised, if any required
	 * element is missing.
	 */
	public boolean init() {
		if (!collectData()) {
			log.warning("collecting data failed");
			return false;
		}
		// This normal becomes the third matrix column in visualize, so heights are scaled and
		// placed along it.
		normal = new Vector3f();
		normal.cross(offsetVector1, offsetVector2);
		normal.normalize();
		Vector3f canonicalNormal = new Vector3f(0, 0, 1);
		// wrong direction? --> correct it
		if (normal.dot(canonicalNormal) < 0) {
			// Flipping makes the normal point up (positive z) whatever the handedness of the two
			// offset vectors.
			normal.scale(-1);
		}
		// The first grid to initialise fixes the document origin. Later grids keep it and are
		// shifted relative to it.
		if (getDocument().getOrigin() == null) {
			getDocument().setOrigin(new Point3d(getOrigin()));
		}
		// set class member
		float alpha = offsetVector1.dot(offsetVector2);
		// The flag is true when the offset vectors meet at a right or obtuse angle (dot product <=
		// 0).
		standardDiagonal = (alpha <= 0) ? true : false;
		isInitialized = true;
		return true;
	}

	/**
	 * 
	 * @param scene
	 * @return the root transform node of the grid or <code>null</code>
	 * @throws Exception
	 */
	@Override
	public Node visualize(GmlScene3d scene) throws Exception {
		// Builds WorldToViewer -> GridToWorld -> Scale -> (grid shapes, terrain mapping). A grid
		// point (i, j, h) ends up at origin + i*offsetVector1 + j*offsetVector2 +
		// h*heightScale*normal - document origin.
		if (!isInitialized) {
			if (!init()) {
				return null;
			}
		}
		// aufruf der erzeugungs-methode
		gridBranchGroup = createBranchGroup(scene);
		/* create structure */
		// prepare the java 3d transform matrices
		Transform3D scale = new Transform3D();
		Transform3D gridToWorld = new Transform3D();
		Transform3D worldToViewer = new Transform3D();
		// set scale
		scale.setScale(new Vector3d(1, 1, heightScale));
		// set rotation matrix to affine grid2world transform
		Matrix3f m = new Matrix3f();
		// The columns map grid axis 1, grid axis 2 and height into world space. With offsetVector1
		// = (2,0,0) and offsetVector2 = (0,3,0), index (4,5) lands 8 along x and 15 along y from
		// the origin.
		m.setColumn(0, offsetVector1);
		m.setColumn(1, offsetVector2);
		m.setColumn(2, normal);
		gridToWorld.set(m);
		// set grid origin translation
		gridToWorld.setTranslation(new Vector3d(origin));
		// set viewer offset translation
		Vector3d trans = new Vector3d(getDocument().getOrigin());
		// The document origin is negated, so a grid whose origin equals the document origin is
		// placed at (0,0,0).
		trans.scale(-1);
		worldToViewer.setTranslation(trans);
		// creat Structure
		// packing the grid in a transform node
		// and an gml shape node
		TransformGroup tg_Scale = new TransformGroup(scale);
		TransformGroup tg_GridToWorld = new TransformGroup(gridToWorld);
		TransformGroup tg_WorldToViewer = new TransformGroup(worldToViewer);
		tg_Scale.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
		tg_Scale.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_WRITE);
		tg_Scale.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
		tg_Scale.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
		// setHeightScale needs transform read/write to change the scale after the tree is live.
		// Children-extend lets children be added to this node later.
		tg_Scale.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg_Scale.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg_Scale.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

		// These two nodes only expose bounds; their transforms are not changed after creation.
		tg_GridToWorld.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
		tg_GridToWorld.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_WRITE);
		tg_GridToWorld.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
		tg_GridToWorld.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);

		tg_WorldToViewer.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
		tg_WorldToViewer.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_WRITE);
		tg_WorldToViewer.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
		tg_WorldToViewer.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);

		tg_WorldToViewer.addChild(tg_GridToWorld);
		tg_GridToWorld.addChild(tg_Scale);
		tg_Scale.addChild(gridBranchGroup);
		// add terrain mapping
		terrainMapping = new TerrainMapping(this);
		tg_Scale.addChild(terrainMapping.getGeometryGroup());
		// set fields; the scale node is kept to modify it later
		scaleTransformNode = tg_Scale;
		gridRoot = tg_WorldToViewer;
		return tg_WorldToViewer;
	}

	private BranchGroup createBranchGroup(GmlScene3d scene) {
		if (!isInitialized) {
			if (!init()) {
				return null;
			}
		}
		// scaling is handled in visualize
		if ((sections == null) || (sections.length == 0)) {
			// This counts cells between points, not points: low 0 and high 300 give 300.
			int size1 = highEnvelope1 - lowEnvelope1;
			int size2 = highEnvelope2 - lowEnvelope2;
			// This is ceiling division. 300 cells with maxSectionSize 150 give (299/150)+1 = 2
			// tiles. A size of zero still yields one tile, because -1/150 truncates to 0.
			int dim1 = ((size1 - 1) / (maxSectionSize)) + 1;
			int dim2 = ((size2 - 1) / (maxSectionSize)) + 1;
			log.fine("Tiling in " + dim1 + " * " + dim2 + " GridSections.");
			sections = new GmlVirtualGridSection[dim1][dim2];
			for (int i = 0; i < dim1; i++) {
				for (int j = 0; j < dim2; j++) {
					// Neighbouring tiles share their boundary index, e.g. [0,150] and [150,300],
					// so adjacent meshes meet at common points.
					int low1 = lowEnvelope1 + i * maxSectionSize;
					int high1 = lowEnvelope1 + (i + 1) * maxSectionSize;
					int low2 = lowEnvelope2 + j * maxSectionSize;
					int high2 = lowEnvelope2 + (j + 1) * maxSectionSize;

					if (low1 < lowEnvelope1)
						low1 = lowEnvelope1;
					if (low2 < lowEnvelope2)
						low2 = lowEnvelope2;
					// Clamping cuts the last tile at the envelope. With low 0 and high 320 there
					// are 319/150+1 = 3 tiles, and the third becomes [300,320].
					if (high1 > highEnvelope1)
						high1 = highEnvelope1;
					if (high2 > highEnvelope2)
						high2 = highEnvelope2;

					// This keeps every tile bound within [low, high] for any tile index.
					if (high1 < lowEnvelope1)
						high1 = lowEnvelope1;
					if (high2 < lowEnvelope2)
						high2 = lowEnvelope2;
					if (low1 > highEnvelope1)
						low1 = highEnvelope1;
					if (low2 > highEnvelope2)
						low2 = highEnvelope2;

					sections[i][j] = new GmlVirtualGridSection(this, low1, high1,
							low2, high2);
				}
			}
		}

		BranchGroup gridGroup = new BranchGroup();
		gridGroup.setUserData(this);
		for (GmlVirtualGridSection[] sectionRow : sections) {
			for (GmlVirtualGridSection section : sectionRow) {

				GmlShape3d gs3d = new GmlShape3d();

				gs3d.addGeometry(section.generateGeometry());
				gridGroup.addChild(gs3d);
				// set class member
				gs3d.setScene(scene);
				gs3d.setVisualizable(this);
			}
		}
		return gridGroup;
	}

	/**
	 * Writes one text line per first index, with the second-index heights across it. A null
	 * filename uses a fixed default path. An IOException is printed, not thrown.
	 */
	void printHeightValues(String filename) {
		FileWriter fw;
		try {
			if (filename == null) {
				fw = new FileWriter("C:\\Temp\\grid.txt");
			} else {
				fw = new FileWriter(filename);
			}
			for (float[] line : elevationArray) {
				for (float height : line) {
					fw.write(height + " ");
				}
				fw.write("\n");
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads limits, axis names, origin and the two offset vectors from this grid's children.
	 * Returns false at the first missing required element; missing axis names only log a warning.
	 */
	private boolean collectDomainData() {
		LinkedList<Element> children = new LinkedList<Element>();
		this.getChildrenByLocalName("limits", children);
		if (children.isEmpty()) {
			log.warning("<gml:limits> not found.");
			return false;
		}
		NodeElement element = (NodeElement) children.getFirst();
		children.clear();
		element.getChildrenByLocalName("GridEnvelope", children);
		if (children.isEmpty()) {
			log.warning ("<gml:GridEnvelope> not found.");
			return false;
		}
		element = (NodeElement) children.getFirst();
		children.clear();
		element.getChildrenByLocalName("low", children);
		if (children.isEmpty()) {
			log.warning ("<gml:low> not found.");
			return false;
		}
		NodeElement child = (NodeElement) children.getFirst();
		children.clear();
		String content = null;
		if (child instanceof Data) {
			if (((Data) child).isDataLeaf()) {
				content = ((Data) child).getValue();
			}
		}
		// At least two integers are expected; further tokens are ignored.
		StringTokenizer st = new StringTokenizer(content);
		// x1
		if (st.hasMoreTokens()) {
			lowEnvelope1 = Integer.parseInt(st.nextToken());
		} else {
			log.warning("not enough values in <gml:low>.");
			return false;
		}
		// x2
		if (st.hasMoreTokens()) {
			lowEnvelope2 = Integer.parseInt(st.nextToken());
		} else {
			log.warning("not enough values in <gml:low>.");
			return false;
		}
		element.getChildrenByLocalName("high", children);
		if (children.isEmpty()) {
			log.warning("<gml:high> not found.");
			return false;
		}
		child = (NodeElement) children.getFirst();
		children.clear();
		content = null;
		if (child instanceof Data) {
			if (((Data) child).isDataLeaf()) {
				content = ((Data) child).getValue();
			}
		}
		st = new StringTokenizer(content);
		// x1
		if (st.hasMoreTokens()) {
			highEnvelope1 = Integer.parseInt(st.nextToken());
		} else {
			log.warning("not enough values in <gml:high>.");
			return false;
		}
		// x2
		if (st.hasMoreTokens()) {
			highEnvelope2 = Integer.parseInt(st.nextToken());
		} else {
			log.warning("not enough values in <gml:high>.");
			return false;
		}

		// Equal low and high are accepted, giving a single point along that axis.
		if (lowEnvelope1 > highEnvelope1 || lowEnvelope2 > highEnvelope2) {
			log.warning ("<gml:low>values must be smaller than <gml:high>values.");
			return false;
		}
		axisName = new ArrayList<String>();
		this.getChildrenByLocalName("axisName", children);
		if (children.isEmpty()) {
			log.warning("<gml:axisName> not found..");
		}
		// Fewer than two axis names only log a warning, and parsing continues.
		if (children.size() <2) {
			log.warning ("one more <gml:axisName> expected..");
		}
		for (int i= 0; i < children.size(); i++) {
			child = (NodeElement) children.get(i);
			content = null;
			if (child instanceof Data) {
				if (((Data) child).isDataLeaf()) {
					content = ((Data) child).getValue();
				}
			}
			axisName.add(content);
		}
		children.clear();
		getChildrenByLocalName("origin", children);
		if (children.isEmpty()) {
			log.warning ("<gml:origin> not found.");
			return false;
		}
		element = (NodeElement) children.getFirst();
		children.clear();
		element.getChildrenByLocalName("Point", children);
		if (children.isEmpty()) {
			log.warning (" <gml:Point> not found. Origin not specified.");
			return false;
		}
		element = (NodeElement) children.getFirst();
		children.clear();
		// Only the first child of the Point is read, and only if it is a Location; otherwise
		// origin keeps its previous value.
		Iterator<Element> it = element.getChildren();
		Element location = null;
		if (it != null && it.hasNext()) {
			// Point<Location>
			location = it.next();
			// Point 3d
			if (location instanceof Location) {
				if (location != null) {
					origin = ((Location) location).getPoints3d()[0];
				}
			}
		} else {
			log.warning ("<gml:pos> not found. Origin not specified.");
			return false;
		}
		// The list was cleared above, so it now holds only offsetVector elements.
		getChildrenByLocalName("offsetVector", children);
		if (children.isEmpty()) {
			log.warning("<gml:offsetVector> not found.");
			return false;
		}
		
		
		///////////////////////////////// offset1 //////////////////////////////////////////////////////////
		child = (NodeElement) children.getFirst();
		content = null;
		if (child instanceof Data) {
			if (((Data) child).isDataLeaf()) {
				content = ((Data) child).getValue();
			}
		}
		// Each offset vector takes its first three tokens as x, y and z; further tokens are
		// ignored.
		st = new StringTokenizer(content);
		// offset1
		float x = 0;
		float y = 0;
		float z = 0;
		// x
		x = Float.parseFloat(st.nextToken());
		// y
		y = Float.parseFloat(st.nextToken());
		// z
		z = Float.parseFloat(st.nextToken());
		offsetVector1 = new Vector3f(x,y,z);
		
		
		///////////////////////////// offset 2 /////////////////////////////////////////////////////////////
		if (children.size() <2) {
			log.warning("one more <gml:offsetVector> expected." );
			return false;
		}
		child = (NodeElement) children.get(1);
		content = null;
		if (child instanceof Data) {
			if (((Data) child).isDataLeaf()) {
				content = ((Data) child).getValue();
			}
		}
		st = new StringTokenizer(content);
		// offset2
		x = 0;
		y = 0;
		z = 0;
		// x
		x = Float.parseFloat(st.nextToken());
		// y
		y = Float.parseFloat(st.nextToken());
		// z
		z = Float.parseFloat(st.nextToken());
		offsetVector2 = new Vector3f(x,y,z);
		children.clear();
		return true;
	}

	/**
	 * The rangeSet is looked up two levels above this grid. A DataBlock takes precedence over a
	 * File when both exist.
	 */
	private boolean collectRangeSetData() {
		LinkedList<Element> children = new LinkedList<Element>();
		NodeElement grandParent = (NodeElement) this.getParentElement();
		grandParent = (NodeElement) grandParent.getParentElement();
		grandParent.getChildrenByLocalName("rangeSet", children);
		if (children.isEmpty()) {
			log.warning("<gml:rangeSet> not found.");
			return false;
		}
		NodeElement element = (NodeElement) children.getFirst();
		children.clear();
		element.getChildrenByLocalName("DataBlock", children);
		if (children.isEmpty()) {
			element.getChildrenByLocalName("File", children); 
			if (children.isEmpty()) {
				log.warning ("neither <gml:DataBlock> nor <gml:File> found." +
						"(Please note: It is currently not " +
						"supported to specify the required <gml:rangeSet> by a <gml:ValueArray> or " +
				"<gml:_ScalarValueList>. )");
				return false;
			} else {
				element = (NodeElement) children.getFirst();
				if (!collectRangeSetDataFromFile(element)) {
					return false;
				}
			}
		} else {
			element = (NodeElement) children.getFirst();
			collectRangeSetDataFromTupleList(element);
		}
		children.clear();
		return true;
	}
	
	/**
	 * A GeoTIFF replaces the limits, origin and offset vectors taken from the GML with the file's
	 * own. The envelope becomes 0..size-1.
	 */
	private boolean collectRangeSetDataFromFile (NodeElement gmlFile) {
		int size1, size2;
		float[] buffer;
		GeoTIFFFile geoTiffFile;
		try {
			geoTiffFile = new GeoTIFFFile(gmlFile);
		} 
		catch (FileNotFoundException e) {
			log.warning ("GeoTIFF file not found.");
			e.printStackTrace();
			return false;
		}
		catch (NoSupportedDEMFileFormatException e) {
			log.warning ("File is not a GeoTIFF file.");
			e.printStackTrace();
			return false;
		}
		catch (URISyntaxException e) {
			log.warning ("Invalid URI.");
			e.printStackTrace();
			return false;
		} 
		catch (IOException e) {
			log.warning ("IOException while reading GeoTIFF.");
			e.printStackTrace();
			return false;
		} 
		size1 = geoTiffFile.getDim1();
		size2 = geoTiffFile.getDim2();
		lowEnvelope1 = 0;
		lowEnvelope2 = 0;
		highEnvelope1 = size1-1;
		highEnvelope2 = size2-1;
		
		// The buffer is read with the first index varying fastest: for size1 = 3, buffer[4] goes
		// to [1][1].
		buffer = geoTiffFile.getElevations(0, 0, size1, size2);
		elevationArray = new float[size1][size2];
		int index =0;
		for (int j=0; j<size2; j++) {
			for (int i=0; i<size1; i++) {
				elevationArray[i][j] = buffer[index++];
			}
		}
		origin = new Point3d(geoTiffFile.getOrigin());
		offsetVector1 = new Vector3f(geoTiffFile.getOffsetVector1());
		offsetVector2 = new Vector3f(geoTiffFile.getOffsetVector2());
		// A zero scale factor from the file is replaced by 0.1.
		if (geoTiffFile.getScaleFactor() != 0) {
			heightScale = (float) geoTiffFile.getScaleFactor();
		} else {
			heightScale = 0.1f;
		}
		return true;
	}
	
	/**
	 * Returns false only when no tupleList exists.
	 */
	private boolean collectRangeSetDataFromTupleList (NodeElement gmlDataBlock) {
		LinkedList<Element> children = new LinkedList<Element>();
		// find the tupleList
		gmlDataBlock.getChildrenByLocalName("tupleList", children);
		if (children.isEmpty()) {
			log.warning ("<gml:tupleList> not found. It is currently not possible (to use " +
					"gml:doubleOrNullTupleList to specify <gml:DataBlock>. )");
			return false;
		} 
		NodeElement element = (NodeElement) children.getFirst();
		String content = null;
		if (element instanceof Data) {
			if (((Data) element).isDataLeaf()) {
				content = ((Data) element).getValue();
			}
		}
		LinkedList<Float> elevations= new LinkedList<Float>();
		StringTokenizer st = new StringTokenizer(content);
		while (st.hasMoreTokens()) {
			elevations.add(new Float (st.nextToken()));
		}
		// Point counts include both ends: low 0 and high 2 give 3.
		int size1 = highEnvelope1 - lowEnvelope1 + 1;
		int size2 = highEnvelope2 - lowEnvelope2 + 1;
		// Too few values only log a warning; surplus values are never read.
		if (elevations.size() < (size1*size2)) { // error in the data?
			log.warning ("Not enough height values in <gml:tupleList>. " +
					"Check the grid's size in <gml:limits>. Expected: " + 
					(size1*size2) + "  found: " + elevations.size() +
					"Missing values are filled up with 0 !");
		}
		elevationArray = new float[size1][size2];
		Iterator<Float> iter = elevations.iterator();
		// This uses the same order as the GeoTIFF path: value k goes to [k % size1][k / size1].
		for (int j=0; j<size2; ++j) {
			for (int i=0; i<size1; ++i) {
				// if values missing: take 0 instead of null
				if (iter.hasNext()) {
					elevationArray[i][j] = iter.next();
				} else {
					elevationArray[i][j] = 0;
				}
			}
		}
		return true;
	}
	/**
	 * Domain data must be read first, because the tuple list size is taken from the limits.
	 */
	private boolean collectData() {
		if (collectDomainData()) {
			if (collectRangeSetData()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the java3d-node of this geometry
	 */
	@Override
	public Node getJ3DNode() throws Exception {
		return gridRoot;
	}

	@Override
	public boolean isVisible() {
		// True once visualize has built a tree.
		if (gridRoot != null) {
			return true;
		}
		return false;
	}

	/**
	 * The axis-aligned bounding cube is returned: an array with six floats
	 * (minx,miny,minz,maxx,maxy,maxz). The bounding cube is aligned with the
	 * document's coordinate system (open gl standard coordinates)
	 * 
	 * 
	 * @return bounding cube
	 */
	public float[] getBoundingCube() {
		// Works in world coordinates, with the document origin not subtracted. Only the low corner
		// at minimum height and the high corner at maximum height are combined. The normal here is
		// recomputed without the upward flip done in init().
		float[] cube = new float[6];
		Vector3f vec1 = new Vector3f();
		Vector3f vec2 = new Vector3f();
		float minus_x, minus_y, minus_z, max_x, max_y, max_z;
		Vector3f normal = new Vector3f();
		normal.cross(offsetVector1, offsetVector2);
		normal.normalize();
		float min = 0;
		float max = 0;
		// ground plane
		min = 0;
		max = 0;
		if (elevationArray != null) {
			// elevationArray[0] must hold at least one value when the array exists.
			min = elevationArray[0][0];
			max = min;
			// test all heights to find minimum and maximum
			for (float[] row : elevationArray) {
				for (float height : row) {
					if (height > max)
						max = height;
					if (height < min)
						min = height;
				}
			}
			// query the scale
			min *= heightScale;
			max *= heightScale;
		}
		Point3f cornerA = new Point3f();
		Point3f cornerB = new Point3f();
		cornerA.scale(min, normal);
		cornerB.scale(max, normal);
		vec1.scale(lowEnvelope1, offsetVector1);
		vec2.scale(lowEnvelope2, offsetVector2);
		cornerA.add(vec1);
		cornerA.add(vec2);
		vec1.scale(highEnvelope1, offsetVector1);
		vec2.scale(highEnvelope2, offsetVector2);
		cornerB.add(vec1);
		cornerB.add(vec2);
		cornerA.add(new Point3f(origin));
		cornerB.add(new Point3f(origin));
		if (cornerA.x > cornerB.x) {
			minus_x = cornerB.x;
			max_x = cornerA.x;
		} else {
			minus_x = cornerA.x;
			max_x = cornerB.x;
		}
		if (cornerA.y > cornerB.y) {
			minus_y = cornerB.y;
			max_y = cornerA.y;
		} else {
			minus_y = cornerA.y;
			max_y = cornerB.y;
		}
		if (cornerA.z > cornerB.z) {
			minus_z = cornerB.z;
			max_z = cornerA.z;
		} else {
			minus_z = cornerA.z;
			max_z = cornerB.z;
		}
		cube[0] = minus_x;
		cube[1] = minus_y;
		cube[2] = minus_z;
		cube[3] = max_x;
		cube[4] = max_y;
		cube[5] = max_z;
		return cube;
	}
	
	/**
	 * Returns an axis-aligned box around all eight corners in viewer coordinates, as {minx, miny,
	 * minz, maxx, maxy, maxz}.
	 */
	public float[] getAABBox() {
		Point3f[] corners = getBoundingCubeCorners();
		if (corners == null)
			return null;
		float[] bbox = new float[6];
		bbox[0] = corners[0].x;
		bbox[1] = corners[0].y;
		bbox[2] = corners[0].z;
		bbox[3] = corners[0].x;
		bbox[4] = corners[0].y;
		bbox[5] = corners[0].z;
		for (Point3f corner : corners) {
			if (corner.x < bbox[0]) {
				bbox[0] = corner.x;
			}
			if (corner.y < bbox[1]) {
				bbox[1] = corner.y;
			}
			if (corner.z < bbox[2]) {
				bbox[2] = corner.z;
			}
			if (corner.x > bbox[3]) {
				bbox[3] = corner.x;
			}
			if (corner.y > bbox[4]) {
				bbox[4] = corner.y;
			}
			if (corner.z > bbox[5]) {
				bbox[5] = corner.z;
			}
		}
		return bbox;
	}
	
	/**
	 * Corners are in viewer coordinates (document origin subtracted) and use the normal set by
	 * init(), so init() must have run. Even indices lie at minimum height, odd ones at maximum.
	 * Pairs 0-1, 2-3, 4-5 and 6-7 stand over (low1,low2), (high1,low2), (low1,high2) and
	 * (high1,high2).
	 */
	public Point3f[] getBoundingCubeCorners () {
		Point3f[] boundingCubeCorners = new Point3f[8];
		float min = 0;
		float max = 0;
		// test all heights to find minimum and maximum
		if (elevationArray != null) {
			min = Float.POSITIVE_INFINITY;
			max = Float.NEGATIVE_INFINITY;
			for (float[] row : elevationArray) {
				for (float height : row) {
					if (height > max)
						max = height;
					if (height < min)
						min = height;
				}
			}
			// query the scale
			min *= heightScale;
			max *= heightScale;
		}
		Vector3f normal_max = new Vector3f (this.normal);
		Vector3f normal_min = new Vector3f (this.normal);
		normal_min.scale (min);
		normal_max.scale (max);
		Vector3f low1= new Vector3f();
		Vector3f low2= new Vector3f();
		Vector3f high1= new Vector3f();
		Vector3f high2= new Vector3f();
		low1.scale(lowEnvelope1, offsetVector1);
		low2.scale(lowEnvelope2, offsetVector2);
		high1.scale(highEnvelope1, offsetVector1);
		high2.scale(highEnvelope2, offsetVector2);
		Point3d originViewer = new Point3d (this.origin);
		originViewer.sub(getDocument().getOrigin());
		
		Point3f cornerA = new Point3f (originViewer);
		Point3f cornerB = new Point3f (originViewer);
		Point3f cornerC = new Point3f (originViewer);
		Point3f cornerD = new Point3f (originViewer);
		cornerA.add(low1);
		cornerA.add(low2);
		cornerB.add(high1);
		cornerB.add(low2);
		cornerC.add(low1);
		cornerC.add(high2);
		cornerD.add(high1);
		cornerD.add(high2);
		
		boundingCubeCorners[0] = new Point3f (cornerA);
		boundingCubeCorners[0].add(normal_min);
		
		boundingCubeCorners[1] = new Point3f (cornerA);
		boundingCubeCorners[1].add(normal_max);
		
		boundingCubeCorners[2] = new Point3f (cornerB);
		boundingCubeCorners[2].add(normal_min);
		boundingCubeCorners[3] = new Point3f (cornerB);
		boundingCubeCorners[3].add(normal_max);
		boundingCubeCorners[4] = new Point3f (cornerC);
		boundingCubeCorners[4].add(normal_min);
		boundingCubeCorners[5] = new Point3f (cornerC);
		boundingCubeCorners[5].add(normal_max);
		boundingCubeCorners[6] = new Point3f (cornerD);
		boundingCubeCorners[6].add(normal_min);
		boundingCubeCorners[7] = new Point3f (cornerD);
		boundingCubeCorners[7].add(normal_max);
		return boundingCubeCorners;
	}
	
	/**
	 * On base of the seen grid
	 * @return a configured TexCoordGeneration object
	 */
	public TexCoordGeneration getTexCoordGeneration () {
		// OBJECT_LINEAR planes act on the shapes' own coordinates below the grid-to-world
		// transform. s = (x - low1)/(high1 - low1), so with low1 10 and high1 110, x = 60 gives s
		// = 0.5.
		TexCoordGeneration tcg = new TexCoordGeneration (TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2);
		// use envelope low
		Vector3f off1 = new Vector3f (1.0f, 0, 0);
		Vector3f off2 = new Vector3f (0, 1.0f,0);
		
		if (lowEnvelope1 != 0) {
			off1.scale(lowEnvelope1);
		}
		if (lowEnvelope2 != 0) {
			off2.scale(lowEnvelope2);
		}
			
		Vector4f planeS = new Vector4f (1.0f,0,0,-lowEnvelope1);
		Vector4f planeT = new Vector4f (0,1.0f,0,-lowEnvelope2);
		Vector4f planeR = new Vector4f (0,0,1.0f,0);
		Vector4f planeQ = new Vector4f (0,0,0,1.0f);
		// scale appropriate
		float scale1 = (highEnvelope1 - lowEnvelope1);
		float scale2 = (highEnvelope2 - lowEnvelope2);
		planeS.scale(1.0f / scale1);
		planeT.scale(1.0f / scale2);
		// t is negated: it runs from 0 to -1 as the second index goes from low2 to high2, which
		// flips the texture vertically.
		planeT.scale(-1.0f);
		tcg.setPlaneS(planeS);
		tcg.setPlaneT(planeT);
		tcg.setPlaneR(planeR);
		tcg.setPlaneQ(planeQ);
		return tcg;
		
	}
	
	/**
	 * Prints to standard output and needs axisName to have been read. The second "grid-origin"
	 * line is origin + low1*offsetVector1 + low2*offsetVector2, the world position of the first
	 * stored point.
	 */
	public void printGridInfo () {
		System.out.println("################### GmlGrid ###############################");
		System.out.println("grid-origin WORLD-COORDINATES: " +this.origin);
		Point3d viewer_origin = new Point3d (this.origin);
		System.out.println("viewer/java3d-origin WORLD-COORDINATES: " +getDocument().getOrigin());
		viewer_origin.sub(getDocument().getOrigin());
		System.out.println("grid-origin SOLBELOR-COORDINATES: " + viewer_origin );
		Point3f local_origin = new Point3f (this.origin);
		Vector3f off1 = new Vector3f (this.offsetVector1);
		Vector3f off2 = new Vector3f (this.offsetVector2);
		off1.scale(lowEnvelope1);
		off2.scale(lowEnvelope2);
		local_origin.add(off1);
		local_origin.add (off2);
		System.out.println("grid-origin WORLD-COORDINATES: " +local_origin);
		System.out.println("offsetVector1: " + offsetVector1);
		System.out.println("offsetVector2: " + offsetVector2);
		System.out.println("lowEnvelope1: " + lowEnvelope1);
		System.out.println("lowEnvelope2: " + lowEnvelope2);
		System.out.println("highEnvelope1: " + highEnvelope1);
		System.out.println("highEnvelope2: " + highEnvelope2);
		System.out.println("heightScale: " + heightScale);
		System.out.print("axisName: ");
		for (String name : axisName) {
			System.out.print (name + " ");
		}
		System.out.println ();
		System.out.println("BoundingCube-Corners:");
		for (Point3f p : this.getBoundingCubeCorners() ) {
			System.out.println (p.toString());
		}
		System.out.println("#############################################################");
	}

	public ArrayList<String> getAxisNames() {
		return axisName;
	}

	/**
	 * get this grid's height scale factor
	 * 
	 * @return height scale factor
	 */
	public float getHeightScale() {
		return heightScale;
	}

	/**
	 * Set the height scale factor. That's done as a java3d-view-transform.
	 * 
	 * @param scale
	 *            - height scale factor
	 */
	public void setHeightScale(float scale) {
		// Before visualize, only the field changes, and visualize applies it when building the
		// tree. Afterwards, the live node's z scale is replaced while x and y keep their values.
		heightScale = scale;
		if (scaleTransformNode != null) {
			Transform3D trans = new Transform3D();
			scaleTransformNode.getTransform(trans);
			Vector3d scaleVector = new Vector3d();
			trans.getScale(scaleVector);
			scaleVector.z = scale;
			trans.setScale(scaleVector);
			scaleTransformNode.setTransform(trans);
		}
	}

	/**
	 * Get the x-limit in x-direction.
	 * 
	 * @return limit in x-direction.
	 */
	public int getHighEnvelope1() {
		return highEnvelope1;
	}

	/**
	 * Get the limit in y-direction.
	 * 
	 * @return limit in y-direction.
	 */
	public int getHighEnvelope2() {
		return highEnvelope2;
	}

	/**
	 * Get the x offset in x-direction. Mostly zero but tilings and other data
	 * subsets have a non-zero offset.
	 * 
	 * @return x offset in x-direction.
	 */
	public int getLowEnvelope1() {
		return lowEnvelope1;
	}

	/**
	 * Get the offset in y-direction. Mostly zero but tilings and other data
	 * subsets have a non-zero offset.
	 * 
	 * @return offset in y-direction.
	 */
	public int getLowEnvelope2() {
		return lowEnvelope2;
	}

	/**
	 * Get the vector parallel to x (first field dimension). World coordinates.
	 * 
	 * @return vector parallel to x.
	 */
	public Vector3f getOffsetVector1() {
		return offsetVector1;
	}

	/**
	 * Get the vector parallel to y (second field dimension). World coordinates.
	 * 
	 * @return vector parallel to y.
	 */
	public Vector3f getOffsetVector2() {
		return offsetVector2;
	}

	/**
	 * Get the origin of the grid. World coordinates.
	 * 
	 * @return origin of the grid.
	 */
	public Point3d getOrigin() {
		return origin;
	}

	/**
	 * Get the normal vector, standing on the grid plane. Pointing upwards. z
	 * value is up in world coordinates.
	 * 
	 * @return up pointing grid-normal-vector.
	 */
	public Vector3f getNormal() {
		return normal;
	}

	/**
	 * Get the elevation value at the specified index.
	 * 
	 * @param x
	 * @param y
	 * @return height
	 */
	public float getElevation(int x, int y) {
		// x and y are absolute grid indices within [low, high]. Out-of-range indices log a warning
		// and return 0, which looks the same as a real zero height.
		if ((x < lowEnvelope1) || (y < lowEnvelope2) || (x > highEnvelope1)
				|| (y > highEnvelope2)) {
			log.warning("Index out of bounds! x=" + x + "  y=" + y);
			return 0;
		}
		return elevationArray[x - lowEnvelope1][y - lowEnvelope2];
	}

	/**
	 * Get the elevation values array.
	 * 
	 * @return elevationArray
	 */
	public float[][] getElevationArray() {
		return elevationArray;
	}

	public int getMaxSectionSize() {
		return maxSectionSize;
	}

	public void setMaxSectionSize(int maxSectionSize) {
		this.maxSectionSize = maxSectionSize;
	}

    public TransformGroup getScaleTransformNode() {
        return scaleTransformNode;
    }

    public TerrainMapping getTerrainMapping () {
    	// Created lazily; visualize always replaces it with a new instance.
    	if (terrainMapping == null) {
    		terrainMapping = new TerrainMapping(this);
    	}
    	return terrainMapping;
    }

    @Override
    public void reverseShapesPointOrder () {
    	//TODO: Not implemented yet.
    }

	@Override
	public void print(StringBuffer pre, char step, PrintWriter out,
			StringBuffer post) {}

	public boolean isStandardDiagonal() {
		return standardDiagonal;
	}

	@Override
	public void setJ3DNode(Node replaceBy) throws Exception {
		// nop
		return;
	}
	
	@Override
	public float[] getBCube () {
		float[] cube = super.getBCube();
		if (cube != null) {
			// A box whose summed extents are almost zero counts as unset and is recomputed.
			if (Math.abs((cube[0] -cube[3]) + (cube [1]- cube[4]) + (cube[2] - cube[5])) < 1.48e-321)
				cube = null;
		}
		if (cube == null) {
			if (!isInitialized) {
				if (!init()) {
					return null;
				}
			}
			cube = this.getAABBox();
			System.out.println (cube);
			// The computed box is stored, so later calls return it without recomputing.
			this.setBCube(cube);
		}
		return cube;
	}
}
