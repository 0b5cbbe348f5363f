/*
 * Tracks which Java 3D shapes are selected and highlights them by swapping in a shared selection
 * appearance, restoring each shape's own appearance when it is deselected. Shapes are collected
 * from GML features, scene-graph groups, or passed in one at a time. Each shape is wrapped in a
 * SelectionShape3D that remembers its previous appearance. The replace methods deselect old
 * entries missing from the new set, then select the new set and make it the current selection.
 * clearSelections also fires a null selection event on the scene whose document owns the first
 * selected shape.
 */
package solbelor;

import solbelor.portrayal.VisualWorld;
import solbelor.portrayal.j3d.Portrayal;

import java.awt.Frame;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import ogc.gml.Data;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlFeature;
import ogc.gml.GmlPoint;
import ogc.gml.NodeElement;
import ogc.gml.Visualizable;

/**
 * Keeps track of selected shapes and highlights them.
 */
public class SelectionManagement{
    
    // save all shapes, that are selected
    private HashSet<SelectionShape3D> selection;
    
    // material-appearance highlighting selected shapes
    private Portrayal flagAppearance;
    
    /**
     * Used in clearSelections to find the scene by document file name, and in the constructor to
     * find the highlight portrayal.
     */
    private VisualWorld world;
    /**
     * Wraps a shape and remembers its original appearance while it is selected.
     */
    private class SelectionShape3D implements Comparable<SelectionShape3D>{
        /**
         * The wrapped shape is also what getSelected returns.
         */
        private Shape3D shape;
        /**
         * Appearance to restore on deselect; null when the shape had no appearance or already
         * carried the highlight when wrapped.
         */
        private Appearance appearance;
        private boolean selected;
        
        /**
         * @param s3d
         */
        public SelectionShape3D(Shape3D s3d) {
            // A shape that already shows the highlight, or has no appearance, starts as selected
            // with nothing saved to restore.
            shape = s3d;
            appearance = null;
            selected = true;
            if(shape != null && shape.getAppearance() != null){
                if(!shape.getAppearance().equals(flagAppearance)){
                    appearance = shape.getAppearance();
                    selected = false;
                }
            }
        }
        
        /**
         * The appearance is restored only when the shape allows appearance writes and a saved
         * appearance exists other than the highlight; otherwise the shape stays unchanged.
         */
        public void deselect(){
            if(shape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE)){
                if(appearance != null){
                    if(appearance != flagAppearance){
                        shape.setAppearance(appearance);
                        selected = false;
                    }
                }
            }
        }
        
        public boolean isSelected(){
            return selected;
        }
        
        public Object getUserData(){
            return shape.getUserData();
        }
        
