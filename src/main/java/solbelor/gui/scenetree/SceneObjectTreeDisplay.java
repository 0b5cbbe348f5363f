/*
 * Lists the GML documents of a visual world in a combo box and shows the element tree of the
 * chosen one in a JTree, keeping tree and scene selection in step. applyWorld stores the world and
 * selection manager and calls revalidate, which refills the combo from the world's GmlScene3d
 * scenes. Choosing an entry builds a SceneObjectTreeNode tree, and show wires selection, popup and
 * mouse listeners to it. Tree selections are pushed to SelectionManagement, while handleSelection
 * maps selected shapes or elements back to tree paths. The panel sits in its side of the split
 * pane only while at least one document is listed.
 */
package solbelor.gui.scenetree;

import solbelor.SolbelorViewer;
import solbelor.SelectionManagement;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualSelectionListener;
import solbelor.portrayal.VisualWorld;
import solbelor.portrayal.j3d.GmlShape3d;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Group;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;
import ogc.gml.Parent;

public class SceneObjectTreeDisplay
extends JPanel
implements VisualSelectionListener
{
	private static final long	serialVersionUID = 6851722306334052266L;
	private	JComboBox			scenes;
	private JScrollPane			tree_scroll;
	/**
	 * Empty placeholder tree; show replaces it in the scroll pane's viewport.
	 */
	private JTree				feature_content;

	private		VisualWorld					world;
	private		JTree						tree;
	/**
	 * Null until a document is chosen; handleSelection walks it to find paths.
	 */
	private		SceneObjectTreeNode			root;
	private 	SelectionManagement			selectionManagement;
	private														SolbelorViewer		owner;
	/**
	 * A fresh popup is created on every call to show.
	 */
	private														FeatureInfoPopup		fip;
	private		JSplitPane									parent;
	/**
	 * Only "left" or "right" ever attach or detach the panel; any other value leaves the split
	 * pane untouched.
	 */
	private		String 										side;

	public SceneObjectTreeDisplay(final		SolbelorViewer	owner		,
								  final		JSplitPane			parent		,
								  final		String				side)
	{
		super();
		this.owner		= owner;
		this.parent		= parent;
		this.side		= side;
		initialize();
		// The panel starts detached and is attached by revalidate once a document is listed.
		detach();
	}	

	private void detach()
	{
		if("left".equals(this.side))
		{
			this.parent.setLeftComponent(null);
			this.parent.revalidate();
		}
	
		if("right".equals(this.side))
		{
			this.parent.setRightComponent(null);
			this.parent.revalidate();
		}
	}
	
	private	void apply()
	{
		if("left".equals(this.side))
		{
			this.parent.setLeftComponent(this);
			this.parent.revalidate();
		}
		
		if("right".equals(this.side))
		{
			this.parent.setRightComponent(this);
			this.parent.revalidate();
		}
	}
	
	private void initialize()
	{
		this.setLayout(new BorderLayout());
		
		scenes = new JComboBox();
		scenes.addActionListener(new ActionListener()
										{
												public void actionPerformed(final ActionEvent arg0)
												{
													try
													{
														performSceneChange();
													}
													catch(final Exception e){e.printStackTrace();}
												}												
										});
		
		this.feature_content	= new JTree();
		this.tree_scroll		= new JScrollPane(this.feature_content);
		
		this.add(scenes, 		BorderLayout.NORTH	);
		this.add(tree_scroll,	BorderLayout.CENTER	);
		
		root = null;
	}

	
	protected void performSceneChange() throws Exception
	{
		// Requires applyWorld to have supplied selectionManagement before any scene change.
		selectionManagement.clearSelections();
		
		final	Document		doc = (Document)scenes.getSelectedItem();
		Object temp;
		
		if(doc == null)	return;
		
		if((temp = doc.getRoot()) == null)
		{
			return;
		}
		
		// The tree is built from the document root, cast to NodeElement, with no parent node.
		root = new SceneObjectTreeNode(null, null, (NodeElement)temp);
		
		this.show(new JTree(root));
	}
	
	

	public void applyWorld(	final	VisualWorld	world, 
							final 	SelectionManagement	selectionManagement)
	{
		this.world = world;
		this.selectionManagement = selectionManagement;
		revalidate();
	}
	
	public void revalidate()
	{
		// Overrides Swing's revalidate without calling super; until applyWorld sets a world it
		// does nothing.
		if(this.world == null) return;
		
		this.detach();
		
		Object obj;
		
		Iterator<VisualScene3d> iter = world.getScenes();
		
		scenes.removeAllItems();
		
		while(iter.hasNext())
		{
			obj = iter.next();
			
			// Only GmlScene3d scenes contribute an entry, namely their GML document.
			if(obj instanceof GmlScene3d)
				scenes.addItem(((GmlScene3d)obj).getGml());
		}
		
		if(scenes.getItemCount() > 0)
		{
			apply();
			// Selecting index 0 fires the combo's action listener, which builds the tree for that
			// document.
			scenes.setSelectedIndex(0);
		}
	}
	
	
	public void show(final JTree _tree)
	{
		tree = _tree;
		
		// Assumes the tree's default renderer; icons load from paths relative to the working
		// directory.
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)tree.getCellRenderer();
		renderer.setOpenIcon(new ImageIcon("icon/box.gif"));
		renderer.setClosedIcon(new ImageIcon("icon/cube.gif"));
		renderer.setLeafIcon(new ImageIcon("icon/cube2.gif"));
		
		this.tree_scroll.setViewportView(tree);
		
		
		tree.addTreeSelectionListener(new TreeSelectionListener(){

			public void valueChanged(final TreeSelectionEvent tse) 
			{
				final	TreePath[]		path		=	tree.getSelectionPaths();
				Object					lpc;
				Object					feature;				
				final List<GmlFeature>	features	=	new LinkedList<GmlFeature>();
				Object					item;

				if(path != null && path.length > 0)
				{				
				
					// Distinct GmlFeature objects from all selected paths are gathered; for
					// example, selecting a feature row and a non-feature row yields a one-element
					// list.
					for(int i = 0; i < path.length; i++)
					{
						lpc		= path[i].getLastPathComponent();
						item	= ((SceneObjectTreeNode)lpc).getSceneObject();
											
					
						if(item instanceof GmlFeature)
						{
							if(!features.contains(feature = item))
							{
								features.add((GmlFeature)feature);
							}
						}
					}

					selectionManagement.replaceSceneObjectsBy(features);
				}
				else
					selectionManagement.clearSelections();
			}
			
		});
		
		// The popup receives the world's portrayal catalogue for its semantics dialog.
		tree.setComponentPopupMenu(fip = new FeatureInfoPopup(this.owner, "", world.getPortrayalCatalogue()));
		
		tree.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent me) {
				// Any click first hides an open popup.
				if(fip != null && fip.isVisible() == true) fip.setVisible(false);
					
				if(me.getButton() == MouseEvent.BUTTON3)
				{
					if(tree.getRowForLocation(me.getX(), me.getY())>-1)
					{
						final TreePath tp = tree.getPathForLocation(me.getX(), me.getY());
						if(tp!=null)
						{
							final Object tpc = tp.getLastPathComponent();
							if(tpc instanceof SceneObjectTreeNode)
							{
								final Object content = ((SceneObjectTreeNode)tpc).getSceneObject();
								// A right click on a feature row sets the feature and shows the
								// popup; other rows leave it hidden.
								if(content instanceof GmlFeature && content != null)
								{
									fip.setFeature((GmlFeature)content);
									fip.setVisible(true);
								}
							}
						}
					}
				}
			}

			public void mouseEntered(MouseEvent event) {	}
			public void mouseExited(MouseEvent event) {	}

			public void mousePressed(final MouseEvent me) 
			{
				if(tree.getRowForLocation(me.getX(), me.getY())>-1)
				{
					// A press on a row reuses the click logic and then moves the popup to the
					// pointer's screen position.
					this.mouseClicked(me);
					fip.setLocation(me.getLocationOnScreen());
				}
			}
			
			public void mouseReleased(MouseEvent event) {	}
			
		});
		
		int rc = tree.getRowCount();
		
		// rc is read once, so rows revealed by expansion beyond the first rc indices stay
		// collapsed.
		for(int i = 0; i < rc; i++)	tree.expandRow(i);
		
	}
	
	public	void handleSelection(final Object source)
	{	
		if(source == null)
		{
			tree.clearSelection();
			return;
		}
		
		// A "DELETE" string from the popup's delete handler rebuilds the document list and tree;
		// other strings are ignored.
		if(source instanceof String)
		{
			if(((String)source).equals("DELETE"))
				revalidate();
		
		}
		
		if(source instanceof Group)
		{
			if(((Group)source).numChildren()>0)
			{
				// Each child is handled recursively; since setSelectionPaths replaces the
				// selection, the last shape's paths win.
				Enumeration<?> children = ((Group)source).getAllChildren();
				
				while(children.hasMoreElements()) handleSelection(children.nextElement());
			}
		}
		
		GmlShape3d gs3d;
		
		if(source instanceof GmlShape3d)
		{
			gs3d = (GmlShape3d)source;
			
			LinkedList<GmlFeature>	features = new LinkedList<GmlFeature>();
			
			// The shape's owner features are matched against the tree by root.collectSelection.
			gs3d.getVisualizable().getOwnerFeatures(features);
			
			List<TreePath>			tPaths = new LinkedList<TreePath>();
			
			root.collectSelection(features, tPaths);
			
			Iterator<TreePath> iter = tPaths.iterator();
			TreePath[] paths = new TreePath[tPaths.size()];
			int			index = 0;
			
			while(iter.hasNext())
				paths[index++] = iter.next();
			
			tree.setSelectionPaths(paths);

			// The view scrolls to the last collected path.
			if(paths != null && paths.length > 0)
				tree.scrollPathToVisible(paths[paths.length - 1]);
			
			tree.revalidate();
			tree.repaint();

			return;
		}
		

		if(source instanceof NodeElement)
		{
			final Parent parent = ((NodeElement)source).getParentElement();
			LinkedList<GmlFeature>	features = new LinkedList<GmlFeature>();
			
			((GmlProperty)parent).getOwnerFeatures(features);
			
			List<TreePath>			tPaths = new LinkedList<TreePath>();
			
			root.collectSelection(features, tPaths);
			
			Iterator<TreePath> iter = tPaths.iterator();
			TreePath[] paths = new TreePath[tPaths.size()];
			int			index = 0;
			
			while(iter.hasNext())
				paths[index++] = iter.next();
			
			tree.setSelectionPaths(paths);
			
			if(paths != null && paths.length > 0) 
				tree.scrollPathToVisible(paths[paths.length - 1]);
			
			tree.revalidate();
			tree.repaint();
			
			return;
		}
		
	}
}
