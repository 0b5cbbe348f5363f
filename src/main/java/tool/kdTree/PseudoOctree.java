/*
 * Deduplicates 3D points: insert returns a stored point within EPSILON of the candidate, or else
 * stores and returns the candidate; the first point becomes the root.
 */
package tool.kdTree;

import java.io.Serializable;

import javax.vecmath.Point3f;

public class PseudoOctree implements Serializable{
	
	private static final long serialVersionUID = -593007741619101801L;
	PseudoOctreeNode root;
	
	public PseudoOctree() {

	}
	
	public Point3f insert(Point3f candidate) {
		if (root == null) {
			root = new PseudoOctreeNode(candidate, null);
			return candidate;
		} else {
			return root.insert(new PseudoOctreeNode(candidate, null));
		}
	}

}
