/*
 * Wraps a GML scene object as a Swing tree node whose children are rebuilt from the object's own
 * structure. revalidate walks each GmlProperty child of the wrapped element and makes a child node
 * for every GmlFeature that property holds, recording the property as the child's role. Each new
 * node runs revalidate in its constructor, so the whole subtree is built eagerly. collectSelection
 * walks down this built tree from a node, and getTreePath walks back up through the parent links.
 */
package solbelor.gui.scenetree;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ogc.gml.Data;
import ogc.gml.Element;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;

public class SceneObjectTreeNode implements MutableTreeNode {
	
	/**
	 * Holds the child SceneObjectTreeNode instances in order; every read below casts its elements
	 * back to tree nodes.
	 */
	private DefaultListModel children;
	
	private SceneObjectTreeNode parent;
	
	private NodeElement sceneObject;

	private GmlProperty role;
	
	/**
	 * sceneObject must be non-null, since revalidate calls hasChildren on it at once; role is null
	 * for a root node built directly.
	 */
	public SceneObjectTreeNode(SceneObjectTreeNode parent, GmlProperty role, NodeElement sceneObject){
		this.sceneObject = sceneObject;
		this.parent = parent;
		this.role = role;
		children = new DefaultListModel();
		revalidate();
	}

	@Override
	public void insert(MutableTreeNode node, int index) {
		children.insertElementAt(node, index);
	}

	@Override
	public void remove(int index) {
		children.remove(index);
	}

	@Override
	public void remove(MutableTreeNode node) {
		children.removeElement(node);
	}

	/**
	 * Objects that are neither GmlFeature nor Data are ignored; an accepted one replaces the
	 * wrapped element and rebuilds all children, discarding the previous subtree.
	 */
	@Override
	public void setUserObject(Object node) {
		if (node instanceof GmlFeature || node instanceof Data){
			sceneObject = (NodeElement) node;
			revalidate();
		}
	}

	@Override
	public void removeFromParent() {
		// Needs a parent; on a root node the parent field is null.
		parent.remove(this);
	}

	@Override
	public void setParent(MutableTreeNode node) {
		// Only a SceneObjectTreeNode or null can be stored; any other node type fails the cast.
		parent = (SceneObjectTreeNode)node;
	}

	@Override
	public TreeNode getChildAt(int index) {
		return (TreeNode) children.getElementAt(index);
	}

	@Override
	public int getChildCount() {
		return children.getSize();
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf() {
		return children.isEmpty();
	}

	@Override
	public Enumeration<TreeNode> children() {
		return (Enumeration<TreeNode>) children.elements();
	}

	public void revalidate() {
		// Clearing first means repeated calls rebuild the child list rather than append duplicates
		// to it.
		if (!children.isEmpty()){
			children.removeAllElements();
			children.setSize(0);
		}
		if (sceneObject.hasChildren()){
			Iterator<Element> iter = sceneObject.getChildren();
			while(iter != null && iter.hasNext()){
				Object child = iter.next();
				// Only features nested inside properties become nodes; Data and any other direct
				// children of the element are skipped. For example, a feature with one property
				// holding two features yields two child nodes that share that property as their
				// role.
				if (child instanceof GmlProperty)  {
					GmlProperty role = (GmlProperty) child;
					Iterator<Element> propertyChildren = role.getChildren();
					while (propertyChildren != null && propertyChildren.hasNext()){
						Object propertyChild = propertyChildren.next();
						if (propertyChild instanceof GmlFeature) {
							children.addElement(new SceneObjectTreeNode(this, role, (NodeElement) propertyChild));
						}
					}
				}
			}
		}
	}

	public boolean isData() {
		return this.sceneObject instanceof Data;
	}
	
	public boolean isFeature() {
		return this.sceneObject instanceof GmlFeature;
	}

	public NodeElement getSceneObject() {
		return this.sceneObject;
	}

	public boolean isRoot() {
		if (this.parent == null){
			return true;
		}
		return false;
	}
	
	public String toString(){
		// A node without a role, such as a root, shows just the qualified name; otherwise the text
		// reads like "Name as [member]", with "[linked]" appended when the property is a link.
		if (this.role == null){
			return this.sceneObject.getQualifiedName();
		}
		if (role.isLink()) {
			return new StringBuilder(String.valueOf(this.sceneObject.getQualifiedName())).append(" as [").append(role.getLocalName()).append("][linked]").toString();
		}
		else {
			return new StringBuilder(String.valueOf(this.sceneObject.getQualifiedName())).append(" as [").append(role.getLocalName()).append("]").toString();
		}
	}

	/**
	 * iterates over all child tree nodes and collects tree paths
	 * for the features in the selectedFeatures list.
	 * 
	 * @param selectedFeatures in
	 * @param treePaths out
	 */
	public void collectSelection(List<GmlFeature> selectedFeatures,
			List<TreePath> treePaths) {
		// Data nodes end the descent, so their subtrees are never searched. Matching uses
		// contains, i.e. equals on the features, and a node's path is added before the paths of
		// its children.
		if (this.sceneObject instanceof Data){
			return;
		}
		else {
			if (selectedFeatures.contains(this.sceneObject)){
				treePaths.add(getTreePath());
			}
			Enumeration<?> walker = children.elements();
			while (walker.hasMoreElements()){
				((SceneObjectTreeNode)walker.nextElement()).collectSelection(selectedFeatures, treePaths);
			}
		}
	}

	/**
	 * Builds the path root-first by prepending each ancestor; called on B in root→A→B, it yields
	 * [root, A, B].
	 */
	public TreePath getTreePath() {
		LinkedList<SceneObjectTreeNode> nodes = new LinkedList<SceneObjectTreeNode>();
		nodes.add(this);
		SceneObjectTreeNode parent = this.parent;
		while (parent != null){
			nodes.addFirst(parent);
			parent = parent.parent;
		}
		return new TreePath(nodes.toArray());
	}

}
