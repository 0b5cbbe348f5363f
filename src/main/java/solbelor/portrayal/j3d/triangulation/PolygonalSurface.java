/*
 * Turns a flat polygon with holes, given as 3D point rings, into a Java 3D geometry. The
 * constructor first drops repeated points across all rings and then builds an orthonormal basis at
 * the first boundary point: e1 is the plane normal, and e2 and e3 span the plane. getTriangulated
 * projects each ring into 2D in that basis and passes the rings to the Delaunay triangulator. It
 * maps the returned 2D points back into 3D and builds indexed triangles with generated normals. If
 * anything fails, it falls back to a zero-area dummy triangle.
 */
package solbelor.portrayal.j3d.triangulation;

import solbelor.portrayal.j3d.GmlShape3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import delaunay.tuberlin.Delaunay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ogc.gml.Gml;

public class PolygonalSurface
{
	/**
	 * The outer ring is boundary index 0, which is the only boundary entry read. holes keeps one
	 * array per inner ring.
	 */
	ArrayList<Point3f[]> boundary, holes;
	/**
	 * e1 is the unit normal of the plane, while e2 and e3 are the unit in-plane axes used for
	 * projecting and back-projecting.
	 */
	Vector3f e1,e2, e3;
	Point3f referencePoint;
	GmlShape3d shape;

	/**
	 * Holds the number of points projected, across all rings, by the latest getProjectedPoints
	 * call.
	 */
	private int countPkt=0;

	/**
	 * These helpers are static, so every instance shares them.
	 */
	private static Stripifier striptifier = new Stripifier();
	private static NormalGenerator normalGenerator = new NormalGenerator();
	
	
	public PolygonalSurface(){}

	public PolygonalSurface(ArrayList<Point3f[]> aussenkante, ArrayList<Point3f[]> loecher, GmlShape3d shape)
	{
		this.boundary=aussenkante;
		this.holes=loecher;
		this.shape=shape;
		// Duplicates are removed before the basis is built, so getBase picks its three points from
		// the cleaned boundary ring.
		removeDuplicateLocations();
		calculateONB();
	}

	/**
	 * A single HashSet spans all rings, so a point found in the boundary and again in a hole stays
	 * only in the first ring where it appears. Point3f equality compares coordinates exactly.
	 */
	private void removeDuplicateLocations() 
	{
		HashSet<Point3f> points = new HashSet<Point3f>();
		LinkedList<Point3f> puffer = new LinkedList<Point3f>();
		int deleted;
		for(Point3f point:boundary.get(0))
		{
			if(!points.contains(point))
			{
				points.add(point);
				puffer.addLast(point);
			}
		}

		// The warning is printed only when two or more points are dropped. For example, a ring of
		// 5 points with 4 unique ones gives deleted = 1, so nothing is printed.
		if((deleted=boundary.get(0).length-puffer.size())>1)
		{
			System.err.println(
					"Due to the active settings "+deleted+" points are removed by a memory saving routine. \n"
				+	" You can prevent that by decreasing the value for MinimumPointDistance. \n"
				+	" You can edit it in solbelor' main menu: tools-->preferences-->quality");
		}
			
	
		boundary.set(0,puffer.toArray(new Point3f[0]));

		int i=0;
		for(Point3f[] aktuellesTeilpolygon:holes)
		{
			puffer=new LinkedList<Point3f>();
			for(Point3f point:aktuellesTeilpolygon)
			{
				if(!points.contains(point))
				{
					points.add(point);
					puffer.addLast(point);
				}
			}
			
			if((deleted=aktuellesTeilpolygon.length-puffer.size())>1)
			{
				System.err.println(
					"Due to the active settings "+deleted+" points are removed by a memory saving routine. \n " 
					+ " You can prevent that by decreasing the value for MinimumPointDistance. \n " 
					+ " You can edit it in solbelor' main menu: tools-->preferences-->quality");
			}
			
			
			// i steps through the hole positions so that each ring is replaced in place by its
			// deduplicated copy.
			holes.set(i++,puffer.toArray(new Point3f[0]));
		}

	}

