package solbelor.gui.preferences;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jdom.Element;

/**
 * An representation of a preference node in the tree
 * 
 */
public class PreferenceNode
		implements
			MutableTreeNode,
			TreeSelectionListener
{
	private PreferencesDialog owner;

	private MutableTreeNode parent;

	private Vector<TreeNode> children;

	private JPanel display;

	private boolean leaf;

	private String name;
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return this.name;
	}

	/**
	 * generates a new PreferenceNode
	 * 
	 * @param owner
	 *           the handling PreferenceDialog
	 * @param parent
	 *           the PreferenceNode parent
	 * @param display
	 *           the JPanel to display
	 * @param leaf
	 *           whether this node is a leaf
	 */
	protected PreferenceNode(PreferencesDialog owner, MutableTreeNode parent, JPanel display, boolean leaf)
	{
		this.owner = owner;
		this.parent = parent;
		this.children = new Vector<TreeNode>();
		this.display = display;
		this.leaf = leaf;
	}
	/**
	 * generates an menu item
	 * @param owner the handling PreferencesDialog
	 * @param parent the parent node
	 * @param node the node to represent
	 * @param leaf whether this menu is a leaf
	 * @return a new MenuItem connected to the dialog
	 * @throws InstantiationException if this node cannot be instanciated
	 * @throws IllegalAccessException if the underlying class is not accessible
	 */
	public static PreferenceNode generate(PreferencesDialog owner, MutableTreeNode parent, Element node, boolean leaf) throws InstantiationException,
			IllegalAccessException
	{
		String id = node.getName();

		PreferenceNode pn = null;
		// Load the class through the class loader in case that it
		// hasn't been loaded already.
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		Class<?> loaded = null;
		PreferencePanel pp = null;
		try
		{
			// The element name is used as a simple class name in this package, so a panel class
			// must match its element name exactly.
			loaded = loader.loadClass("solbelor.gui.preferences." + id);
			// newInstance needs a public no-argument constructor; the class must also implement
			// PreferencePanel, or the cast throws ClassCastException.
			pp = (PreferencePanel) loaded.newInstance();
			if(pp instanceof JPanel)
			{
				pp.setContent(node);
				pn = new PreferenceNode(owner, parent, (JPanel)pp, leaf);
				pn.setName(node.getName());
			}
			else
			{
				throw new InstantiationException("Class does not extend javax.swing.JPanel");
			}
		}
		catch(ClassNotFoundException e)
		{
			// retry with the class loader of the dialog
			loader = owner.getClass().getClassLoader();
			try
			{
				loaded = loader.loadClass("solbelor.gui.preferences." + id);
				pp = (PreferencePanel) loaded.newInstance();
				if(pp instanceof JPanel)
				{
					pp.setContent(node);
					pn = new PreferenceNode(owner, parent, (JPanel)pp, leaf);
					pn.setName(node.getName());
				}
				else
				{
					throw new InstantiationException("Class does not extend javax.swing.JPanel");
				}
			}
			catch(ClassNotFoundException e2)
			{
				System.out.println("solbelor.gui.preferences." + id);
				// A class missing from both loaders gives null rather than an exception, so
				// callers must check the result.
				return null;
			}
		}
		return pn;
	}
	/**
	 * get a PreferenceNode by its name
	 * 
	 * @param name
	 *           the name of the child
	 * @return the node by that name as a TreeNode, or null
	 */
	public TreeNode getChildByName(String name)
	{
		for(int index = 0; index < children.size(); index++)
		{
			// Every child must be a PreferenceNode or this cast throws; the first match by name
			// wins.
			if(((PreferenceNode) children.get(index)).name.equals(name)) 
				return children.get(index);
		}
		return null;
	}
	/**
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public TreeNode getChildAt(int index)
	{
		return children.get(index);
	}
	/**
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount()
	{
		return children.size();
	}
	/**
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent()
	{
		return this.parent;
	}
	/**
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode node)
	{
		return children.indexOf(node);
	}
	/**
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren()
	{
		return !(leaf);
	}
	/**
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf()
	{
		return leaf;
	}
	/**
	 * @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration<TreeNode> children()
	{
		return children.elements();
	}
	/**
	 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
	 */
	public void valueChanged(TreeSelectionEvent tse)
	{
		// Every node listens to the same selections and acts only when it is the last component of
		// the selected path.
		if(tse.getPath().getLastPathComponent().equals(this))
		{
			((PreferencePanel) display).setMaster(owner);
			((PreferencePanel) display).setOwner(owner.getParent());
			owner.setInputPanel(display);
		}
	}
	/**
	 * @see javax.swing.tree.MutableTreeNode#insert(javax.swing.tree.MutableTreeNode,
	 *      int)
	 */
	public void insert(MutableTreeNode node, int index)
	{
		children.insertElementAt(node, index);
	}
	/**
	 * @see javax.swing.tree.MutableTreeNode#remove(int)
	 */
	public void remove(int ceiling)
	{
		children.removeElementAt(ceiling);
	}
	/**
	 * @see javax.swing.tree.MutableTreeNode#remove(javax.swing.tree.MutableTreeNode)
	 */
	public void remove(MutableTreeNode treenode)
	{
		children.removeElement(treenode);
	}
	/**
	 * user objects are not supported
	 * @see javax.swing.tree.MutableTreeNode#setUserObject(java.lang.Object)
	 */
	public void setUserObject(Object object)
	{
	}
	/**
	 * @see javax.swing.tree.MutableTreeNode#removeFromParent()
	 */
	public void removeFromParent()
	{
		// Throws if the node has no parent.
		parent.remove(this);
	}
	/**
	 * @see javax.swing.tree.MutableTreeNode#setParent(javax.swing.tree.MutableTreeNode)
	 */
	public void setParent(MutableTreeNode newParent)
	{
		this.parent = newParent;
	}
	/**
	 * returns the JPanel associated with this node
	 * 
	 * @return the JPanel
	 */
	public JPanel getDisplay()
	{
		return display;
	}
	/**
	 * sets the name of this node
	 * 
	 * @param name
	 *           the name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * gets the nodes preference name
	 * 
	 * @return the preference name of this node
	 */
	public String getName()
	{
		return this.name;
	}

}
