/*
 * A MutableTreeNode that pairs one GML element with its matching ModelElement, so a JTree can
 * display and edit a feature's Data children. The root constructor takes the feature's own model.
 * Each child constructor looks up its model by local name in the parent's model and recursively
 * builds nodes for its own Data children, ignoring other child types. Children are kept in a
 * private Vector that insert and remove change without touching the GML, so callers must update
 * both.
 */
package solbelor.gui.featureViews;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import ogc.gml.Attribute;
import ogc.gml.Data;
import ogc.gml.GmlFeature;
import ogc.gml.NodeElement;
import ogc.gml.update.ModelElement;

/**
 * This class represents a Feature like a JTree to edit its SemaNodes;
 * In every Node itself the model is stored to so it can be edited together with the GML;
 * 
 *
 */
public class SemanticTreeNode implements MutableTreeNode {
		private NodeElement gml;
		private ModelElement model;
		private SemanticTreeNode parent;
		private Vector<TreeNode> children;

        /**
         * Creates the root node for the given feature
         */
		public SemanticTreeNode(GmlFeature node){
			this.gml=node;
			this.parent=null;
			children = new Vector<TreeNode>();
			this.model = node.getModel();
			// Recursively builds the whole subtree, as each child constructor calls setChildren in
			// turn.
			setChildren(node.getChildren());
		}
		
		
		public SemanticTreeNode( Data node, SemanticTreeNode parent){
			this.gml = node;
			this.parent=parent;
			children = new Vector<TreeNode>();
			if(parent.getModel()!= null)
				this.model = parent.getModel().getChild(node.getLocalName());
			setChildren(node.getChildren());
		}
		
		private void setChildren(Iterator<?>children) {
			// A null iterator simply yields no children.
			while((children !=null) && (children.hasNext())) {
				Object node = children.next();
				if(node instanceof Data)
					this.children.addElement(new SemanticTreeNode( (Data)node, this));
			}
		}

		public ModelElement getModel() {
			return model;
		}
		
		public void setModel(ModelElement me){
			this.model=me;
		}
		

		public NodeElement getGml() {
			return this.gml;
		}
		
		/*-------------------- implementation--------------------------*/	
		public TreeNode getChildAt(int index) {
			return children.get(index);
		}

		public int getChildCount() {
			return children.size();
		}

		public TreeNode getParent() {
			return parent;
		}

		public int getIndex(TreeNode node) {
			return children.indexOf(node);
		}

		/**
		 * True only when children exist, so an empty node reports that it takes none.
		 */
		public boolean getAllowsChildren() {
			return (!children.isEmpty());
		}

		/**
		 * With a model, the model decides, so a node that has tree children can still show as a
		 * leaf when its model has none. Without a model, only an empty child list makes it a leaf.
		 */
		public boolean isLeaf() {
			if(model == null)
				return children.isEmpty();
			else 
				return (!model.hasChildren());
		}

		public Enumeration<TreeNode> children() {
			return children.elements();
		}

		public void insert(MutableTreeNode child, int index) {
			children.insertElementAt(child, index);
		}

		public void remove(int index) {
			children.remove(index);
		}

		public void remove(MutableTreeNode node) {
			children.removeElement(node);
		}

		/**
		 * Intentionally empty: the wrapped GML element is fixed at construction.
		 */
		public void setUserObject(Object object) {
		}
		
		/**
		 * The root's parent is null, so this works only on child nodes.
		 */
		public void removeFromParent() {
			parent.remove(this);
		}
		
		/**
		 * Any parent that is not a SemanticTreeNode is ignored.
		 */
		public void setParent(MutableTreeNode treeNode) {
			if(treeNode instanceof SemanticTreeNode)
				this.parent =(SemanticTreeNode)treeNode;
		}

		/**
		 * overrides the toString Method so to get the Names and Attributes in
		 * the JTree-Display
		 */
		public String toString(){
			// Appends the attributes' strings, joined by spaces, in brackets after the qualified
			// name; two attributes x and y give "name [x y]". Each array entry is cast to
			// Attribute.
			String value = gml.getQualifiedName();
			Object[] attributes= gml.getAttributes();
			if((attributes != null) && (attributes.length > 0)) {
				String attributeString = "";
				for(Object attribute :attributes)
					attributeString = attributeString + " " + ((Attribute) attribute).toString();
				value = value +" ["+attributeString.trim()+"]";
			}
			return value;
		}
	
}
