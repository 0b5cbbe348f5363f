/*
 * Stand-in for delaunay.Simplex of a Delaunay triangulation library, which no package registry
 * serves: the vertices of one cell of a triangulation.
 */
package delaunay;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A simplex given by its vertices; three vertices make a triangle.
 *
 * @param <V> the vertex type
 */
public class Simplex<V> {
	private final List<V> vertices;

	public Simplex(V[] vertices) {
		this.vertices = Collections.unmodifiableList(Arrays.asList(vertices.clone()));
	}

	/** Returns the number of vertices less one: 2 for a triangle. */
	public int dimension() {
		return vertices.size() - 1;
	}

	/** Returns the vertices in the order given. */
	public List<V> vertices() {
		return vertices;
	}
}
