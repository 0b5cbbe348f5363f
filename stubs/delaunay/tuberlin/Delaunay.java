/*
 * Stand-in for delaunay.tuberlin.Delaunay of a polygon triangulation library, which no package
 * registry serves: triangulates a polygon with holes through Java 3D's GeometryInfo
 * (com.sun.j3d.utils.geometry).
 */
package delaunay.tuberlin;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3f;

/**
 * The triangulation of a plane polygon with holes. The triangles index the input vertices, all
 * rings one after the other, and are wound like the outer ring.
 */
public class Delaunay {
	private final double[] points;
	private final int[] indices;

	/**
	 * Triangulates a polygon.
	 *
	 * @param rings rings[0] the outer ring, the others holes; each an open ring of interleaved
	 *            u,v coordinates
	 * @throws RuntimeException if the triangulation fails
	 */
	public Delaunay(double[][] rings) {
		int count = 0;
		for (double[] ring : rings)
			count += ring.length / 2;
		points = new double[2 * count];
		Point3f[] coordinates = new Point3f[count];
		int[] stripCounts = new int[rings.length];
		// The first input index of each location, to find the input vertex of an output one.
		Map<Point3f, Integer> inputIndex = new HashMap<Point3f, Integer>();
		int n = 0;
		for (int r = 0; r < rings.length; r++) {
			stripCounts[r] = rings[r].length / 2;
			for (int i = 0; i < stripCounts[r]; i++, n++) {
				points[2 * n] = rings[r][2 * i];
				points[2 * n + 1] = rings[r][2 * i + 1];
				coordinates[n] = new Point3f((float) points[2 * n], (float) points[2 * n + 1], 0);
				if (!inputIndex.containsKey(coordinates[n]))
					inputIndex.put(coordinates[n], n);
			}
		}

		GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		geometryInfo.setCoordinates(coordinates);
		geometryInfo.setStripCounts(stripCounts);
		geometryInfo.setContourCounts(new int[] {rings.length});
		geometryInfo.convertToIndexedTriangles();
		Point3f[] triangulated = geometryInfo.getCoordinates();
		int[] triangulatedIndices = geometryInfo.getCoordinateIndices();

		// Java 3D's triangulator winds the triangles like the outer ring.
		indices = new int[triangulatedIndices.length];
		for (int i = 0; i < indices.length; i++)
			indices[i] = inputIndex.get(triangulated[triangulatedIndices[i]]);
	}

	/** Returns the number of triangles. */
	public int getNumFaces() {
		return indices.length / 3;
	}

	/** Returns three indices into getPoints' vertices for each triangle. */
	public int[] getIndices() {
		return indices;
	}

	/** Returns the input vertices in input order, as interleaved u,v coordinates. */
	public double[] getPoints() {
		return points;
	}
}
