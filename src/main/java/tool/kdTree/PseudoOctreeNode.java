/*
 * Holds one point of a tree in which each node splits space into eight octants around its own
 * point. insert first looks for a stored point within EPSILON on every axis and returns it. Only
 * if there is none does add walk down by octant to an empty slot. Child arrays are created lazily,
 * so a leaf has child null.
 */
package tool.kdTree;

import java.io.Serializable;

import javax.vecmath.Point3f;

public class PseudoOctreeNode implements Serializable {
	
	private static final long serialVersionUID = 8389320387619754L;
	private PseudoOctreeNode child[];
	private Point3f content;
	public static float EPSILON = 0.01f;
	
	public PseudoOctreeNode(Point3f content, PseudoOctreeNode parent) {
		this.content = content;
		this.child = null;
	}
	

	public Point3f insert(PseudoOctreeNode node) {
		
		Point3f near = findNear(node.getContent());
		if (near != null){
			return near;
		}
		return add(node);
	}

	/** Places the node in its octant below this one, once findNear has found no near point. */
	private Point3f add(PseudoOctreeNode node) {
		int index = getSectionIndex(node);
		
		if (child == null) {
			child = new PseudoOctreeNode[8];
			child[index] = node;
			return node.getContent();
		} else if (child[index] != null) {
			return child[index].add(node);
		} else {
			child[index] = node;
			return node.getContent();
		}
	}
	
	private Point3f getContent() {
		return this.content;
	}
	
	/**
	 * Depth-first search for a point whose coordinates each differ from p by at most EPSILON.
	 */
	private Point3f findNear(Point3f p) {
		if (p.epsilonEquals(content, EPSILON)) {
			return content;
		}
		if (child == null) {
			return null;
		}
		boolean[] visited = new boolean[8];
		// Probes the eight corners of a cube of half-size EPSILON around p, so every octant that
		// could hold a match is searched; visited skips octants already searched. Example: content
		// (0,0,0), p (0.005,1,1), EPSILON 0.01 gives corner x values of -0.005 and 0.015, so
		// octants 6 and 5 are both searched.
		for (int corner = 0; corner < 8; corner++) {
			Point3f c = new Point3f(p.x + ((corner & 1) == 0 ? -EPSILON : EPSILON),
					p.y + ((corner & 2) == 0 ? -EPSILON : EPSILON),
					p.z + ((corner & 4) == 0 ? -EPSILON : EPSILON));
			int i = getSectionIndex(new PseudoOctreeNode(c, null));
			if (!visited[i] && child[i] != null) {
				Point3f r = child[i].findNear(p);
				if (r != null) {
					return r;
				}
			}
			visited[i] = true;
		}
		return null;
	}
	
	/**
	 * A zero delta counts as non-negative, so a point on a dividing plane goes to the right, back
	 * or top side; a non-negative z adds 4 to the index.
	 */
	protected int getSectionIndex(PseudoOctreeNode node){
		Point3f nc= node.getContent();
		float deltaX = nc.x-this.content.x;
		float deltaY = nc.y-this.content.y;
		float deltaZ = nc.z-this.content.z;
		
		int index = -1;
		
		if (deltaX < 0) {
			if (deltaY < 0) {
				if (deltaZ < 0) {
					//LEFT FRONT BOTTOM
					index = 3;
				} else {
					//LEFT FRONT TOP
					index = 7;
				}
			} else {
				if (deltaZ < 0) {
					//LEFT BACK BOTTOM
					index = 2;
				} else {
					//LEFT BACK TOP
					index = 6;
				}
			}
		} else {
			if (deltaY < 0) {
				if (deltaZ < 0) {
					//RIGHT FRONT BOTTOM
					index = 0;
				} else {
					//RIGHT FRONT TOP
					index = 4;
				}
			} else {
				if (deltaZ < 0) {
					//RIGHT BACK BOTTOM
					index = 1;
				} else {
					//RIGHT BACK TOP
				    index = 5;
				}
			}
		}
		
		return index;
	}

}
