package solbelor.plugin.picking.info;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;

/**
 * This class is used by a swing JTree. For each node of the tree
 * an instance of this class will be constructed.
 */

public class GeometryInfoTreeNode implements TreeNode {
	
	/**
	 * Builds a parentless node, unlike the three-argument constructor, so getTreePath on it yields
	 * a single-element path.
	 */
	public GeometryInfoTreeNode(GmlProperty property, Gml geometry) throws Exception {

		// Features are excluded here and when collecting children, so the tree only holds geometry
		// under its properties.
		if (geometry instanceof GmlFeature) {
			throw new Exception(
		"GeometryInfoTreeNode(property, geometry) :: GmlFeature not allowed as geometry!");
		}
		
		this.gml = geometry;
		this.role = property;
		
		// build the structure of children...
		this.parent = null;
		this.children = new Vector<TreeNode>();
		
		// A null iterator is treated as no children.
		Iterator<Element> iter = geometry.getChildren();
		while (iter != null && iter.hasNext()) {
			Element prop = iter.next();
			if (prop instanceof GmlProperty) {
				// Unlike the feature constructor, hasChildren is not checked, so getChildren must
				// return a non-null iterator here.
				Iterator<Element> geo = ((NodeElement) prop).getChildren();
					while (geo.hasNext()) {
						Element geom = geo.next();
						if ((geom instanceof Gml) && !(geom instanceof GmlFeature)) {
							children.addElement(new GeometryInfoTreeNode(this, (GmlProperty) prop, (Gml) geom));
						}
				}
			}
		}
	}

	/**
	 * Root constructor; parent stays null so getTreePath stops here.
	 */
	public GeometryInfoTreeNode(GmlFeature feature) {
		
		// This constructor is here for building the root node.
				
		this.gml = feature;
		this.role = null;
		
		// build the structure of children...
		this.parent = null;
		this.children = new Vector<TreeNode>();
		
		Iterator<Element> iter = feature.getChildren();
		while (iter != null && iter.hasNext()) {
			Element prop = iter.next();
			if (prop instanceof GmlProperty && ((NodeElement) prop).hasChildren()) {
				Iterator<Element> geo = ((NodeElement) prop).getChildren();
					while (geo.hasNext()) {
						Element geom = geo.next();
						if ((geom instanceof Gml) && !(geom instanceof GmlFeature)) {
							children.addElement(new GeometryInfoTreeNode(this, (GmlProperty) prop, (Gml) geom));
						}
				}
			}
		}
		
		// Guarantees at least one child so the dialog can always select getChildAt(0).
		if (children.isEmpty()) {
			// this is done when no direct geometry exists...
			children.addElement(new GeometryInfoTreeNode(
					this, 
					null, 
					new GmlGeometry("no direct geometry available")));
		}
	}
	
	// all node creations but root node
	public GeometryInfoTreeNode(GeometryInfoTreeNode owner, GmlProperty property, Gml geometry) {
		this.gml = geometry;
		this.role = property;
		
		// build the structure of children...
		this.parent = owner;
		this.children = new Vector<TreeNode>();
		
		Iterator<Element> iter = geometry.getChildren();
		while (iter != null && iter.hasNext()) {
			Object checker = iter.next();
			// Non-NodeElement children, such as text, are skipped before the cast.
			if (checker instanceof NodeElement) {
				NodeElement prop = (NodeElement) checker;
				if (prop instanceof GmlProperty && prop.hasChildren()) {
					Iterator<Element> geo = prop.getChildren();
						while (geo.hasNext()) {
							Element geom = geo.next();
							if ((geom instanceof Gml) && !(geom instanceof GmlFeature)) {
								children.addElement(new GeometryInfoTreeNode(this, (GmlProperty) prop, (Gml) geom));
							}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------- //
	// Tree Model methods
    // ---------------------------------------------------------------------- //
	/** Returns the child at index childIndex. */
    public javax.swing.tree.TreeNode getChildAt(int childIndex) {
    	return children.elementAt(childIndex);
	}
    /** Returns the number of children. */
    public int getChildCount() {
    	return children.size();
    }
    /** Returns the parent of this node. */
    public javax.swing.tree.TreeNode getParent() {
    	return this.parent;
    }
    /** Returns the index of the given node among the children of this node
     * or -1 if it is not a child of this node. */
    public int getIndex(javax.swing.tree.TreeNode node) {
    	return children.indexOf(node);
    }
    /** Returns true only if this node has any children. */
    public boolean getAllowsChildren() {
    	// Tied to the children list, so an empty node reports it takes no children.
    	return !children.isEmpty();
    }
    /** Returns true only if this node has no children. */
    public boolean isLeaf() {
    	return children.isEmpty();
    }
    /** Returns this node's children as an Enumeration. */
	public Enumeration<TreeNode> children() {
    	return children.elements();
    }
    // ---------------------------------------------------------------------- //
	// End of Tree Model methods
    // ---------------------------------------------------------------------- //
    
	// getters
	public Gml getGml() {
		return this.gml;
	}
	public GmlProperty getRole() {
		return this.role;
	}
	
	public String toString() {
		if (this.gml != null) {
			return this.gml.getQualifiedName();
		}
		// Shown for a node without a Gml object.
		return "null";
	}

	// build the TreePath...
	public TreePath getTreePath() {
		LinkedList<TreeNode> ll = new LinkedList<TreeNode>();
		ll.addFirst(this);
		TreeNode parent = this.parent;
		// Walks up to the root, giving a path root-first, e.g. [root, child, grandchild].
		while (parent != null) {
			//parent could be casted to GeometryInfoTreeNode
			ll.addFirst(parent);
			parent = parent.getParent();
		}
		TreePath tp = new TreePath(ll.toArray());
		return tp;
	}
	
	// private fields
	private Gml gml;
	private GmlProperty role;
	
	// fields for JTree realization
	private Vector<TreeNode> children;
	private TreeNode parent;
}
