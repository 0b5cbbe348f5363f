/*
 * Shows a GML document as a drag-and-drop tree on the left and an editor for the selected node on
 * the right. show builds a TreeNode hierarchy from the document root, places it in a new DndTree,
 * and only then stores that tree's model in the TreeModelContainer the nodes were built with. A
 * selection listener hands each newly selected plugin TreeNode to the editor.
 */
package solbelor.plugin.operation.treeEditing;

import solbelor.plugin.operation.treeEditing.dnd.DndTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ogc.gml.Document;
import ogc.gml.Gml;

public class TreeViewer extends JSplitPane {

	private static final long serialVersionUID = -1706649989548727950L;

	private TreeNode root;
	private JTree tree;
	private JScrollPane treeScrollPane;
	private Editor editor;
	
	public TreeViewer(String title, TreeEditorDialog ted){
		super();
		this.setBorder(new TitledBorder(title));
		this.setLeftComponent(treeScrollPane = new JScrollPane(tree = new JTree()));
		treeScrollPane.setBorder(new TitledBorder("document object model"));
		
		JPanel jp = new JPanel(new BorderLayout());
		// The editor's owner frame comes from the dialog's tree editing operation, so the dialog
		// must already hold that operation when this viewer is built.
		jp.add(editor = new Editor(ted.getTreeEditingOperation().getFrame(), this) , BorderLayout.CENTER);	
		this.setRightComponent(jp);
		editor.setBorder(new TitledBorder("selected node"));
		
		this.setDividerLocation(0.5);
		
		// Stays null until show is called; the initial JTree is an empty placeholder.
		root = null;
	}
	
	public void show(Document gml){
		
		TreeModelContainer tmc = new TreeModelContainer();
		
		// The nodes get the container before any model exists; its treeModel is filled in two
		// lines later, once the DndTree has created its model.
		root = new TreeNode(tmc, gml.getRoot());
				
		// Each call replaces the whole tree with a new DndTree, so listeners from an earlier
		// document go with the old tree.
		this.treeScrollPane.setViewportView(tree=new DndTree(root));
		tmc.treeModel = (DefaultTreeModel) tree.getModel();
		
		tree.addTreeSelectionListener(new TreeNodeEditingListener());
	}
	
	
	
	public void show(Gml gml){
		this.show(gml.getDocument());
	}
	
	private class TreeNodeEditingListener implements TreeSelectionListener{

		@Override
		public void valueChanged(TreeSelectionEvent tse) {
			
			// Null when the selection is cleared, in which case the editor keeps its last node.
			TreePath nlsp = tse.getNewLeadSelectionPath();
			if(nlsp != null){
				javax.swing.tree.TreeNode tn = (javax.swing.tree.TreeNode) nlsp.getLastPathComponent();
				// Other javax.swing.tree.TreeNode types in the path are ignored.
				if(tn instanceof TreeNode){
					editor.set((TreeNode)tn);
				}
			}
		}
		
	}
	
	
	
	
}
