package solbelor.plugin.operation.treeEditing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;

import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;
import ogc.gml.Parent;

/**
 * TreeNode implements MutableTreeNode to use it as the TreeModel of the JTree
 * component.
 */
public class TreeNode
    implements Serializable, Cloneable, MutableTreeNode, Transferable
{
  private static final long serialVersionUID = -8524129161128840574L;

  /**
   * the child nodes
   */
  private Vector<TreeNode> children;

  /**
   * the gml element of this node.
   */
  private Element content;

  /**
   * the optional parent
   */
  private TreeNode parent;

  /**
   * the tree model container of this node
   */
  private TreeModelContainer treeModel;

  /**
   * Creates a root node for the topmost element below the document that
   * contains the given element.
   * 
   * @param treeModel
   *          the tree model container
   * @param content
   *          any element of the document
   */
  public TreeNode(TreeModelContainer treeModel, Element content)
  {
    this.treeModel = treeModel;
    // Walks up to the element directly below the Document; an element with no parent is used as
    // is.
    while (content.hasParent()
        && !(content.getParentElement() instanceof Document))
    {
      content = (Element) content.getParentElement();
    }
    this.content = content;
    if (content instanceof Parent)
    {
      this.generateSubstructure(content);
    }
    this.parent = null;
  }

  public TreeNode(TreeModelContainer treeModel, Element content,
      TreeNode parent)
  {
    this.treeModel = treeModel;
    // Children are built before content is set; generateSubstructure uses only its argument and
    // the shared model.
    if (content instanceof Parent)
    {
      this.generateSubstructure(content);
    }
    this.content = content;
    this.parent = parent;
  }

  /**
   * Copy a TreeNode node into a new node
   * 
   * @param e
   */
  public TreeNode(TreeNode e)
  {
    this.treeModel = e.treeModel;
    this.content = e.getContent();
    // The child vector is shared, not copied, so changes through either node show in both; the
    // parent is left null.
    this.children = e.children;
  }

  /**
   * check if this node allows other as a child.
   * 
   * @param other
   *          the other element
   * @return true if this element allows other element as child.
   */
  public boolean allowsAsChild(TreeNode other)
  {
    if ((this.content instanceof GmlProperty) && (other.content instanceof Gml))
    {
      return true;
    }
    if ((this.content instanceof Data) && (other.content instanceof Data))
    {
      return true;
    }
    if (this.content instanceof Gml)
    {
      if (other.content instanceof Data)
      {
        return true;
      }
      if (other.content instanceof GmlProperty)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * creates the tree node substructure for any ogc.gml compatible element
   * 
   * @param element
   *          the gml element to create the substructure for
   */
  @SuppressWarnings("unchecked")
  private void generateSubstructure(Element element)
  {
    if (element instanceof NodeElement)
    {
      Iterator<Element> child = ((NodeElement) element).getChildren();
      // With no children the vector stays null, so methods that use children directly fail on such
      // nodes.
      if (child != null && child.hasNext())
      {
        this.children = new Vector<TreeNode>();
        Element next;
        while (child.hasNext())
        {
          // Only Parent elements become tree nodes; leaf elements are left out of the tree.
          if ((next = child.next()) instanceof Parent)
          {
            this.children.addElement(new TreeNode(this.treeModel, next,
                this));
          }
        }
      }
    }
  }

  /**
   * inherited from interface MutableTreeNode
   * 
   * @param aChild
   *          the new child
   * @param childIndex
   *          the index in the childlist to insert to
   */
  public void insert(MutableTreeNode aChild, int childIndex)
  {
    try
    {
      if (this.children == null)
      {
        this.children = new Vector<TreeNode>();
      }
      ((TreeNode) aChild).content.setParent((Parent) this.content);
      // The new element lands before the tree child currently at childIndex, or after the last
      // element when childIndex is the child count.
      int cmIndex = childIndex < this.children.size() ? ((NodeElement) this.content)
          .getIndexOfChild(this.children.elementAt(childIndex).content)
          : ((NodeElement) this.content).countChildren();
      ((NodeElement) this.content).insertChildAt(
          ((TreeNode) aChild).content, cmIndex);
      this.children.insertElementAt((TreeNode) aChild, childIndex);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * adds the new child to this node
   * 
   * @param newChild
   *          the new child to add
   */
  public void add(MutableTreeNode newChild)
  {
    try
    {
      if (this.children == null)
      {
        this.children = new Vector<TreeNode>();
      }
      ((TreeNode) newChild).content.setParent((Parent) this.content);
      ((NodeElement) this.content)
          .addChild(((TreeNode) newChild).content);
      this.children.addElement((TreeNode) newChild);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * removes the child at child position
   * 
   * @param childIndex
   *          the child index to remove
   */
  public void remove(int childIndex)
  {
    // Removes the tree entry and its element. A drop into the same parent leaves the element
    // there twice, so the occurrence that matches this tree position is the one removed.
    Element element = this.children.elementAt(childIndex).content;
    int skip = 0;
    for (int i = 0; i < childIndex; i++)
      if (this.children.elementAt(i).content == element)
        skip++;
    Iterator<Element> iter = ((Parent) this.content).getChildren();
    while (iter.hasNext())
      if (iter.next() == element && skip-- == 0)
      {
        iter.remove();
        break;
      }
    this.children.removeElementAt(childIndex);
    this.treeModel.treeModel.reload();
  }

  /**
   * removes the new child node
   * 
   * @param aChild
   *          the new child
   */
  public void remove(MutableTreeNode aChild)
  {
    ((TreeNode) aChild).content.getParentElement()
        .removeChild(((TreeNode) aChild).content);
    this.treeModel.treeModel.reload();
  }

  /**
   * removes this node from its parent node
   */
  public void removeFromParent()
  {
    this.parent.remove(this);
  }

  /**
   * set the parent of this node
   */
  public void setParent(MutableTreeNode newParent)
  {
    // Null clears the parent; other values are accepted only if their content is a NodeElement,
    // else ignored.
    if (newParent == null)
    {
      this.parent = (TreeNode) newParent;
      return;
    }
    if ((newParent instanceof TreeNode)
        && ((TreeNode) newParent).content instanceof NodeElement)
    {
      this.parent = (TreeNode) newParent;
    }
  }

  /**
   * replace the content element of this node.
   * 
   * @param object
   *          the new element to set.
   */
  public void setUserObject(Object object)
  {
    // Cast before the instanceof check, so a non-Element argument throws ClassCastException.
    Element element = (Element) object;
    if (object instanceof Element)
    {
      // if the new element belongs to another parent, move it in place of the
      // current content.
      if (element.hasParent()
          && !element.getParentElement().equals(
              this.content.getParentElement()))
      {
        // An element owned by another parent is moved under this content's parent in place of the
        // current content.
        element.setParent(this.content.getParentElement());
        try
        {
          this.content.getParentElement().removeChild(this.content);
          this.content.getParentElement().addChild(element);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // Children is null for content built without child nodes.
      if (this.children != null)
      {
        this.children.clear();
      }
      this.content = (Element) object;
      this.generateSubstructure(this.content);
    }
  }

  /**
   * Returns the children of the receiver as an Enumeration.
   * 
   * @return the children of the receiver
   */
  public Enumeration<TreeNode> children()
  {
    if (this.children == null)
      return Collections.emptyEnumeration();
    return this.children.elements();
  }

  /**
   * returns true if this the content is an instance of NodeElement
   */
  public boolean getAllowsChildren()
  {
    return this.content instanceof NodeElement;
  }

  /**
   * Returns the child TreeNode at index.
   * 
   * @param pos
   *          the searched child index
   */
  public javax.swing.tree.TreeNode getChildAt(int pos)
  {
    return this.children.get(pos);
  }

  /**
   * Returns the number of children TreeNodes the receiver contains.
   * 
   * @return the number of children TreeNodes the receiver contains
   */
  public int getChildCount()
  {
    if (this.children == null)
      return 0;
    return this.children.size();
  }

  /**
   * Returns the index of the given child, or -1 if it is not a child of the
   * receiver.
   * 
   * @param child
   *          the searched child
   * @return the index of the child in the receiver.
   */
  public int getIndex(javax.swing.tree.TreeNode child)
  {
    return this.children.indexOf(child);
  }

  /**
   * Returns the receiver's parent
   * 
   * @return Returns the receiver's parent
   */
  public javax.swing.tree.TreeNode getParent()
  {
    return this.parent;
  }

  /**
   * Returns true if the receiver is a leaf: a linking property or a node with
   * an empty child list.
   * 
   * @return Returns true the receiver is a leaf.
   */
  public boolean isLeaf()
  {
    if (this.content instanceof GmlProperty)
    {
      return ((GmlProperty) this.content).isLink();
    }
    // A node whose children vector was never created is shown as expandable, not as a leaf.
    if (this.children == null)
      return false;
    return this.children.isEmpty();
  }

  /**
   * returns text information of the content element. in some cases the qname is
   * returned.
   */
  public String toString()
  {
    String value;
    if (this.content instanceof GmlProperty)
    {
      value = new StringBuilder("> ").append(
          ((GmlProperty) (this.content)).getQualifiedName())
          .append(" <").toString();
    }
    else if (this.content instanceof GmlAbstractGeometry)
    {
      value = ((GmlAbstractGeometry) (this.content)).getQualifiedName();
    }
    else
    {
      value = this.content.toString();
    }
    if (value != null)
    {
      return value;
    }
    // Fallback when the content gives no text.
    return this.content.getClass().getSimpleName();
  }

  /**
   * 
   * @return content
   */
  public Element getContent()
  {
    return this.content;
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException
  {
    // Transfer of tree nodes provides no data or flavors.
    return null;
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors()
  {
    return null;
  }

  /**
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  public boolean isDataFlavorSupported(DataFlavor transferFlavor)
  {
    return false;
  }

  /**
   * @return treeModel
   */
  public TreeModelContainer getTreeModel()
  {
    return this.treeModel;
  }
}