        /**
         * The current appearance is saved just before the highlight replaces it, and a shape
         * already highlighted is left alone so the highlight is never stored as the original.
         */
        public void select(){
            if(shape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE)){
                if(shape.getAppearance() != flagAppearance){
                    appearance = shape.getAppearance();
                    shape.setAppearance(flagAppearance);
                    selected = true;
                }
            }
            
        }
        
        /**
         * Equality means the two wrapped shapes have the same hash code, as decided by compareTo.
         */
        public boolean equals(SelectionShape3D s3d){
            if(this.compareTo(s3d) == 0)
                return true;
            return false;
        }
        
        /**
         * Orders wrappers by their shape's hash code; in the TreeSets built by getShapes, shapes
         * with equal hash codes count as one entry.
         */
        public int compareTo(SelectionShape3D arg0){
            return shape.hashCode() - arg0.shape.hashCode();
        }
    }
    
    public SelectionManagement(Frame parent, VisualWorld world){
        selection = new HashSet<SelectionShape3D>();
        // The highlight portrayal is created in the catalogue only once and then shared by every
        // SelectionManagement on the same world. Java 3D's Material argument order is ambient,
        // emissive, diffuse, specular, shininess, so the reddish colour is emissive.
        if(!world.getPortrayalCatalogue().existsPortrayal("SELECTION")){
            Material material = new Material(new Color3f(0.2f, 0.2f, 0.2f), new Color3f(1.0f, 0.2f, 0.2f),
                    new Color3f(0, 0, 0), new Color3f(1.0f, 1.0f, 1.0f), 1.0f);
            world.getPortrayalCatalogue().generatePortrayal("SELECTION", material);
        }
        flagAppearance = world.getPortrayalCatalogue().getPortrayal("SELECTION");
        this.world = world;
    }
    
    /**
     * add all shapes to the set of selected
     * 
     * @param feature
     */
    public void addSceneObjects(GmlFeature feature){
        if(feature == null){
            return;
        }
        // Collects every shape reachable from the feature, then adds each one, so shapes already
        // highlighted are skipped by select.
        Set<SelectionShape3D> ss3dSet = getShapes(feature);
        for(SelectionShape3D ss3d : ss3dSet){
            addSceneObject(ss3d.shape);
        }
    }
    
    /**
     * add all shapes of a group to the set of selected
     * 
     * @param bg
     */
    public void addSceneObjects(Group bg){
        if(bg == null){
            return;
        }
        // Without the children-read capability the group's children cannot be enumerated, so the
        // call only prints a message and returns.
        if(!bg.getCapability(BranchGroup.ALLOW_CHILDREN_READ)){
            System.out.println("BranchGroup is not selectable :: Capability not set to read children");
            return;
        }
        Set<SelectionShape3D> ss3dSet = getShapes(bg);
        for(SelectionShape3D ss3d : ss3dSet){
            addSceneObject(ss3d.shape);
        }
    }
    
    /**
     * add a shape to the set of selected
     * 
     * @param gs3d
     */
    public void addSceneObject(Shape3D gs3d){
        if(gs3d == null){
            return;
        }
        // A new wrapper saves the shape's current appearance before select applies the highlight.
        SelectionShape3D ss3d = new SelectionShape3D(gs3d);
        if(selection.contains(ss3d)){
            return;
        }
        selection.add(ss3d);
        ss3d.select();
    }
    
    /**
     * replace actual selections by the shapes described by the given list of GmlFeatures
     * 
     * @param features
     */
    public void replaceSceneObjectsBy(List<GmlFeature> features){
        // Built first, so that old entries can be compared against the new selection before any
        // appearance changes.
        HashSet<SelectionShape3D> selection = new HashSet<SelectionShape3D>();
        for(GmlFeature feature : features){
            selection.addAll(getShapes(feature));
        }
        
        // An old entry that is already in the new set is removed and re-added as the existing
        // wrapper; any other old entry is deselected.
        for(SelectionShape3D ss3d : this.selection){
            if(selection.contains(ss3d)){
                selection.remove(ss3d);
                selection.add(ss3d);
            }else{
                ss3d.deselect();
            }
        }
        // The old set is emptied only after all its deselections, and the new set replaces it once
        // every entry is selected.
        this.selection.clear();
        for(SelectionShape3D ss3d : selection){
            ss3d.select();
        }
        this.selection = selection;
    }
    
    /**
     * replace actual selections by the shapes described by a given GmlFeature
     * 
     * @param feature
     */
    public void replaceSceneObjectsBy(GmlFeature feature){
        HashSet<SelectionShape3D> selection = new HashSet<SelectionShape3D>();
        selection.addAll(getShapes(feature));
        
        for(SelectionShape3D ss3d : this.selection){
            if(selection.contains(ss3d)){
                selection.remove(ss3d);
                selection.add(ss3d);
            }else{
                ss3d.deselect();
            }
        }
        this.selection.clear();
        for(SelectionShape3D ss3d : selection){
            ss3d.select();
        }
        this.selection = selection;
    }

    /**
     * replace actual selections by the shapes described in a BranchGroup
     * 
     * @param bg
     */
    public void replaceSceneObjectsBy(BranchGroup bg){
        HashSet<SelectionShape3D> selection = new HashSet<SelectionShape3D>();
        selection.addAll(getShapes(bg));
        
        for(SelectionShape3D ss3d : this.selection){
            if(selection.contains(ss3d)){
                selection.remove(ss3d);
                selection.add(ss3d);
            }else{
                ss3d.deselect();
            }
        }
        this.selection.clear();
        for(SelectionShape3D ss3d : selection){
            ss3d.select();
        }
        this.selection = selection;
    }
    
    /**
     * replace actual selections by the given shape
     * 
     * @param s3d
     */
    public void replaceSceneObjectsBy(Shape3D s3d){
        // The new wrapper is swapped for an existing entry whose shape hash matches, so that the
        // entry keeps its saved appearance.
        SelectionShape3D ss3d = new SelectionShape3D(s3d);
        // deselect all shapes except the given one
        for(SelectionShape3D toClear : this.selection){
            if(!toClear.equals(ss3d)){
                toClear.deselect();
            }else{
                // keep given shape
                ss3d = toClear;
            }
        }
        // clear internal list
        this.selection.clear();
        // select given shape
        ss3d.select();
        // add given shape to selection
        selection.add(ss3d);
    }
    
    /**
     * deselect all shapes and clear the selection
     */
    public void clearSelections(){
        // Without this check an empty set would make iterator().next() throw
        // NoSuchElementException.
        if(selection.isEmpty()){
            return;
        }
        // if something was yet selected,
        // fire selection event of scene
        SelectionShape3D first;
        // Only the first shape's user data is checked; if it is a Gml element, its document's
        // scene gets a null selection event.
        if((first = selection.iterator().next()) != null){
            first.deselect();
            Object obj = first.getUserData();
            if(obj != null && obj instanceof Gml){
                world.getScene(((Gml)obj).getDocument().getFilename()).fireSelectionEvent(null);
            }
        }
        
        // deselect all selected
        for(SelectionShape3D ss3d : this.selection){
            // Every entry is deselected, which restores its saved appearance where one exists and
            // writes are allowed.
            ss3d.deselect();
        }
        // clear list of shapes
        this.selection.clear();
    }
    
    /**
     * get a reference to all shapes actually selected
     */
    public LinkedList<Shape3D> getSelected(){
        // A new list is returned, so changing it does not change the selection.
        LinkedList<Shape3D> shapes = new LinkedList<Shape3D>();
        for(SelectionShape3D ss3d : this.selection){
            shapes.add(ss3d.shape);
        }
        return shapes;
    }
    
    // get all shapes of a group
    // - recursively -
    private Set<SelectionShape3D> getShapes(Group group){
        // A TreeSet, so the result is ordered by shape hash code, and shapes with equal hash codes
        // are kept once.
        Set<SelectionShape3D> parts = new TreeSet<SelectionShape3D>();
        Enumeration<Node> children = group.getAllChildren();
        // A group with no children gives an empty set before the enumeration is read.
        if(group.numChildren() <= 0){
            return parts;
        }
        while(children.hasMoreElements()){
            Node child = children.nextElement();
            if(child instanceof Shape3D){
                parts.add(new SelectionShape3D((Shape3D)child));
            }
            if(child instanceof Group){
                parts.addAll(getShapes((Group)child));
            }
            // Shapes under a Link are taken from its shared group, so shared geometry is collected
            // as well.
            if(child instanceof Link){
                parts.addAll(getShapes(((Link)child).getSharedGroup()));
            }
        }
            
        return parts;
    }
    
    // get shapes of a node element
    // - recursively -
    private Set<SelectionShape3D> getShapes(NodeElement nodeElement){
        Set<SelectionShape3D> parts = new TreeSet<SelectionShape3D>();
        if(nodeElement.hasChildren()){
            Iterator<Element> children = nodeElement.getChildren();
            while(children.hasNext()){
                Element child = children.next();
                // Points are excluded here and skipped with Data in the next branch, so they never
                // add shapes.
                if(child instanceof Visualizable && !(child instanceof GmlPoint)){
                    try{
                        Node node;
                        // A failure while getting a child's node is printed, and the loop goes on
                        // with the next child.
                        if((node = ((Visualizable)child).getJ3DNode()) != null){
                            if(node instanceof Shape3D){
                                SelectionShape3D ss3d = new SelectionShape3D((Shape3D)node);
                                parts.add(ss3d);
                            }
                            if(node instanceof Group){
                                parts.addAll(getShapes((Group)node));
                            }
                            if(node instanceof Link){
                                parts.addAll(getShapes(((Link)node).getSharedGroup()));
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else if(child instanceof Data || child instanceof GmlPoint){
                    continue;
                }else if(child instanceof NodeElement){
                    parts.addAll(getShapes((NodeElement)child));
                }
            }
        }
        return parts;
    }
}
