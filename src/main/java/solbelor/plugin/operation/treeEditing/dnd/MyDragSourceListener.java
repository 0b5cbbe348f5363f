package solbelor.plugin.operation.treeEditing.dnd;

import solbelor.plugin.operation.treeEditing.TreeNode;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

/**
 * Drag source listener of a DndTree; when a move ends successfully it takes the dragged node out
 * of its old parent node and its element out of the old parent element.
 */
public class MyDragSourceListener implements DragSourceListener{

	/**
	 * The dragged node; the drop code clears it when it refuses the node, so nothing is removed.
	 */
	public static TreeNode remove_on_move;

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		TreeNode node = remove_on_move;
		remove_on_move = null;
		if(node == null || !dsde.getDropSuccess() || (dsde.getDropAction() & DnDConstants.ACTION_MOVE) == 0)
			return;
		TreeNode oldParent = (TreeNode) node.getParent();
		// Removes the tree entry and its element, and reloads the tree model.
		oldParent.remove(oldParent.getIndex(node));
	}
}