	/**
	 * Takes e1 = base0 × base1, e2 = base1 normalized, and e3 = e1 × e2. For example, base0 =
	 * (1,0,0) and base1 = (0,1,0) give e1 = (0,0,1), e2 = (0,1,0) and e3 = (-1,0,0).
	 */
	private void calculateONB() 
	{
		Vector3f[] base = getBase();

		e1=new Vector3f();
		e1.cross(base[0], base[1]);
		e1.normalize();

		e2 = new Vector3f(base[1]);
		e2.normalize();
		e3=new Vector3f();
		e3.cross(e1, e2);
		e3.normalize();
	}

	/**
	 * Needs at least three boundary points. base1 becomes the vector from point 0 to the point
	 * whose angle with base0 has the largest sine, which keeps the two base vectors far from
	 * collinear. Because angle lies in 0..π, each sine is non-negative.
	 */
	private Vector3f[] getBase() 
	{
		Vector3f[] base = new Vector3f[]{new Vector3f(),new Vector3f()};

		Point3f[] points = boundary.get(0);
		referencePoint=points[0];
		//Grundvektoren werden mit den ersten drei Punkten angenommen
		base[0].sub(points[1], points[0]);
		base[1].sub(points[2], points[0]);

		double beta_max = Math.sin(base[0].angle(base[1]));
		double beta;
		//Sinus des Winkels zwischen dem ersten Basisvektor und dem Vektor
		//zum aktuellen Punkt muss maximal werden
		for(int i=2;i<points.length;i++)
		{
  		Point3f currentPoint=points[i];
  		Vector3f referenceVector = new Vector3f(currentPoint);
  		referenceVector.sub(points[0]);
  		beta=Math.sin(base[0].angle(referenceVector));
  		if(Math.abs(beta)>Math.abs(beta_max))
  		{
  			beta_max=beta;
  			base[1]=referenceVector;
  		}
		}

		return base;

	}

	public GeometryArray getTriangulated()
	{
		GeometryArray geometry=null;
		//** Triangulierung erzeugt Dreiecksarray
		Delaunay delaunay;

		// Gives one array of interleaved x,y pairs per ring, in the same order as the rings.
		double[][] projektierteKanten = getProjectedPoints();

		NormalGenerator gg = normalGenerator;	
		int[] indices;
		Point3f[] coordArray;
		double[] punkte;
		int numFaces;
		try
		{
			//** Triangulieren
			delaunay = new Delaunay(projektierteKanten);		

			numFaces=delaunay.getNumFaces();
			indices=delaunay.getIndices();
			punkte=delaunay.getPoints();

			coordArray=getCoordinateArray(punkte);

		}
		catch(RuntimeException e)
		{
			// Any RuntimeException from the triangulator is reported together with the XML line of
			// the source GML, and a dummy geometry is returned.
			System.err.println(	"PolygonalSurface: Intersection detected while triangulating polygonal surface in line "
					+ ((Gml)(shape.getVisualizable())).getXMLLine()+ " . The surface can't be constructed. Dummy geometry is created instead. ");
			
			return dummyGeometry();
		}

		try
		{
			// When no indices come back, the coordinates are treated as a single polygon and
			// handed to GeometryInfo, which indexes it, generates normals and stripifies it.
			if(indices.length > 0)
			{
				IndexedTriangleArray triangleArray = new IndexedTriangleArray(coordArray.length,GeometryArray.COORDINATES, indices.length);
				//** Koordinaten Setzen
				triangleArray.setCoordinates(0, coordArray);
				//** Indizes setzen
				triangleArray.setCoordinateIndices(0,  indices);
				//** Normalen berechnen
				GeometryInfo geometryInfo = new GeometryInfo(triangleArray);
				gg.generateNormals(geometryInfo);
				geometry = geometryInfo.getIndexedGeometryArray();
			}
			else
			{
				System.out.println("POLYGON_ARRAY ["+numFaces+"]");
				GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
				geometryInfo.setCoordinates(coordArray);
				geometryInfo.setStripCounts(new int[]{coordArray.length});
				geometryInfo.indexify();
				gg.generateNormals(geometryInfo);
				striptifier.stripify(geometryInfo);
				geometry = geometryInfo.getIndexedGeometryArray();

			}

			//** Allow access to triangle cordinates
			if(geometry instanceof IndexedTriangleArray)
				geometry.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
			geometry.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
			geometry.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
		}
		catch(IllegalArgumentException e)
		{
			System.err.println(	"PolygonalSurface: Error in line "
								+ ((Gml)(shape.getVisualizable())).getXMLLine()+ " while triangulating. "
								+ "Creating dummy geometry instead. ("+coordArray.length+":"+indices.length+")");
			e.printStackTrace();
			geometry=dummyGeometry();
		}

		return geometry;
	}

	
	//** To create at least an dummy geometry (triangleArray with three vertices)
	private IndexedTriangleArray dummyGeometry() 
	{
		Point3f[] coordArray = new Point3f[3];
		coordArray[0]=new Point3f(0,0,0);
		coordArray[1]=new Point3f(0,0,0);
		coordArray[2]=new Point3f(0,0,0);
		
		int[] indices=new int[3];
		indices[0]=0;
		indices[1]=1;
		indices[2]=2;
		
		IndexedTriangleArray triangleArray = null;
		triangleArray = new IndexedTriangleArray(coordArray.length,GeometryArray.COORDINATES, indices.length);
		//** Koordinaten Setzen
		triangleArray.setCoordinates(0, coordArray);
		//** Indizes setzen
		triangleArray.setCoordinateIndices(0,  indices);
		
		//** Allow access to triangle cordinates
		triangleArray.setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_READ);
		triangleArray.setCapability(IndexedTriangleArray.ALLOW_NORMAL_INDEX_READ);
		triangleArray.setCapability(IndexedTriangleArray.ALLOW_TEXCOORD_INDEX_READ);
		
