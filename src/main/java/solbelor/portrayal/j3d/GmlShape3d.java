/*
 * Wraps GML geometry in a Java 3D Shape3D whose user data is the Visualizable it portrays,
 * building point clouds, line strips or surfaces triangulated through GeometryInfo with a shared
 * NormalGenerator and Stripifier. setPolygonGeometry keeps rings in the polygons field; closed
 * rings become a surface and open ones line strips. switchToLineStripType and switchToTriangleType
 * then add and remove OUTLINE groups under the parent BranchGroup. setAppearance fits
 * texture-coordinate planes to those rings by least squares and binds the texture URI with the
 * document's image catalogue, and deliverImage installs a delivered image as the texture. The type
 * field records the kind of geometry built last.
 */
package solbelor.portrayal.j3d;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.j3d.triangulation.PolygonalSurface;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Stripifier;

import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.awt.Font;
import java.awt.Transparency;
import java.awt.image.RenderedImage;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Text3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import ogc.gml.Gml;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.Visualizable;
import ogc.gml.citygml.ImageUser;

/**
 * Holds one portrayed GML object as Java 3D user data. The create methods replace the geometry
 * with setGeometry. createComplexShape, the geometry-list constructor and the line builders (after
 * their first ring) append with addGeometry.
 */
public class GmlShape3d extends javax.media.j3d.Shape3D implements Serializable, ImageUser
{
	/**
	 * Retained rings, indexed as polygon, then ring, then point; filled only by setPolygonGeometry
	 * and setLineGeometry. The ring arrays are the caller's own objects, stored without copying.
	 * While this is null, switchToLineStripType and switchToTriangleType do nothing and getTCG
	 * returns null, so texture fitting in setAppearance needs these rings set first.
	 */
	private Point3f polygons[][][];
	
	private static final long serialVersionUID = 3499047570973073877L;
	
	/**
	 * Transient, so it is not serialized; setAppearance casts it to GmlScene3d to resolve texture
	 * URIs against the document base, and addSurface uses it to find an owner window.
	 */
	private transient solbelor.portrayal.VisualScene3d scene;

	/**
	 * Shared by every instance and every builder call; created once in the static block below.
	 */
	private static transient Stripifier stripifier;

	/**
	 * Adds normals to each triangulated surface before it is regrouped into strips.
	 */
	private static transient NormalGenerator ng;

	/**
	 * Values of type. POLYGON is only a constructor selector, and the builders record it as
	 * SURFACE; INVALID marks a surface whose triangulation had too few points or was rejected by
	 * setGeometry.
	 */
	public static final byte POLYGON=0;

	public static final byte LINE=1;

	public static final byte POINTS=2;

	public static final byte SURFACE=3;

	public static final byte INVALID=4;

	/**
	 * Stays -1 until a builder runs; the geometry-list constructor, the constructor without
	 * geometry and a constructor given an unknown selector leave it there.
	 */
	private byte type=-1;

	static
	{
		stripifier=new Stripifier();
		ng=new NormalGenerator();
	}

