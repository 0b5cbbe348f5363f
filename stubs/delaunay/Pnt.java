/*
 * Stand-in for delaunay.Pnt of a Delaunay triangulation library, which no package registry
 * serves: a 2D point that carries the index of the vertex it stands for.
 */
package delaunay;

/**
 * A point in the plane with an index; the index is negative unless set.
 */
public class Pnt {
	private final double[] coordinates;
	private int index = -1;

	public Pnt(double x, double y) {
		coordinates = new double[] {x, y};
	}

	/** Returns coordinate i: 0 for x, 1 for y. */
	public double coord(int i) {
		return coordinates[i];
	}

	/** Returns this point minus p, with no index. */
	public Pnt subtract(Pnt p) {
		return new Pnt(coordinates[0] - p.coordinates[0], coordinates[1] - p.coordinates[1]);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** Returns the index set, or -1 if none was set. */
	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return "Pnt(" + coordinates[0] + ", " + coordinates[1] + ")";
	}
}
