package solbelor.plugin.operation.treeEditing.dnd;

import solbelor.plugin.operation.treeEditing.TreeNode;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Starts the drag of the selected node of a DndTree; the root is never dragged.
 */
public class TreeDragGestureListener implements DragGestureListener{

	public void dragGestureRecognized(DragGestureEvent dge) {
		// The drag takes the selected node, which need not be the one under the pointer.
		TreePath path = ((JTree) dge.getComponent()).getSelectionPath();
		if(path == null || !(path.getLastPathComponent() instanceof TreeNode))
			return;
		TreeNode node = (TreeNode) path.getLastPathComponent();
		// The root has no parent to be removed from on a move.
		if(node.getParent() == null)
			return;
		// The node stays in the registry under its key until the drop takes it out.
		String key = DndTree.storeObject(node);
		// Set before startDrag so that dragDropEnd finds it.
		MyDragSourceListener.remove_on_move = node;
		dge.startDrag(null, new TransferableTreeNode(key), new MyDragSourceListener());
	}
}