	public GmlShape3d() {
		// Capabilities must be set before the node goes live or is compiled; without them, the
		// later geometry, appearance, bounds and parent reads and writes done by this class would
		// fail on a live scene graph.
		super();
		setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		setCapability(Shape3D.ALLOW_PICKABLE_READ);
		setCapability(javax.media.j3d.Node.ALLOW_PARENT_READ);
		setCapability(Shape3D.ALLOW_BOUNDS_READ);
		setCapability(javax.media.j3d.Node.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
		setBoundsAutoCompute(true);
		// Goes through the overridden setAppearance, which stops at once because null is not a
		// Portrayal.
		setAppearance(null);
		// Calls the superclass directly, so the null-data message of the override is not printed.
		super.setUserData(null);
		polygons=null;
	}

/**
 * type is a short compared against the byte constants; unknown values build nothing. polygons
 * stays null, so shapes built here cannot later switch to outlines or receive fitted texture
 * coordinates.
 */
public GmlShape3d(Point3f points[], short type, GmlScene3d scene, Visualizable gml) throws IllegalAccessException
{
	this();
	this.scene=scene;
	polygons=null;
	switch(type)
	{
		case LINE:
			createLineStripShape(points);
			break;
		case POINTS:
			createPointShape(points);
			break;
		case POLYGON:
			createSimpleShape(points);
			break;
	}
	if(gml==null) System.out.println("GmlShape3d( Point3f points[], short type, GmlScene3d scene, null)");
	super.setUserData(gml);
}


/**
 * Builds no geometry; it can be added later through setPolygonGeometry, setLineGeometry or
 * addSurface, and type stays -1 until then.
 */
public GmlShape3d(GmlScene3d scene, Visualizable gml) throws IllegalAccessException
{
	this();
	this.scene=scene;

	if( gml == null ) System.out.println("GmlShape3d( GmlScene3d scene, null)");
	super.setUserData( gml );
	polygons = null;
}

/**
 * Logs null data before storing it; getVisualizable returns null for anything that is not a
 * Visualizable.
 */
public void setUserData(Object usrData) {
	if( usrData == null ) System.out.println("GmlShape3D.setUserData(*usrData = null*)");
	super.setUserData(usrData);
}

/**
 * Copies the nested lists into the polygons array, keeping each ring array itself, then chooses
 * the geometry. When every non-null ring is closed (first point equals last), the rings are
 * triangulated into a surface; otherwise each ring becomes its own line strip. For example, one
 * polygon with rings A,B,C,A and D,E,F,D is drawn as a surface, but changing the second ring to
 * D,E,F makes both rings line strips.
 */
public void setPolygonGeometry( ArrayList<java.util.ArrayList<Point3f[]>> _polygons)
{
	polygons = new Point3f[ _polygons.size() ][][];
	int index = 0;
	int indexPolyArray = 0;
	for( java.util.ArrayList<Point3f[]> polygon : _polygons )
	{
		Point3f[][] polyArray;
		polygons[ index++ ] = polyArray = new Point3f[ polygon.size() ][];
		indexPolyArray = 0;
		for( Point3f ring[] : polygon )
			polyArray[ indexPolyArray++ ] = ring;
	} // for

	// isPolygon also sets type, which the chosen builder then overwrites.
	if( !isPolygon() )
		setLineGeometryInternally();
	else
		 setGeometryInternally();
} // setPolygonGeometry( ArrayList<java.util.ArrayList<Point3f[]>> _polygons)

/**
 * Same copy as setPolygonGeometry, but the rings are drawn as line strips whether closed or not.
 * When the shape already hangs under a BranchGroup, each ring also gets numbered points and a
 * direction marker, and each polygon a translucent face, all in one random color per polygon.
 */
public void setLineGeometry( ArrayList<java.util.ArrayList<Point3f[]>> _curves)
{
	polygons = new Point3f[ _curves.size() ][][];
	int index = 0;
	int indexPolyArray = 0;
	for( java.util.ArrayList<Point3f[]> polygon : _curves )
	{
		Point3f[][] polyArray;
		polygons[ index++ ] = polyArray = new Point3f[ polygon.size() ][];
		indexPolyArray = 0;
		for( Point3f ring[] : polygon )
			polyArray[ indexPolyArray++ ] = ring;
	} // for

		setLineGeometryInternally( polygons );
} // setLineGeometry( ArrayList<java.util.ArrayList<Point3f[]>> _curves)


/**
 * Prüft, ob ein Polygon, d.h. eine entsprechende Flächefestgelegt werden solle oder
 * nur die Linie, d.h. also diejenige, die es umschliesst.
 */
private boolean isPolygon()
{
	// Returns true when every non-null ring starts and ends on an equal point, compared by value
	// through Point3f.equals. Null polygons and rings are skipped, a ring needs at least one
	// point, and with no rings at all the result is true. Sets type to SURFACE or LINE as a side
	// effect.
	boolean surfaceType = true; // else line
	for(Point3f[][] polygon : polygons)
	{
		if(polygon == null) continue;
		for(Point3f[] ring : polygon)
		{
			if(ring == null) continue;
			Point3f first = ring[ 0 ];
			Point3f last = ring[ ring.length - 1 ];
			surfaceType &= first.equals( last );
		} // for
	} // for
	if(surfaceType) type = SURFACE;
	else type = LINE;
	return surfaceType;
} // isPolygon()


/**
 * Triangulates every polygon into one indexed strip geometry. stripCounts holds one entry per
 * ring, the point count after duplicates are removed. contourCounts holds one entry per polygon,
 * the number of its rings, so GeometryInfo treats each polygon's first ring as its outline and the
 * following rings as holes.
 */
private void setGeometryInternally() 
{
	int[] contourCounts = new int[polygons.length];

	int strips = 0;
	for ( Point3f[][] polygon : polygons ) strips += polygon.length;
	int stripCounts[] = new int[strips];

	LinkedList<Point3f> points = new LinkedList<Point3f>();
	int stripIndex = 0;
	int polyIndex = 0;
	for(Point3f[][] polygon : polygons)
	{
		int contourCount = 0;
		for(Point3f[] ring : polygon)
		{
			Point3f[] array = ring;

			// A LinkedHashSet keeps the first occurrence of each point in order, dropping the
			// closing point and any other repeated vertex: A,B,C,D,A becomes A,B,C,D with a strip
			// count of 4. The rotation and the collected points use this copy, so the stored ring
			// is left unchanged.
			LinkedHashSet<Point3f> set = new LinkedHashSet<Point3f>();
			for(Point3f point : array ) set.add(point);
			ring = new Point3f[set.size()];
			int index=0;
			for(Point3f point : set)
				ring[index++] = point;

			stripCounts[ stripIndex++ ] = ring.length;
			++contourCount;

			// Rotates the deduplicated copy so it starts at a turning vertex; this must run before
			// the points are appended below, since their order fixes the ring's start.
			fetchCorner(ring);

			// Rings with fewer than three distinct points are only reported; they are still added
			// to the point list and the counts.
			if(ring.length < 3) {
				System.out.println("illegal ring found " + ring.length); 
				for(Point3f point : ring) 
					System.out.print(point.toString()); 
				System.out.println(); 
			} // if

			for(Point3f point : ring) 
				points.addLast(point);
		} // for
		contourCounts[polyIndex++] = contourCount;
	} // for

	Point3f[] pa = new Point3f[points.size()];
	points.toArray(pa);
	points.clear();
	points = null;

	// A total under three points cannot form a triangle, so the shape is marked INVALID and its
	// previous geometry is kept.
	if( pa.length >= 3 )
	{
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(pa);
		gi.setStripCounts(stripCounts);
		gi.setContourCounts(contourCounts);

		// Indices are recomputed around each step that changes the vertex layout: indexify merges
		// equal vertices, the generator adds normals, stripify regroups triangles into strips and
		// compact drops unused data, before getIndexedGeometryArray builds the result.
		gi.recomputeIndices();
		gi.indexify();
		gi.recomputeIndices();
		ng.generateNormals(gi);
		gi.recomputeIndices();
		stripifier.stripify(gi);
		gi.recomputeIndices();
		gi.compact();
		gi.recomputeIndices();

        // A rejected geometry prints the GML object to the console and marks the shape INVALID,
        // leaving the previous geometry in place.
        try {		super.setGeometry(gi.getIndexedGeometryArray());
        }catch(IllegalArgumentException iae) { 
            ((Gml) this.getVisualizable()).print(new StringBuffer(), '\t', new PrintWriter(System.out), new StringBuffer("\n"));
            iae.printStackTrace();
            type=INVALID;
            return;
        }
		type = SURFACE;
	}
	else
		type=INVALID;
} // setGeometryInternally()



/**
 * Guesses which way the ring faces. At each vertex whose edges turn by more than PI/64, it takes
 * cross(outgoing, incoming). The first such normal picks the coordinate axis it is most nearly
 * parallel to. Every turning vertex then votes by whether its normal lies within 90 degrees of
 * that axis. It returns the axis when those votes win and the negated axis otherwise (ties
 * included), and null when no vertex turns enough.
 */
private Vector3f predictNormalDirection( Point3f[] ring )
{
	int up = 0;
	int down = 0;
	Vector3f first = new Vector3f();
	Vector3f second = new Vector3f();
	Vector3f norm = new Vector3f();
	Vector3f axis = null;

	// The walk visits vertices 0 to length-2 and wraps the next index to 0 at vertex length-2, as
	// for a ring whose last point repeats its first. For four points, the triples are (3,0,1),
	// (0,1,2) and (1,2,0).
	int preIndex = ring.length - 1;
	int index = 0;
	int postIndex = (index + 1);
	do
	{
		Point3f pre, aktuell, post;
		pre = ring[ preIndex ];
		aktuell = ring[ index ];
		post = ring[ postIndex ];
		first.sub( aktuell, pre );
		second.sub( post, aktuell );
		
		if( first.angle( second ) > Math.PI / 64 )
		{
			norm.cross( second, first );
			if( axis == null )
			{
				Vector3f xaxis = new Vector3f( 1, 0, 0 );
				Vector3f yaxis = new Vector3f( 0, 1, 0 );
				Vector3f zaxis = new Vector3f( 0, 0, 1 );
				// Each value is how far the normal's angle to that axis lies from a right angle. A
				// normal of (0,0,2) gives zangle PI/2 and the others 0, so z is chosen; on ties x
				// is preferred, then y.
				double xangle = Math.abs( xaxis.angle( norm ) - 0.5 * Math.PI );
				double yangle = Math.abs( yaxis.angle( norm ) - 0.5 * Math.PI );
				double zangle = Math.abs( zaxis.angle( norm ) - 0.5 * Math.PI );
				axis = zaxis;
				if( (xangle >= zangle) && (xangle >= yangle) ) axis = xaxis;
				else if( (yangle >= zangle) && (yangle >= xangle) ) axis = yaxis;
			}
			if( axis.angle( norm ) < 0.5 * Math.PI )
				up++;
			else
				down++;
		}

		preIndex++;
		index++;
		postIndex = index + 1;
		if(postIndex > ring.length-2) postIndex -= (ring.length -1);
		if(preIndex > ring.length-1) preIndex  -= ring.length;
	} while( index < (ring.length-1) );
	
	if( down < up ) return axis;
	
	if( axis != null ) axis.scale( -1 );
	return axis;
}


/**
 * Rotates a ring of at least four points in place so that it starts at a corner. Vertex 0 is kept
 * when its edges turn by an angle within 1.2 radians of a right angle, about 0.37 to 2.77 radians.
 * Otherwise the first later vertex with such a turn, whose cross(outgoing, incoming) lies within
 * 90 degrees of predictNormalDirection's axis, becomes the start. Nothing changes when that axis
 * is null.
 */
private void fetchCorner(Point3f[] ring) 
{ 
	if( ring.length < 4 ) return;
	
	Point3f pre = ring[ ring.length - 1 ];
	Point3f aktuell = ring[ 0 ];
	Point3f post = ring[ 1 ];

	Vector3f first = new Vector3f();
	first.sub( aktuell, pre );

	Vector3f second = new Vector3f();
	Vector3f norm = new Vector3f();

	second.sub( post, aktuell );
	
	Vector3f axis = predictNormalDirection( ring );

	if( axis == null ) return;
	float angleFirstSecond = first.angle( second );
	if( Math.abs( angleFirstSecond - 0.5 * Math.PI ) 
		<= 1.2f ) return;

	// Only vertices 1 to length-2 can become the new start; when none matches, index ends at
	// length-1 and the ring is left as it is.
	int preIndex = -1;
	int index = 0;
	int postIndex = (index + 1);
	boolean found = false;
	do
	{
		preIndex++;
		index++;
		postIndex = index + 1;
		if(postIndex > ring.length-2) postIndex -= (ring.length -1);
		pre = ring[ preIndex ];
		aktuell = ring[ index ];
		post = ring[ postIndex ];
		
		first.sub( aktuell, pre );
		second.sub( post, aktuell );
		norm.cross( second, first );
		angleFirstSecond = first.angle( second );
		found = Math.abs( angleFirstSecond - 0.5 * Math.PI ) 
		 <= 1.2f;
		if( found ) found = axis.angle( norm ) < 0.5 * Math.PI;
	} while( (index < (ring.length-1)) && !found );
	
	if( index < (ring.length-1) ) // Ring so drehen, dass er am gefundenen Eckpunkt beginnt
	{
		// Copies through a temporary array so the caller's array is rotated in place: for five
		// points and index 2, the order becomes r2,r3,r4,r0,r1.
		Point3f[] clon = new Point3f[ ring.length ];
		System.arraycopy( ring, index, clon, 0, ring.length - index );
		System.arraycopy( ring, 0, clon, ring.length - index, index );
		System.arraycopy( clon, 0, ring, 0, ring.length );
	} // if
} // fetchCorner(Point3f[] ring)



/**
 * Single-polygon variant of setGeometryInternally, used by addSurfaceColor. It builds one contour
 * holding all rings, removes duplicates and rotates each ring with fetchCorner, but has no
 * three-point check, no compaction and no catch for rejected input.
 */
private GeometryArray getPolygonGeometry( Point3f[][] polygon )
{
	int[] contourCounts = { polygon.length };

	int strips = polygon.length;
	int stripCounts[] = new int[strips];

	LinkedList<Point3f> points = new LinkedList<Point3f>();
	int stripIndex = 0;
	for(Point3f[] ring : polygon)
	{
	    Point3f[] array = ring;

	    LinkedHashSet<Point3f> set = new LinkedHashSet<Point3f>();
	    for(Point3f point : array ) set.add(point);
	    ring = new Point3f[set.size()];
	    int index=0;
	    for(Point3f point : set)
	    	ring[index++] = point;

		stripCounts[ stripIndex++ ] = ring.length;

		fetchCorner(ring);

		for(Point3f point : ring) 
			points.addLast(point);
	} // for

	Point3f[] pa = new Point3f[points.size()];
	points.toArray(pa);
	points.clear();
	points = null;

	GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
	gi.setCoordinates(pa);
	gi.setStripCounts(stripCounts);
	gi.setContourCounts(contourCounts);

	gi.recomputeIndices();
	gi.indexify();
	gi.recomputeIndices();
	ng.generateNormals(gi);
	gi.recomputeIndices();
	stripifier.stripify(gi);
	gi.recomputeIndices();

	return gi.getIndexedGeometryArray();
} // getPolygonGeometry()


/**
 * Verwendet lediglich die erste Aufteilungsebene der Flächen-Verschachtelung
 */

private void setLineGeometryInternally() 
{
	// The first ring replaces the shape's geometry and later rings are appended, so the shape ends
	// with one LineStripArray per ring across all polygons. With no rings, the old geometry stays
	// while type still becomes LINE.
	boolean set = true;
	for(Point3f[][] polygon : polygons)
		for(Point3f[] ring : polygon )
		{
			if( set )
			{
				super.setGeometry( getLineGeometry( ring ) );
				set = false;
			}
			else
			{
				Geometry ga = getLineGeometry( ring );
				super.addGeometry( ga );
			}
		}
	type = LINE;
} // setLineGeometryInternally()



/**
 * Verwendet lediglich die erste Aufteilungsebene der Flächen-Verschachtelung
 * fügt jeder Linie ein kleines Rechteck hinzu, um ihre Richtung klar anzugeben
 */

private void setLineGeometryInternally( Point3f[][][] polygons ) 
{
	// Draws like the overload without arguments. When the parent is a BranchGroup, it also adds
	// detachable helper groups: point numbers and a first-edge direction marker per ring, and a
	// translucent filled face per polygon. These groups carry no OUTLINE tag, so
	// removeLineGeometryInternally leaves them. With these helpers, a ring needs at least two
	// points because ring[1] is read.
	boolean set = true;
	Node parent = getParent();

	// Seeded with the clock, so colors differ between runs; every ring of a polygon and its face
	// share the color drawn for that polygon.
	Random random = new Random( System.currentTimeMillis() );

	for(Point3f[][] polygon : polygons )
	{
		Color3f diffuse = new Color3f();
		diffuse.x = random.nextFloat();
		diffuse.y = random.nextFloat();
		diffuse.z = random.nextFloat();

		for( Point3f[] ring : polygon )
		{
			if( parent instanceof BranchGroup )
			{
				addPointNumbers((BranchGroup) parent, ring, diffuse);
				addDirection((BranchGroup) parent, ring[0], ring[1], diffuse);
			} // if

			if( set )
			{
				super.setGeometry( getLineGeometry( ring ) );
				set = false;
			}
			else
			{
				Geometry ga = getLineGeometry( ring );
				super.addGeometry( ga );
			}
		} // for each ring
		if( parent instanceof BranchGroup )
			addSurfaceColor((BranchGroup) parent, polygon, diffuse);
	} // for each polygon
	type = LINE;
} // setLineGeometryInternally()

/**
 * entfernt alle linienähnlichen Geometrien von dem Modell 
 */
private void removeLineGeometryInternally() 
{
	// Removes direct children of the parent BranchGroup whose user data is the string OUTLINE,
	// which addLineGeometryInternally attaches. The index steps back after each removal because
	// the following children shift down by one.
	javax.media.j3d.Node parent = getParent();
	if( parent instanceof javax.media.j3d.BranchGroup )
	{
		javax.media.j3d.BranchGroup bg = (javax.media.j3d.BranchGroup) parent;
		for(int i=0; i<bg.numChildren(); ++i)
		{
			javax.media.j3d.Node child = bg.getChild(i);
			if( child instanceof javax.media.j3d.BranchGroup )
			{
				Object usrData = ((javax.media.j3d.BranchGroup) child).getUserData();
				if( usrData instanceof String )
					if( "OUTLINE".equals((String) usrData) )
					{
						bg.removeChild(i--);
					}
			}
		}
	} // if
} // removeLineGeometryInternally()


/**
 * Leaves the shape's own geometry untouched and adds, for each ring, a separate Shape3D in its own
 * detachable BranchGroup tagged OUTLINE under the parent, so the outline can later be removed.
 * Rings of one polygon share one appearance with a random color and 2-pixel antialiased lines.
 * Nothing is added when the parent is not a BranchGroup.
 */
private void addLineGeometryInternally() 
{
	boolean set = true;
	Node parent = getParent();


	Random random = new Random( System.currentTimeMillis() );

	for(Point3f[][] polygon : polygons )
	{
		Color3f diffuse = new Color3f();
		diffuse.x = random.nextFloat();
		diffuse.y = random.nextFloat();
		diffuse.z = random.nextFloat();
		
		Appearance appear = new Appearance();
		appear.setColoringAttributes(new ColoringAttributes());
		appear.getColoringAttributes().setColor(diffuse);
		appear.getColoringAttributes().setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		appear.setLineAttributes(new LineAttributes());
		appear.getLineAttributes().setPatternMask(1);
		appear.getLineAttributes().setLineWidth(2f);
		appear.getLineAttributes().setLineAntialiasingEnable(true);

		for( Point3f[] ring : polygon )
		{
			if( parent instanceof BranchGroup )
			{
				BranchGroup addOnGroup = new BranchGroup();
				addOnGroup.setCapability( BranchGroup.ALLOW_DETACH );
				Shape3D lineShape = new Shape3D();
				lineShape.setAppearance( appear );
				if( set )
				{
					lineShape.setGeometry( getLineGeometry( ring ) );
					set = false;
				}
				else
				{
					Geometry ga = getLineGeometry( ring );
					lineShape.addGeometry( ga );
				}		
				addOnGroup.addChild( lineShape );
				addOnGroup.setUserData("OUTLINE");
				((BranchGroup) parent).addChild( addOnGroup );
				lineShape.setUserData("OUTLINE");
			} // if
		} // for each ring
	} // for each polygon
} // addLineGeometryInternally()



/**
 * fügt jeder Linie ein kleines Rechteck hinzu, um ihre Richtung klar anzugeben
 */

private void addDirection( BranchGroup group, Point3f from, Point3f to, Color3f diffuse )
{
	// Marks the direction of an edge with two small translucent solids. A sphere of radius 0.05 in
	// the polygon's color sits one third of the way from from to to, and a green cube with 0.1
	// edges sits two thirds of the way. For from (0,0,0) and to (3,0,0) the step is (1,0,0),
	// putting the sphere at (1,0,0) and the box at (2,0,0).
	Appearance fromAppear = new Appearance();
	fromAppear.setMaterial( new Material( new Color3f( 0.2f, 0.2f, 0.2f ),new Color3f( 0.0f, 0.0f, 0.0f ),diffuse,new Color3f( 0.0f, 0.0f, 0.0f ),1.0f ) );
	fromAppear.setTransparencyAttributes( new TransparencyAttributes( TransparencyAttributes.BLENDED, 0.1f ) );

	Appearance appear = new Appearance();
	appear.setMaterial( new Material( new Color3f( 0.5f, 0.5f, 0.5f ),new Color3f( 0.0f, 1.0f, 0.0f ),new Color3f( 0.0f, 1.0f, 0.0f ),new Color3f( 0.0f, 0.0f, 0.0f ),1.0f ) );
	appear.setTransparencyAttributes( new TransparencyAttributes( TransparencyAttributes.BLENDED, 0.3f ) );

	Sphere sphereFrom = new Sphere( 0.05f, fromAppear );
	Box sphereTo = new Box( 0.05f, 0.05f, 0.05f, appear );
	Vector3f direction = new Vector3f( to.x, to.y, to.z );
	direction.sub( from );
	direction.scale( 1.0f/3.0f );
	Point3f anchorFrom = new Point3f( from.x, from.y, from.z );
	anchorFrom.add( direction );

	Point3f anchorTo = new Point3f( anchorFrom.x, anchorFrom.y, anchorFrom.z );
	anchorTo.add( direction );
	
	Transform3D translationFrom = new Transform3D();
	translationFrom.setTranslation( new Vector3f( anchorFrom ) );
	TransformGroup tgF = new TransformGroup();
	tgF.setTransform( translationFrom );
	tgF.addChild( sphereFrom );

	Transform3D translationTo = new Transform3D();
	translationTo.setTranslation( new Vector3f( anchorTo ) );
	TransformGroup tgT = new TransformGroup();
	tgT.setTransform( translationTo );
	tgT.addChild( sphereTo );
	
	BranchGroup bg = new BranchGroup();
	bg.setCapability( BranchGroup.ALLOW_DETACH );
	bg.addChild( tgF );
	bg.addChild( tgT );
	group.addChild( bg );
} // addDirection( BranchGroup, from, to, Color3f )

/**
 * fügt transparentes Wandobjekt hinzu, um ein flächiges Element darzustellen
 */
private void addSurfaceColor( BranchGroup group, Point3f[][] polygon, Color3f diffuse )
{
	// Adds a translucent filled copy of one polygon, culled on its back faces and built by
	// getPolygonGeometry; it carries the same user data as this shape and has pick reporting
	// enabled.
	Appearance appear = new Appearance();
	appear.setPolygonAttributes( new PolygonAttributes( PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0.0f ) );
	appear.setMaterial( new Material(new Color3f( 0.2f, 0.2f, 0.2f ),new Color3f( 0.0f, 0.0f, 0.0f ),diffuse,new Color3f( 0.0f, 0.0f, 0.0f ),1.0f ) );
	appear.setTransparencyAttributes( new TransparencyAttributes( TransparencyAttributes.BLENDED, 0.4f ) );

	Shape3D ts = new Shape3D();
	ts.setCapability( Node.ENABLE_PICK_REPORTING );
	ts.setUserData( getUserData() );
	ts.setAppearance( appear );
	ts.setGeometry( getPolygonGeometry( polygon ) );

	BranchGroup bg = new BranchGroup();
	bg.setCapability( BranchGroup.ALLOW_DETACH );

	bg.addChild( ts );

	group.addChild( bg );
} // addSurfaceColor( BranchGroup, Point3f[][] polygon, Color3f )


/**
 * schreibt die Nummern der Punkte eines Rings an
 */
private void addPointNumbers( BranchGroup group, Point3f[] ring, Color3f diffuse )
{
	// Labels each point of a ring with its position in the array, starting at 0, in 3D text from a
	// size-1 font, offset by one unit along y. A closed ring labels its last point too, so the
	// first position shows both 0 and length-1.
	Appearance appear = new Appearance();
	appear.setPolygonAttributes( new PolygonAttributes( PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0.0f ) );
	appear.setMaterial( new Material(new Color3f( 0.2f, 0.2f, 0.2f ),new Color3f( 0.0f, 0.0f, 0.0f ),diffuse,new Color3f( 0.0f, 0.0f, 0.0f ),1.0f ) );
	appear.setTransparencyAttributes( new TransparencyAttributes( TransparencyAttributes.BLENDED, 0.5f ) );

	BranchGroup bg = new BranchGroup();
	bg.setCapability( BranchGroup.ALLOW_DETACH );
	
	Font3D textFont = new Font3D( new Font("Helvetica", Font.PLAIN, 1 ), new FontExtrusion() );
	int index = 0;
	for(Point3f point : ring )
	{
		Transform3D translation = new Transform3D();
		translation.setTranslation( new Vector3f( point ) );
		TransformGroup tg = new TransformGroup();
		tg.setTransform( translation );
		tg.addChild(
			createTextNode(
				String.valueOf( index++ ),
				new Vector3f(0,1,0),
				textFont,
				appear ) );

		bg.addChild( tg );
	} // for

	group.addChild( bg );
} // addPointNumbers( BranchGroup group, Point3f* ring, Color3f diffuse )

/**
 * Centers the text on its own bounding box, then moves it to location. The shape sits inside
 * tgBBOX (minus the box center), inside tgRot (identity, writable so a rotation can be set later),
 * inside tgWorld (location). A box from (0,0,0) to (2,1,0.2) gives the centering shift
 * (-1,-0.5,-0.1).
 */
private javax.media.j3d.Node createTextNode(String text, Vector3f location, Font3D font, Appearance app) 
{ 
	Text3D text3d = new Text3D(font, text); 
	text3d.setAlignment(Text3D.ALIGN_CENTER);
	Shape3D shape = new Shape3D(text3d,app); 
		
	BoundingBox bbox = new BoundingBox(); 
	text3d.getBoundingBox( bbox );
	Point3d lower = new Point3d(); 
	Point3d upper = new Point3d(); 
	bbox.getLower( lower ); 
	bbox.getUpper( upper ); 

	Vector3d bboxCenter = new Vector3d(); 
	bboxCenter.x = (upper.x + lower.x) / 2.0; 
	bboxCenter.y = (upper.y + lower.y) / 2.0; 
	bboxCenter.z = (upper.z + lower.z) / 2.0; 
	bboxCenter.scale( -1 ); 

	Transform3D transWorld = new Transform3D(); 
	Transform3D transRot  = new Transform3D(); 
	Transform3D transBBOX = new Transform3D(); 

	transWorld.setTranslation( location );
	transBBOX.setTranslation( bboxCenter ); 

	TransformGroup tgWorld = new TransformGroup( transWorld );
	TransformGroup tgRot   = new TransformGroup( transRot );
	TransformGroup tgBBOX  = new TransformGroup( transBBOX );
	tgRot.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );

	tgWorld.addChild( tgRot );
	tgRot.addChild( tgBBOX );
	tgBBOX.addChild( shape );
	
	return tgWorld;
} // createTextNode(String text, Vector3f location, Font3D font, Appearance app)


/**
 * The appearance is always stored; texture setup runs only for a Portrayal that has metadata. When
 * no texture-coordinate generation exists yet and both texture:uri and texture:coordinates are
 * present, getTCG fits the coordinates. The URI, resolved against the document base, is kept as
 * the appearance's user data for tryTextureCreation. Any exception here is printed, leaving
 * whatever was set up to that point.
 */
public void setAppearance(Appearance appearance) {
	super.setAppearance(appearance);
	
	if(!(appearance instanceof solbelor.portrayal.j3d.Portrayal))
		return;
	
	if( appearance == null )
		return;
		
		if(!((solbelor.portrayal.j3d.Portrayal)appearance).hasMetadata())
			return;

	try
	{
	String uri = (String) ((solbelor.portrayal.j3d.Portrayal)appearance).getMetadataByQName("texture:uri");

		if(	(appearance.getTexCoordGeneration() == null) 
		&&	(uri != null) 
		&&	(((solbelor.portrayal.j3d.Portrayal)appearance).getMetadataByQName("texture:coordinates") != null) )
		{
			// Coordinates are numbers in s,t pairs separated by one or more spaces and trimmed
			// first; tabs are not separators, and a value that fails Double.parseDouble ends the
			// setup in the catch below.
			String[] coordinates = 
				((String) ((solbelor.portrayal.j3d.Portrayal)appearance).getMetadataByQName("texture:coordinates"))
				.trim().split(" +");

			if((coordinates != null) && (coordinates.length > 0))
			{
				double[] cv = new double[coordinates.length];
				int index = 0;
				for(String value : coordinates) cv[index++] = Double.parseDouble(value);

				// getTCG returns null when polygons is unset, which leaves no generation and so
				// skips tryTextureCreation below.
				TexCoordGeneration tcg = getTCG(cv);

				appearance.setTexCoordGeneration(tcg);
			}

			// Resolves the URI relative to the base URI of the scene's document, so relative
			// texture paths work and absolute ones stay as given; this needs scene to be a
			// GmlScene3d.
			URL test = new URL(((GmlScene3d)scene).getGml().getBaseURI().toURL(),uri);
			appearance.setUserData(test.toURI());
		}
	
		// Also runs for an appearance whose generation was set before, as long as it has no
		// texture yet.
		if( (appearance.getTexCoordGeneration() != null) && (appearance.getTexture() == null) )
			tryTextureCreation( (solbelor.portrayal.j3d.Portrayal) appearance );
	}
	catch(Exception e) { e.printStackTrace(); }
} // setAppearance(Appearance appearance)


/**
 * Does nothing; the point order of the built geometry is left as it is.
 */
public void reverseShapesPointOrder()
{
} // reverseShapesPointOrder()

/**
 * Point3d variant: stores the GML geometry first, then builds through the private Point3d
 * builders. An unknown type builds nothing, and polygons stays null.
 */
public GmlShape3d(Point3d points[], short type, VisualScene3d scene, GmlGeometry gml ) throws IllegalAccessException
{
	this();
	this.scene = scene;
	this.setUserData(gml);
	switch(type)
	{
		case LINE:
			createLineStripShape(points);
			break;
		case POINTS:
			createPointShape(points);
			break;
		case POLYGON:
			createSimpleShape(points);
			break;
	}
}

/**
 * Builds a surface from exactly one outer ring list with optional hole rings; any other exterior
 * list throws before geometry is made.
 */
public GmlShape3d(ArrayList<Point3f[]> exterior, ArrayList<Point3f[]> interior, GmlScene3d scene, GmlGeometry gml) throws Exception
{
	this();
	this.setUserData(gml);
	this.scene = scene;

	if((exterior == null) || (exterior.size() != 1)) throw new Exception("can't create shape !!"); 

	addSurface(exterior, interior);
}

/**
 * Appends each given geometry to the shape; type is not set and stays -1.
 */
public GmlShape3d(ArrayList<Geometry> geometries, GmlScene3d scene, GmlGeometry gml) throws Exception
{
	this();
	this.setUserData(gml);
	this.scene = scene;

	if((geometries == null) || (geometries.size() < 1)) throw new Exception("can't create shape !!"); 

	Iterator<Geometry> iter = geometries.iterator();
	while(iter.hasNext()) addGeometry(iter.next());
}



/**
 * Holes select createComplexShape; otherwise createSimpleShape uses only the first outer ring. A
 * failure is reported to the console or in a warning dialog titled with the exception message.
 * type is set to SURFACE whether or not building succeeded.
 */
public void addSurface(ArrayList<Point3f[]> exterior, ArrayList<Point3f[]> interior)
{
	try
	{
		if((interior != null) && (interior.size() >= 1))
			createComplexShape(exterior, interior);
		else 
			createSimpleShape(exterior);
	}
	catch(Exception e)
	{
        Gml gml = (Gml) this.getVisualizable();

        // Without an owner window there is nowhere to show the error, so details are printed and
        // the surface is left out.
        if (((GmlScene3d)scene).getGml().getOwner() == null) {
                	System.err.println("GmlShape3d::addSurface("+gml.getLocalName()+") :: "+" ExceptionClass = "+e.getClass().getSimpleName());
                	if((interior != null) && !interior.isEmpty()) System.err.println(".createComplexShape( exterior, interior)");
                	e.printStackTrace();
		} else
            JOptionPane.showMessageDialog(
				((GmlScene3d)scene).getGml().getOwner(), 
				gml.getLocalName()+" :: "+gml.getGmlID(),
                e.getLocalizedMessage(), 
	            javax.swing.JOptionPane.WARNING_MESSAGE);
	}
	
	type = SURFACE;
} // addSurface()


/**
 * Triangulation with holes is delegated to PolygonalSurface, which also receives this shape; the
 * result is appended, not swapped in. A StackOverflowError or IllegalArgumentException from
 * getTriangulated is reported with getXMLLine of the GML object and leaves type unchanged. Other
 * exceptions, including any from the PolygonalSurface constructor, reach addSurface.
 */
public void createComplexShape(ArrayList<Point3f[]> bounds, ArrayList<Point3f[]> holes) throws Exception
{
	PolygonalSurface p = new PolygonalSurface(bounds, holes, this);

	try 
	{
		GeometryArray ga = p.getTriangulated();

		// ALLOW_INTERSECT lets picking test against this geometry, and the read and write bits
		// keep coordinates, normals and texture coordinates accessible after the scene is live.
		ga.setCapability( GeometryArray.ALLOW_INTERSECT );
		ga.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_WRITE );
		ga.setCapability( GeometryArray.ALLOW_COUNT_READ );
		ga.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		ga.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_WRITE );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_READ );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_WRITE );

		this.addGeometry( ga );
		type = SURFACE;
	} // try
	catch ( StackOverflowError e ) 
	{ 
		System.err.println("GmlShape3d: Error while triangulating polygonal surface in line " 
			+((Gml) this.getVisualizable()).getXMLLine()); 
	} // catch

	catch ( IllegalArgumentException e ) 
	{ 
		System.err.println("GmlShape3d: Error while triangulating polygonal surface in line " 
			+((Gml) this.getVisualizable()).getXMLLine()); 
	} // catch
}

	/**
		Verwendet lediglich die erste Aufteilungsebene der Flächen-Verschachtelung
	 */

	public void createSimpleShape(ArrayList<Point3f[]> bounds) throws IllegalAccessException
	{
		// Es wird nur 1 Rand verwendet
		Point3f[] array = bounds.get(0);

		// Only the first ring of bounds is triangulated, passed as given, so a closing point equal
		// to the first stays in the polygon. A ring with fewer than three points is reported and
		// leaves the geometry and type as they were.
		if((array == null) || (array.length < 3))
		{
			System.out.println("not enough ring elements [" + ((Gml) this.getVisualizable()).getLocalName() + "]" + "[" + array.length + "]" );
			return;
		}

		int ringCount = array.length;

		// POLYGON_ARRAY with one strip count covering the whole array describes a single polygon.
		// After indexify, normals and stripify, getGeometryArray(false, false, false) returns a
		// plain array that is not by-reference, not interleaved and not NIO-backed.
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(array);
		gi.setStripCounts(new int[]{ringCount});
		gi.indexify();
		ng.generateNormals(gi);
		stripifier.stripify(gi);
		GeometryArray ga = gi.getGeometryArray(false, false, false);

		ga.setCapability( GeometryArray.ALLOW_INTERSECT );
		ga.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_WRITE );
		ga.setCapability( GeometryArray.ALLOW_COUNT_READ );
		ga.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		ga.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_WRITE );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_READ );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_WRITE );

		this.setGeometry(ga);

		type = SURFACE;
	}

	/**
	 * Triangulates the points of a line strip without touching this shape and returns the result,
	 * or null for fewer than three points. The Point3f objects are allocated first because
	 * getCoordinates fills existing objects. Reading them from a live strip needs
	 * ALLOW_COORDINATE_READ, which the line builders of this class set.
	 */
	public GeometryArray getSurface(LineStripArray la) throws IllegalAccessException
	{
		Point3f[] array = new Point3f[la.getVertexCount()];
		for(int i=0; i<la.getVertexCount(); ++i) array[i] = new Point3f();
		la.getCoordinates(0, array);

		if((array == null) || (array.length < 3))
		{
			System.out.println("not enough ring elements [" + ((Gml) this.getVisualizable()).getLocalName() + "]" + "[" + array.length + "]" );
			return null;
		}

		int ringCount = array.length;

		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(array);
		gi.setStripCounts(new int[]{ringCount});
		gi.indexify();
		ng.generateNormals(gi);
		stripifier.stripify(gi);
		GeometryArray ga = gi.getGeometryArray(false, false, false);

		ga.setCapability( GeometryArray.ALLOW_INTERSECT );
		ga.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_WRITE );
		ga.setCapability( GeometryArray.ALLOW_COUNT_READ );
		ga.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		ga.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_WRITE );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_READ );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_WRITE );

		return ga;
	}

	/**
	 * Triangulates one ring with no size check and no duplicate removal, replacing the shape's
	 * geometry.
	 */
	public void createSimpleShape(Point3f[] exterior) throws IllegalAccessException
	{
		// Es wird nur 1 Rand verwendet
		int ringCount = exterior.length;

		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(exterior);
		gi.setStripCounts(new int[]{ringCount});
		gi.indexify();
		ng.generateNormals(gi);
		stripifier.stripify(gi);
		GeometryArray ga = gi.getGeometryArray(false, false, false);

		ga.setCapability( GeometryArray.ALLOW_INTERSECT );
		ga.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_WRITE );
		ga.setCapability( GeometryArray.ALLOW_COUNT_READ );
		ga.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		ga.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_READ );
		ga.setCapability( GeometryArray.ALLOW_NORMAL_WRITE );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_READ );
		ga.setCapability( GeometryArray.ALLOW_TEXCOORD_WRITE );

		this.setGeometry(ga);

		type = SURFACE;
	}

	/**
	 * Replaces the geometry with unconnected points, coordinates only, and marks the shape POINTS.
	 */
	public void createPointShape(Point3f[] points) throws IllegalAccessException
	{
		PointArray pa = new PointArray(  points.length, GeometryArray.COORDINATES );
		pa.setCoordinates( 0, points );
		pa.setCapability( GeometryArray.ALLOW_INTERSECT );
		pa.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		pa.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		pa.setCapability( GeometryArray.ALLOW_COUNT_READ );
		pa.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		pa.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		this.setGeometry(pa);
		type=POINTS;
	}

	/**
	 * Draws the points as one connected strip in array order; the strip closes only when the last
	 * point repeats the first.
	 */
	public void createLineStripShape(Point3f[] line) throws IllegalAccessException
	{
		LineStripArray lsa = new LineStripArray( line.length, GeometryArray.COORDINATES, new int[]{ line.length } );
		lsa.setCoordinates( 0, line );
		lsa.setCapability( GeometryArray.ALLOW_INTERSECT );
		lsa.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		lsa.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		lsa.setCapability( GeometryArray.ALLOW_COUNT_READ );
		lsa.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		lsa.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		this.setGeometry( lsa );
		type=LINE;
	}

	/**
	 * Point3d counterpart of createSimpleShape(Point3f[]) with fewer capabilities: coordinates can
	 * be read but not written, and normals and texture coordinates get no access.
	 */
	private void createSimpleShape(Point3d[] exterior) throws IllegalAccessException
	{
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		int ringCount = exterior.length;
		gi.setCoordinates(exterior);
		gi.setStripCounts(new int[]{ringCount});
		gi.indexify();
		ng.generateNormals(gi);
		stripifier.stripify(gi);
		GeometryArray ga = gi.getGeometryArray(false, false, false);

		ga.setCapability( GeometryArray.ALLOW_INTERSECT );
		ga.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		ga.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		ga.setCapability( GeometryArray.ALLOW_COUNT_READ );
		ga.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		ga.setCapability( GeometryArray.ALLOW_FORMAT_READ );


		this.setGeometry(ga);

		type = SURFACE;
	}

	
	/**
	 * Point3d counterpart of createPointShape with the same capabilities.
	 */
	private void createPointShape(Point3d[] points) throws IllegalAccessException
	{
		PointArray pa = new PointArray(  points.length, GeometryArray.COORDINATES );
		pa.setCoordinates( 0, points );
		pa.setCapability( GeometryArray.ALLOW_INTERSECT );
		pa.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		pa.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		pa.setCapability( GeometryArray.ALLOW_COUNT_READ );
		pa.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		pa.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		this.setGeometry( pa );
		type=POINTS;
	}

	/**
	 * Point3d counterpart of createLineStripShape with the wider capability set that
	 * getLineGeometry uses.
	 */
	private void createLineStripShape(Point3d[] line) throws IllegalAccessException
	{
		LineStripArray lsa = new LineStripArray( line.length, GeometryArray.COORDINATES, new int[]{ line.length } );
		lsa.setCoordinates( 0, line );
		lsa.setCapability( GeometryArray.ALLOW_INTERSECT );
		lsa.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		lsa.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		lsa.setCapability( GeometryArray.ALLOW_COORDINATE_WRITE );
		lsa.setCapability( GeometryArray.ALLOW_COUNT_READ );
		lsa.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		lsa.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		lsa.setCapability( GeometryArray.ALLOW_NORMAL_READ );
		lsa.setCapability( GeometryArray.ALLOW_NORMAL_WRITE );
		lsa.setCapability( GeometryArray.ALLOW_TEXCOORD_READ );
		lsa.setCapability( GeometryArray.ALLOW_TEXCOORD_WRITE );
		this.setGeometry( lsa );
		type=LINE;
	}


	/**
		hier NoOp
	 */
	protected void switchOrientation()
	{
	}

	public VisualScene3d getScene()
	{
		return( scene );
	}

	/**
	 * Shows outlines next to the surface. Only a shape in SURFACE state with retained polygons
	 * gets them, and the switch to LINE keeps a second call from adding another set. The surface
	 * geometry itself stays, and switchToTriangleType removes the outlines again.
	 */
	public void switchToLineStripType()
	{
		if( type != SURFACE )
			return; // switch only to LineStripType when alright

		if(polygons == null)
			return;
			
		try
		{
			addLineGeometryInternally(); 
			type = LINE;
		}
		catch ( IllegalArgumentException iae )
		{
			System.out.println( "unable to switch to LineGeometry (GmlShape3d.class)" );
			iae.printStackTrace();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Builds one strip over all points of a ring; format 1 is GeometryArray.COORDINATES, the
	 * coordinates-only format named in createLineStripShape.
	 */
	private Geometry getLineGeometry(Point3f[] points)
	{
		int vc = points.length;
		int vf = 1;
		LineStripArray la = new LineStripArray(vc, vf, new int[]{vc});
		la.setCoordinates(0, points);
		la.setCapability( GeometryArray.ALLOW_INTERSECT );
		la.setCapability( GeometryArray.ALLOW_REF_DATA_READ );
		la.setCapability( GeometryArray.ALLOW_COORDINATE_READ );
		la.setCapability( GeometryArray.ALLOW_COORDINATE_WRITE );
		la.setCapability( GeometryArray.ALLOW_COUNT_READ );
		la.setCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ );
		la.setCapability( GeometryArray.ALLOW_FORMAT_READ );
		la.setCapability( GeometryArray.ALLOW_NORMAL_READ );
		la.setCapability( GeometryArray.ALLOW_NORMAL_WRITE );
		la.setCapability( GeometryArray.ALLOW_TEXCOORD_READ );
		la.setCapability( GeometryArray.ALLOW_TEXCOORD_WRITE );
		return(la);
	}



	/**
	 * Removes the OUTLINE groups and marks the shape SURFACE whenever polygons is set, regardless
	 * of the type it had before.
	 */
	public void switchToTriangleType() throws IllegalAccessException
	{
		if(polygons == null)
			return;

		removeLineGeometryInternally();
		type = SURFACE;
	}
	
	/**
	 * Asks the Visualizable in the user data to add its owner features to a fresh list.
	 */
	public LinkedList<GmlFeature> getFeatures()
	{
		LinkedList<GmlFeature> ll=new LinkedList<GmlFeature>();
		((Visualizable)getUserData()).getOwnerFeatures( ll );
		return( ll );
	}

	/**
	 * Returns null for missing user data or user data of another kind, such as the OUTLINE string.
	 */
	public Visualizable getVisualizable()
	{
		return getUserData() instanceof Visualizable ? (Visualizable) getUserData() : null;
	}
	
	public void setVisualizable( Visualizable geom )
	{
		setUserData( geom );
	}

	public void setScene( GmlScene3d scene )
	{
		this.scene=scene;
	}

	/**
	 * Does nothing; neither switchOrientation variant changes the geometry.
	 */
	public void switchOrientation( boolean clockwise )
	{		
	}

	/**
	 * Needs the URI that setAppearance stores as the appearance's user data; without it nothing
	 * happens. The texture catalogue of the GML document receives the URI together with this
	 * shape, which as an ImageUser accepts images through deliverImage.
	 */
	private void tryTextureCreation(Portrayal appearance) throws Exception
	{
		if	(	(appearance == null)
			||	(appearance.getUserData() == null)
			||	!(appearance.getUserData() instanceof URI)) return;
			
			ExtendedImageCatalogue eic = getVisualizable().getDocument().getTextureCatalogue();

			URI image = (URI) appearance.getUserData();
			eic.bind( image, this );	
	}

	public byte getType()
	{
		return( type );
	}
	
/**
 * Turns a delivered image into a single-level Texture2D on the current appearance, which must
 * already be set. Images with alpha use RGBA formats and others RGB. The image component is
 * created by reference with y up, texture coordinates outside 0 to 1 are clamped rather than
 * repeated, and transparency settings follow the image's color model.
 */
public void deliverImage(RenderedImage image)
{
	if(image != null)
	{
		Appearance appearance = getAppearance();

		int transparency = image.getColorModel().getTransparency();

		int format = ImageComponent.FORMAT_RGB;
		int formatTexture = Texture.RGB;
		if(image.getColorModel().hasAlpha()) // ist ein RGBA image
		{
			format = ImageComponent.FORMAT_RGBA;
			formatTexture = Texture.RGBA;		
		}
		else
		{
			format = ImageComponent.FORMAT_RGB;
			formatTexture = Texture.RGB;
		}

		ImageComponent2D ic = 
			new ImageComponent2D(
				format, image.getWidth(), image.getHeight(), true, true);
		ic.set(image);

		Texture2D texture = 
			new Texture2D(Texture.BASE_LEVEL, formatTexture, image.getWidth(), image.getHeight());
		texture.setCapability( Texture2D.ALLOW_IMAGE_WRITE );
		texture.setCapability( Texture2D.ALLOW_IMAGE_READ );
		texture.setCapability( Texture2D.ALLOW_FORMAT_READ );
		
		texture.setImage(0, ic);
		texture.setBoundaryColor( new Color4f( 1, 0, 0, 0 ) );
		texture.setBoundaryModeS(Texture.CLAMP);
		texture.setBoundaryModeT(Texture.CLAMP);
			
		appearance.setTexture( texture );		
		
		applyImageTransparency( transparency, appearance );
	}
	else
		System.out.println("deliver image failed!");
} // deliverImage(RenderedImage image)


/**
 * Acts only on TRANSLUCENT and BITMASK images; opaque ones leave the appearance unchanged. Missing
 * attribute objects are created, a new TextureAttributes uses REPLACE so the texture color
 * replaces the shaded color, and both faces are drawn. Existing texture and transparency
 * attributes are reused, and only the transparency mode changes: FASTEST for on/off alpha, BLENDED
 * for graded alpha.
 */
private void applyImageTransparency(int transparency, Appearance appearance)
{
		if( (transparency != Transparency.TRANSLUCENT) && (transparency != Transparency.BITMASK) ) return;
		
			if(appearance.getTextureAttributes() == null )
			{
			 	TextureAttributes textureAttrib = new TextureAttributes();
			 	textureAttrib.setPerspectiveCorrectionMode(
			 		TextureAttributes.NICEST);
			 	textureAttrib.setTextureMode(TextureAttributes.REPLACE  );

				appearance.setTextureAttributes(textureAttrib);
			}

			if(appearance.getPolygonAttributes() == null )
			{
				PolygonAttributes pa = new PolygonAttributes();
				pa.setCapability( PolygonAttributes.ALLOW_OFFSET_READ );
				pa.setCapability( PolygonAttributes.ALLOW_OFFSET_WRITE );
				appearance.setPolygonAttributes(pa);
			}

			appearance.getPolygonAttributes().setPolygonMode( PolygonAttributes.POLYGON_FILL );
			appearance.getPolygonAttributes().setCullFace(PolygonAttributes.CULL_NONE);

			if(appearance.getTransparencyAttributes() == null)
			{
				TransparencyAttributes ta = new TransparencyAttributes();
				ta.setCapability( TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ );
				ta.setCapability( TransparencyAttributes.ALLOW_MODE_READ );
				ta.setCapability( TransparencyAttributes.ALLOW_MODE_WRITE );
				ta.setCapability( TransparencyAttributes.ALLOW_VALUE_READ );

				ta.setTransparency(1);

				appearance.setTransparencyAttributes(ta);
			}
			
			if(transparency == Transparency.BITMASK)
			{
				appearance.getTransparencyAttributes().setTransparencyMode(
					TransparencyAttributes.FASTEST);
			
			}
		
			if(transparency == Transparency.TRANSLUCENT)
			{
				appearance.getTransparencyAttributes().setTransparencyMode(
					TransparencyAttributes.BLENDED);
			}
}

	/**
	 * Fits two texture-coordinate planes so that OBJECT_LINEAR generation, s = planeS·(x,y,z,1)
	 * and t = planeT·(x,y,z,1), reproduces the given s,t pairs at the polygon's points. The points
	 * are all ring points of all polygons in order, paired one by one with the coordinate pairs.
	 * The least-squares solution comes from an SVD pseudo-inverse. Returns null without polygons
	 * or coordinates.
	 */
	private TexCoordGeneration getTCG(double[] texCoords)
	{
		// coordinate dimension min 1 max 4
		int dim = 2;

		// Homogenisierte Koordinate != 1 möglich, maximal 4D
		int u = 4; 

		TexCoordGeneration tcg = null;

		// With dim fixed at 2, the switch reaches the default branch and the generation produces
		// two coordinates.
		switch(dim)
		{
			case 4: tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_4);
			case 3: tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_3);
			default: tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2);
		}

		if((texCoords == null) || (texCoords.length < 1) || (polygons == null)) return null;

      // Closing points are kept, so a ring A,B,C,A contributes four points and is matched with
      // four coordinate pairs.
      java.util.ArrayList<Point3f> pts = new java.util.ArrayList<Point3f>();
      for(Point3f[][] polygon : polygons)
          for(Point3f[] ring : polygon)
             for(Point3f point : ring )
             	pts.add(point);
                          	
    	Point3f[] points = new Point3f[pts.size()];
       pts.toArray(points);
    	pts = null;
       
		int ringPointNum = 0;
		
		// These checks only print warnings; processing continues.
		if((points == null) || (points.length < 4)) System.out.println("NOT ENOUGH POINTS FOUND!");
		if((texCoords == null) || (texCoords.length < 3)) System.out.println("NOT ENOUGH TEXCOORDS FOUND!");

		// Four points, such as a closed triangle P0,P1,P2,P0, are extended to a parallelogram. P0
		// + (P2 - P1) is inserted before the last point, and the pair t0 + (t2 - t1) before the
		// last coordinate pair. For P0=(0,0,0), P1=(1,0,0), P2=(1,1,0) and pairs
		// (0,0),(1,0),(1,1),(0,0), this inserts point (0,1,0) with pair (0,1). At least three
		// pairs are needed, since indexes 4 and 5 are read.
		if((points != null) && (points.length == 4))
		{
			System.out.println("EXTENDING POINTS");
			Point3f point = new Point3f();
			Point3f[] temp = new Point3f[5];
			int i = 0; 
			for(Point3f p : points) temp[i++] = p;
			point.sub(points[2], points[1]); 
			point.add(points[0]); 
			temp[4] = temp[3];
			temp[3] = point;
			points = temp;
			
			double tc[] = new double[texCoords.length + 2];
			tc[texCoords.length] = texCoords[texCoords.length - 2]; 
			tc[texCoords.length + 1] = texCoords[texCoords.length - 1]; 
			for(int index=0; index < (texCoords.length - 2); index+=2)
			{
				tc[index  ] = texCoords[index  ];
				tc[index+1] = texCoords[index+1];
			}
			tc[texCoords.length - 2] = (texCoords[4] - texCoords[2]) + texCoords[0];
			tc[texCoords.length - 1] = (texCoords[5] - texCoords[3]) + texCoords[1];
			texCoords = tc;
		}

		if((points != null) && (texCoords != null))
		{
			// Only as many points as both arrays cover are used, and each row pair below belongs
			// to one point, so the extended four-point case yields 8 rows for the 8 unknowns. With
			// ringPointNum below 1 the row count is negative, and the allocation throws out of
			// this method.
			ringPointNum = points.length <= (texCoords.length / 2) ? points.length : (texCoords.length / 2) ;
			double a[][] = new double[(ringPointNum-1) * dim][dim * u];
			
			// Betrachte erst bis auf den letzten Punkt, da der vordere und hintere gleich sind		
			for(int i=0; i<(ringPointNum-1); ++i)
				for(int j=0; j<dim; ++j)
				switch(u)
				{
					// Fall-through from case 4 fills all four columns. Row 2i holds x, y, z, 1 of
					// point i in columns 0 to 3 for s, and row 2i+1 holds the same values in
					// columns 4 to 7 for t.
					case 4: a[dim * i + j][(u * j) + 3] = 1;
					case 3: a[dim * i + j][(u * j) + 2] = points[i].z;
					case 2: a[dim * i + j][(u * j) + 1] = points[i].y;
					case 1: a[dim * i + j][(u * j) + 0] = points[i].x;
				}

			double l[][] = new double[(ringPointNum-1) * dim][1];

			for(int i = 0; i<(ringPointNum-1); ++i)
			{
				// Right-hand side: row 2i holds s of point i and row 2i+1 its t; the dim 3 and 4
				// branches do not apply while dim is 2.
				l[(dim * i)][0] = texCoords[2*i];				
				if(dim >  1) l[(dim * i) + 1][0] = texCoords[2*i + 1];
				if(dim == 3) l[(dim * i) + 2][0] = 1;
				if(dim == 4) { l[(dim * i) + 2][0] = 0; l[(dim * i) + 3][0] = 1; }
			}


			Matrix A = new Matrix(a);
			Matrix L = new Matrix(l);
			SingularValueDecomposition svd = A.svd();

			Matrix V = svd.getV();
			Matrix S = svd.getS();
			Matrix U = svd.getU();
			// Pseudo-inverse: singular values at or below 1e-5 are set to 0 instead of inverted.
			// Points on one plane make x, y, z and 1 linearly dependent, so a planar polygon's
			// system has a singular value at or near zero that would otherwise blow up the result.
			Matrix S_inv = new Matrix(S.getRowDimension(), S.getColumnDimension());
			double epsilon = 0.00001;
			for(int i=0; i<S_inv.getColumnDimension(); ++i)
			{
				double sigma_i = S.get(i, i);
				if(Math.abs(sigma_i) > epsilon) S_inv.set(i, i, 1/sigma_i);
				else S_inv.set(i, i, 0);
			}		

			Matrix result;
			try
			{
				// V times S_inv times U transposed times L gives the 8 plane coefficients as the
				// least-squares fit with the smallest norm among equal fits.
				result = V.times(S_inv);
				result = result.times(U.transpose());
				result = result.times(L);

				Vector4f planeS = new Vector4f();
				Vector4f planeT = new Vector4f();
				Vector4f planeR = new Vector4f();
				Vector4f planeQ = new Vector4f();
				// For dim 2 the switch starts at case 2: rows 4 to 7 fill planeT, then
				// fall-through fills planeS from rows 0 to 3, and planeR and planeQ stay zero.
				switch(dim)
				{
					case 4:
						switch(u)
						{
							case 4: planeQ.w = (float) result.get(3*u + 3, 0);
							case 3: planeQ.z = (float) result.get(3*u + 2, 0); 
							case 2: planeQ.y = (float) result.get(3*u + 1, 0);
							case 1: planeQ.x = (float) result.get(3*u,     0);
						}
					case 3:
						switch(u)
						{
							case 4: planeR.w = (float) result.get(2*u + 3, 0);
							case 3: planeR.z = (float) result.get(2*u + 2, 0); 
							case 2: planeR.y = (float) result.get(2*u + 1, 0);
							case 1: planeR.x = (float) result.get(2*u,   0);
						}
					case 2:
						switch(u)
						{
							case 4: planeT.w = (float) result.get(u + 3, 0);
							case 3: planeT.z = (float) result.get(u + 2, 0); 
							case 2: planeT.y = (float) result.get(u + 1, 0);
							case 1: planeT.x = (float) result.get(u, 0);
						}
					case 1:
						switch(u)
						{
							case 4: planeS.w = (float) result.get(3, 0);
							case 3: planeS.z = (float) result.get(2, 0); 
							case 2: planeS.y = (float) result.get(1, 0);
							case 1: planeS.x = (float) result.get(0, 0);
						}
				}

				tcg.setPlaneS(planeS);
				tcg.setPlaneT(planeT);
				tcg.setPlaneR(planeR);
				tcg.setPlaneQ(planeQ);
			}
			catch (RuntimeException e) { e.printStackTrace(); }
		}
		else
		{
			System.out.println("MISSING POINTS AND/OR TEXCOORDS");
			return null;
		}
	
		// If the matrix work threw, the exception was printed and the generation is returned with
		// whatever planes were set before it.
		return tcg;
	} // getTCG(double[] texCoords)


} // class GmlShape3d
