package solbelor.plugin.operation.treeEditing.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transferable of a dragged tree node; its data is the key under which DndTree.storeObject keeps
 * the node, so it only works within this virtual machine.
 */
public class TransferableTreeNode implements Transferable{

	/**
	 * Flavor of the key string; a JVM-local flavor, so it is not mistaken for plain text.
	 */
	public static DataFlavor MUTABLE_TREENODE_FLAVOR = new DataFlavor(
			DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.String", "tree node key");

	private String key;

	/**
	 * @param key the key returned by DndTree.storeObject for the dragged node
	 */
	public TransferableTreeNode(String key){
		this.key = key;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// A new array on each call, so a caller that changes it cannot change the flavor list.
		return new DataFlavor[] { MUTABLE_TREENODE_FLAVOR };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// DataFlavor.equals compares MIME type and representation class, so an equal flavor built
		// elsewhere is accepted too.
		return MUTABLE_TREENODE_FLAVOR.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor throws, as the Transferable contract requires.
		if(!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return key;
	}
}
