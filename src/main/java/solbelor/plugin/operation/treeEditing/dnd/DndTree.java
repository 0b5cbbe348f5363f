/*
 * A JTree that is both a drag source and a drop target for its own nodes, and that scrolls row by
 * row while a drag nears its visible edge. Every constructor wires the same drag gesture
 * recognizer and TreeDropTargetListener. The listener's dragEnter fills the package-visible scroll
 * fields that autoscroll then reads and moves. A static registry, shared by all instances, maps
 * generated string keys to objects; restoring a key removes its entry.
 */
package solbelor.plugin.operation.treeEditing.dnd;

import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.util.LinkedHashMap;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class DndTree extends JTree implements Autoscroll{

	private static final long serialVersionUID = -6764892026107118514L;

	/**
	 * Null until the first dragEnter sets it.
	 */
	Insets insets;
    int top;
    int bottom;
    int topRow;
    int bottomRow;
    
    /**
     * Static and unsynchronized; entries never restored stay in the map.
     */
    private static LinkedHashMap<String, Object> objectRegistry = new LinkedHashMap<String, Object>();
    private static long id = 0;
    
	public DndTree(){
		super();
		
		 DragSource dragSource = DragSource.getDefaultDragSource();
		 
		 dragSource.createDefaultDragGestureRecognizer(
		 	   this,
		 	   DnDConstants.ACTION_COPY_OR_MOVE,
		 	   new TreeDragGestureListener());
		 

		 new DropTarget(
		 	this,
		 	new TreeDropTargetListener(this));	
	}
	
	public DndTree(TreeNode root){
		super(root);
		
		 DragSource dragSource = DragSource.getDefaultDragSource();
		 
		 dragSource.createDefaultDragGestureRecognizer(
		 	   this,
		 	   DnDConstants.ACTION_COPY_OR_MOVE,
		 	   new TreeDragGestureListener());
		 

		 new DropTarget(
		 	this,
		 	new TreeDropTargetListener(this));	
		
	}
	
	public DndTree(TreeModel tm) {
		super(tm);
		
		 DragSource dragSource = DragSource.getDefaultDragSource();
		 
		 dragSource.createDefaultDragGestureRecognizer(
		 	   this,
		 	   DnDConstants.ACTION_COPY_OR_MOVE,
		 	   new TreeDragGestureListener());
		 

		 new DropTarget(
		 	this,
		 	new TreeDropTargetListener(this));	
	}

	@Override
	public Insets getAutoscrollInsets() {
		
		return insets;
	}

	@Override
	public void autoscroll(Point p) {
		
		// Uses a 10 pixel margin inside the visible part. Example: tree location y of -200 and a
		// parent height of 400 give top 210 and bottom 590.
		top = Math.abs(this.getLocation().y) + 10;
        bottom = top + this.getParent().getHeight()-20;

        if (p.y < top) {
        	// Post-decrement: scrolls to the current top row, then moves the marker one row up;
        	// the bottom marker moves by one as well, so both stay one step apart per call.
        	int next = this.topRow--;
        	this.bottomRow++;
        	
            this.scrollRowToVisible(next);

        } else if (p.y > bottom) {
        	int next = this.bottomRow++;
        	this.topRow--;
        	
            this.scrollRowToVisible(next);
        }		
	}
	
	
	/**
	 * Keys are the counter's decimal values, "0", "1", "2", and so on, increasing for the life of
	 * the program.
	 */
	public static String storeObject(Object o){
		String id;
		objectRegistry.put(id = String.valueOf(DndTree.id++),o);
		return id;
	}
	
	public static Object restoreObject(String id){
		// One-shot: a second call with the same key returns null.
		return objectRegistry.remove(id);
	}
}