		return triangleArray;
	}

	/**
	 * Index 0 holds the boundary and indices 1..n hold the holes. Each point p becomes
	 * (e2·(p−ref), e3·(p−ref)). For example, with ref at the origin, e2 = (0,1,0) and e3 =
	 * (-1,0,0), the point (2,3,0) becomes (3,-2).
	 */
	private double[][] getProjectedPoints()
	{
		double[][] projektierteKanten = new double[holes.size()+1][];
		countPkt=0;

		Point3f[] aktuellesTeilpolygon;
		aktuellesTeilpolygon=boundary.get(0);
		projektierteKanten[0]=new double[2*aktuellesTeilpolygon.length];
		int i=0;
		for (Point3f point:aktuellesTeilpolygon)
		{
			Vector3f vektor = new Vector3f(point);
			vektor.sub(referencePoint);

			projektierteKanten[0][i]=e2.dot(vektor);
			projektierteKanten[0][i+1]=e3.dot(vektor);
			i+=2;
			countPkt++;
		}

		for(int j=1;j<=holes.size();j++)
		{
			aktuellesTeilpolygon=holes.get(j-1);
			projektierteKanten[j]=new double[2*aktuellesTeilpolygon.length];
			i=0; 
			for (Point3f point:aktuellesTeilpolygon)
			{
				Vector3f vektor = new Vector3f(point);
				vektor.sub(referencePoint);
				projektierteKanten[j][i]=e2.dot(vektor);
				projektierteKanten[j][i+1]=e3.dot(vektor);
				i+=2;
				countPkt++;
			}
		}

		return projektierteKanten;
	}

	/**
	 * Reverses the projection as ref + x·e2 + y·e3. For example, (3,-2) gives 3·(0,1,0) −
	 * 2·(-1,0,0) = (2,3,0). Any part of the original point along e1 is lost. When the array length
	 * is odd, integer division drops the last value.
	 */
	private Point3f[] getCoordinateArray(double[] punkte) 
	{
		if(punkte.length%2 != 0)
		{
			System.err.println( " PolygonalSurface.getCoordinateArray: Koordinatenarray mu\u00df gerade Anzahl von Elementen haben! ");
			System.err.println( " Letzter Eintrag wird ignoriert. ");
		}
		Point3f[] coordArray = new Point3f[punkte.length/2];
		for(int i=0;i<coordArray.length;i++)
		{
			Point3f p = new Point3f(referencePoint);
			Vector3f v1= new Vector3f(e2);
			v1.scale((float)punkte[2*i]);
			Vector3f v2 = new Vector3f(e3);
			v2.scale((float)punkte[2*i+1]);
			p.add(v1);
			p.add(v2);
			coordArray[i]=p;
		}
		return coordArray;
	}
}
