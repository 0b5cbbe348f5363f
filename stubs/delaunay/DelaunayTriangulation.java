/*
 * Stand-in for delaunay.DelaunayTriangulation of a Delaunay triangulation library, which no
 * package registry serves: triangulates the placed points with JTS
 * (org.locationtech.jts.triangulate).
 */
package delaunay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

/**
 * The Delaunay triangulation of an initial triangle's vertices and of the points placed into it.
 * Stop lines cut out the triangles they cross. Points with equal coordinates count once, as the
 * first one placed.
 */
public class DelaunayTriangulation {
	private final GeometryFactory factory = new GeometryFactory();
	private final Map<Coordinate, Pnt> points = new LinkedHashMap<Coordinate, Pnt>();
	private final List<Pnt[]> stopLines = new ArrayList<Pnt[]>();
	private List<Simplex<Pnt>> triangles;

	/**
	 * @param initialTriangle a triangle enclosing all points to place; its vertices become
	 *            vertices of the triangulation
	 */
	public DelaunayTriangulation(Simplex<Pnt> initialTriangle) {
		for (Pnt p : initialTriangle.vertices())
			delaunayPlace(p);
	}

	/** Adds a point to the triangulation. */
	public void delaunayPlace(Pnt p) {
		Coordinate c = new Coordinate(p.coord(0), p.coord(1));
		if (!points.containsKey(c))
			points.put(c, p);
		triangles = null;
	}

	/** Removes every triangle whose interior a segment of the polyline crosses. */
	public void removeStopLine(Pnt[] polyline) {
		stopLines.add(polyline);
		triangles = null;
	}

	/** Returns the triangles, each with its vertices as placed. */
	public Iterable<Simplex<Pnt>> triangles() {
		if (triangles == null)
			triangulate();
		return triangles;
	}

	private void triangulate() {
		DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
		builder.setSites(points.keySet());
		triangles = new ArrayList<Simplex<Pnt>>();
		for (Object triangle : builder.getSubdivision().getTriangleCoordinates(false)) {
			Coordinate[] corners = (Coordinate[]) triangle;
			Pnt[] vertices = new Pnt[3];
			for (int i = 0; i < 3; i++)
				vertices[i] = points.get(corners[i]);
			triangles.add(new Simplex<Pnt>(vertices));
		}
		for (Pnt[] polyline : stopLines) {
			Coordinate[] line = new Coordinate[polyline.length];
			for (int i = 0; i < line.length; i++)
				line[i] = new Coordinate(polyline[i].coord(0), polyline[i].coord(1));
			Geometry stopLine = factory.createLineString(line);
			for (Iterator<Simplex<Pnt>> it = triangles.iterator(); it.hasNext();) {
				// Interior of the line meets interior of the triangle.
				if (stopLine.relate(toPolygon(it.next()), "T********"))
					it.remove();
			}
		}
	}

	private Geometry toPolygon(Simplex<Pnt> triangle) {
		Coordinate[] ring = new Coordinate[4];
		for (int i = 0; i < 3; i++) {
			Pnt p = triangle.vertices().get(i);
			ring[i] = new Coordinate(p.coord(0), p.coord(1));
		}
		ring[3] = ring[0];
		return factory.createPolygon(ring);
	}
}
