/*
 * Models, for a JTree, the chain of features that own or link to a feature, with the tree drawn
 * upside down: a node's Swing children are the features above it, and getParent returns the node
 * it was built for. The root node carries no feature; its children come from a geometry's owner
 * features or from a single given feature. Each child's constructor recursively adds its owning
 * feature and the features whose elements link to it, and isOnPath keeps the recursion from
 * revisiting a feature already on the way back to the root.
 */
package solbelor.plugin.picking.info;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.GmlFeature;
import ogc.gml.NodeElement;
import ogc.gml.Visualizable;

public class FeatureInfoTreeNode implements TreeNode {
    /**
     * Swing children of this node: nodes for the owning and linking features.
     */
    private Vector<FeatureInfoTreeNode> parents;
    /**
     * The node this one was created for, returned by getParent; null at the root.
     */
    private TreeNode child;
    private GmlFeature feature;

    public FeatureInfoTreeNode(Visualizable geometry) {
        feature = null;
        child = null;
        LinkedList<GmlFeature> ll = new LinkedList<GmlFeature>();
        geometry.getOwnerFeatures(ll);
        Iterator<GmlFeature> iter = ll.iterator();
        parents = new Vector<FeatureInfoTreeNode>();
        while (iter != null && iter.hasNext()) {
            parents.addElement(new FeatureInfoTreeNode(this, iter.next()));
        }
    }

    public FeatureInfoTreeNode(GmlFeature feature) {
        this.feature = null;
        child = null;
        parents = new Vector<FeatureInfoTreeNode>();
        parents.addElement(new FeatureInfoTreeNode(this, feature));
    }

    /**
     * Assigns feature and child before recursing, since isOnPath on new nodes walks back through
     * them; a feature that refers to itself is thus skipped.
     */
    public FeatureInfoTreeNode(FeatureInfoTreeNode owner, GmlFeature feature) {
        this.feature = feature;
        child = owner;
        parents = new Vector<FeatureInfoTreeNode>();
        if (feature.hasParent() && feature.getParentElement() != null) {
            // When the parent element is not the document, that element's own parent is taken as
            // the owning feature and cast to GmlFeature.
            if (!(feature.getParentElement() instanceof Document)) {
                GmlFeature owning = (GmlFeature) ((NodeElement) feature.getParentElement()).getParentElement();
                if (!isOnPath(owning)) {
                    parents.addElement(new FeatureInfoTreeNode(this, owning));
                }
            }
        }
        // The parent of each linking element is added as a feature that refers to this one.
        // Recursion ends where a feature has neither an owner nor linking objects, or where the
        // feature is already on the path back to the root.
        Iterator<Element> iter = feature.getLinkingObjects();
        // A null iterator adds no nodes; null linking elements and ones without a parent are
        // skipped.
        while (iter != null && iter.hasNext()) {
            NodeElement linking = (NodeElement) iter.next();
            if (linking != null && linking.hasParent() && !isOnPath((GmlFeature) linking.getParentElement())) {
                parents.addElement(new FeatureInfoTreeNode(this, (GmlFeature) linking.getParentElement()));
            }
        }
    }

    /**
     * Walks from this node to the root via getParent; only this path is checked, so the same
     * feature can still appear in sibling branches, or twice under one node when it both owns and
     * links.
     */
    private boolean isOnPath(GmlFeature f) {
        for (TreeNode n = this; n != null; n = n.getParent()) {
            if (n instanceof FeatureInfoTreeNode && ((FeatureInfoTreeNode) n).feature == f) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TreeNode getChildAt(int index) {
        return parents.elementAt(index);
    }

    @Override
    public int getChildCount() {
        return parents.size();
    }

    @Override
    public TreeNode getParent() {
        return child;
    }

    @Override
    public int getIndex(TreeNode index) {
        // Vector.indexOf compares with equals, which this class does not override, so the match is
        // by identity; the result is -1 when the node is not a child.
        return parents.indexOf(index);
    }

    @Override
    public boolean getAllowsChildren() {
        return !parents.isEmpty();
    }

    @Override
    public boolean isLeaf() {
        return parents.isEmpty();
    }

    @Override
    public Enumeration<FeatureInfoTreeNode> children() {
        return parents.elements();
    }

    public GmlFeature getFeature() {
        return feature;
    }

    @Override
    public String toString() {
        // JTree shows this text; the root, having no feature, reads "null".
        if (feature != null) {
            String value = feature.getQualifiedName();
            return value;
        } else {
            return "null";
        }
    }

    /**
     * Prepends each node from this one up to the root, e.g. a node two levels below the root
     * yields [root, a, this], the form setSelectionPath expects.
     */
    public TreePath getTreePath() {
        LinkedList ll = new LinkedList();
        ll.addFirst(this);
        TreeNode parent = child;
        while(parent != null){
            ll.addFirst(parent);
            parent = parent.getParent();
        }
        TreePath tp = new TreePath(ll.toArray());
        return tp;
    }
}
