/*
 * Handles drops on a DndTree. dragEnter records the visible extent and insets that
 * DndTree.autoscroll uses. drop resolves the transferred key through DndTree.restoreObject to the
 * dragged TreeNode, then adds a node built from it to the tree model, either as a child of the
 * target or before the target under the target's parent. When allowsAsChild refuses the element,
 * addElement and insertElement set the static MyDragSourceListener.remove_on_move to null instead.
 */
package solbelor.plugin.operation.treeEditing.dnd;

import solbelor.plugin.operation.treeEditing.TreeNode;

import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

	class TreeDropTargetListener implements DropTargetListener{

	    private final DndTree tree;

	    TreeDropTargetListener(DndTree tree) {
	        this.tree = tree;
	    }

	    /*
	            Drop Target Listener handlers. Used to support autoscroll feature
	    */

	    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {

            // Inside a scrolled viewport the tree's y location is zero or negative, so its
            // absolute value is the first visible pixel; bottom adds the viewport height.
            tree.top = Math.abs(tree.getLocation().y);
            tree.bottom = tree.top + tree.getParent().getHeight();
            tree.topRow = tree.getClosestRowForLocation(0, tree.top);
            tree.bottomRow = tree.getClosestRowForLocation(0, tree.bottom);

            // Row markers and insets are recomputed on every new drag entering the tree, keeping
            // autoscroll based on the current scroll position.
            tree.insets = new Insets(tree.top + 10, 0, tree.bottom - 10, tree.getWidth());
        }

	    public void dragExit(DropTargetEvent dropTargetEvent)
	    {
	    }
	    public void dragOver(DropTargetDragEvent dropTargetDragEvent)
	    {

	    }
	    public void dropActionChanged
	    (DropTargetDragEvent dropTargetDragEvent)
	    {}

	    /*
	        Looks up the tree path under the drop location. Dropping on an inner
	        node adds the dragged node as its child or, if not allowed there,
	        inserts it next to the target. Dropping on a leaf inserts the dragged
	        node next to the leaf if its parent allows it.
	    */

	    public synchronized void drop(DropTargetDropEvent dropTargetDropEvent) {
	        Point location = dropTargetDropEvent.getLocation ();
	        TreePath path = tree.getPathForLocation
	                (location.x, location.y);
	        // A drop on empty space below the rows ends here with neither acceptDrop nor
	        // rejectDrop called.
	        if (path == null) {
	            return;
	        }
	        Object node = path.getLastPathComponent();
	        // Rejects any path whose last component is not the plugin TreeNode type.
	        if (node == null || !(node instanceof TreeNode)) {
	        	System.out.println("Can't drop on a leaf");
	        	dropTargetDropEvent.rejectDrop();
	            return;
	        }
	        TreeNode parent = null;
	        if(((TreeNode)node).isLeaf() == false){

		        Transferable tr = dropTargetDropEvent.getTransferable();
		        try
		        {
		            // the transferred data is the registry key of the dragged node
		            if ( tr.isDataFlavorSupported
		                (TransferableTreeNode.MUTABLE_TREENODE_FLAVOR) )
		            {
		                dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_MOVE |
		                	    DnDConstants.ACTION_COPY);

		                Object userObject = tr.getTransferData(TransferableTreeNode.MUTABLE_TREENODE_FLAVOR);

		                // Target with a parent: the dragged node becomes its child if allowed,
		                // otherwise a sibling placed before it if the parent allows that,
		                // otherwise addElement is tried again, which fails the same check and only
		                // clears remove_on_move.
		                if(((TreeNode)node).getParent() != null){
		                	parent = (TreeNode) ((TreeNode)node).getParent();

		                	TreeNode tn = (TreeNode) DndTree.restoreObject((String) userObject);

		                	if(((TreeNode)node).allowsAsChild(tn)){
		                		addElement(path, tn);
		            	    } else if(parent.allowsAsChild(tn)){
		            	    	// insertNodeInto at the target's own index shifts the target down,
		            	    	// so the new node lands just before it. Example: target at index 2
		            	    	// gives the new node index 2 and the target index 3.
		            	    	insertElement(parent, parent.getIndex((TreeNode) node), tn);
		            	    } else{
		            	    	addElement(path, tn);
		            	    }

		                } else {
		                	// The target is the root, so only adding as a child is possible.
		                	addElement(path, DndTree.restoreObject((String) userObject));
		                }

		            dropTargetDropEvent.dropComplete(true);
		            } else {
		                // unsupported data flavor: reject the drop
		                System.err.println("Rejected");
		                dropTargetDropEvent.rejectDrop();
		            }
		        }
		        catch (IOException io)
		        {
		            io.printStackTrace();
		            dropTargetDropEvent.rejectDrop();
		        }
		        catch (UnsupportedFlavorException ufe)
		        {
		            ufe.printStackTrace();
		            dropTargetDropEvent.rejectDrop();
		        }
	        } else {

	        	if(((TreeNode)node).getParent() != null){
	        		Transferable tr = dropTargetDropEvent.getTransferable();
	            	parent = (TreeNode) ((TreeNode)node).getParent();

	            	Object userObject;
					try {
						dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_MOVE |
								DnDConstants.ACTION_COPY);
						// No flavor check in this branch; an unsupported flavor surfaces as the
						// caught UnsupportedFlavorException.
						userObject = tr.getTransferData(TransferableTreeNode.MUTABLE_TREENODE_FLAVOR);

						// Removes the key from the registry, so the dragged node can be restored
						// only once even when the insert below is refused.
						TreeNode tn = (TreeNode) DndTree.restoreObject((String) userObject);

						if(parent.allowsAsChild(tn)){
	                    	insertElement(parent, parent.getIndex((TreeNode) node), tn);
	                    	dropTargetDropEvent.dropComplete(true);
		            	    return;
		                }
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The drop was accepted above, so a refusal or read failure completes it as failed.
					dropTargetDropEvent.dropComplete(false);
					return;
	        	}
	        	// Reached when the leaf has no parent.
	        	dropTargetDropEvent.rejectDrop();
	        }

	    }

		/**
		 * Builds a new TreeNode from the element and appends it as the last child of the path's
		 * end node. Going through DefaultTreeModel notifies the JTree so the new row appears.
		 */
		private void addElement(TreePath path, Object element){

			TreeNode parent = (TreeNode) path.getLastPathComponent();
			if(parent.allowsAsChild((TreeNode) element)){

				TreeNode node = new TreeNode((TreeNode)element);
				node.setParent(parent);

			    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

			    // childCount as index appends; a target with 3 children puts the node at index 3.
			    model.insertNodeInto(node, parent, parent.getChildCount());
			} else {
				MyDragSourceListener.remove_on_move = null;
			}

		}

		private void insertElement(TreeNode parent, int insertAt, Object element){

			if(parent.allowsAsChild((TreeNode) element)){

				// Unlike addElement, after building the new node this clears the dragged element's
				// user object, so only the inserted node keeps it.
				TreeNode node = new TreeNode((TreeNode)element);

				((TreeNode) element).setUserObject(null);

				node.setParent(parent);

				System.out.println("Insert: "+node+" to "+parent);

			    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

			    model.insertNodeInto(node, parent, insertAt);

			} else {
				MyDragSourceListener.remove_on_move = null;
			}
		}
	}
