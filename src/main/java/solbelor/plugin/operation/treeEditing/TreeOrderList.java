package solbelor.plugin.operation.treeEditing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import ogc.gml.NodeElement;

/**
 * A list panel to edit the order of the child list of a specified node.
 */
public class TreeOrderList
    extends JScrollPane
{
  private static final long serialVersionUID = -4775772637534186678L;

  /**
   * the list of the nodes children.
   */
  private JList displayList;

  /**
   * the list of the nodes current children
   */
  private ArrayList<TreeNode> childList;

  /**
   * the current node list for the child list.
   */
  private ArrayList<TreeNode> dataList;

  /**
   * the popup items
   */
  private JMenuItem up, down;

  /**
   * the popup menu
   */
  private JPopupMenu pop;

  /**
   * the currently displayed parent node.
   */
  private TreeNode parent;

  /**
   * Creates a new TreeOrderList.
   */
  public TreeOrderList(String name)
  {
    this.setViewportView(this.displayList = new JList());
    this.setBorder(new TitledBorder("node children"));
    this.displayList.setToolTipText("right click on list to move selected up/down");
    this.childList = new ArrayList<TreeNode>();
    this.dataList = new ArrayList<TreeNode>();

    this.pop = new JPopupMenu();
    this.pop.add(this.up = new JMenuItem("move up"));
    this.up.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TreeNode change;
        TreeNode data = (TreeNode) TreeOrderList.this.displayList
            .getSelectedValue();
        int dIndex, cIndex;
        // Moves only if an item above exists; the swap is applied by value in both lists so their
        // order stays consistent.
        if (TreeOrderList.this.displayList.getSelectedIndex() - 1 > -1)
        {
          change = TreeOrderList.this.dataList
              .get(TreeOrderList.this.displayList.getSelectedIndex() - 1);
          // childList holds all children, so the index here can differ from the display index.
          dIndex = TreeOrderList.this.childList.indexOf(data);
          cIndex = TreeOrderList.this.childList.indexOf(change);
          TreeOrderList.this.childList.set(dIndex, change);
          TreeOrderList.this.childList.set(cIndex, data);

          dIndex = TreeOrderList.this.dataList.indexOf(data);
          cIndex = TreeOrderList.this.dataList.indexOf(change);
          TreeOrderList.this.dataList.set(dIndex, change);
          TreeOrderList.this.dataList.set(cIndex, data);

          TreeOrderList.this.displayList.setListData(TreeOrderList.this.dataList.toArray());
          TreeOrderList.this.pop.setVisible(false);
        }
      }
    });

    this.pop.add(this.down = new JMenuItem("move down"));
    this.down.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TreeNode change;
        TreeNode data = (TreeNode) TreeOrderList.this.displayList
            .getSelectedValue();
        int dIndex, cIndex;
        // Only when a next item exists in the displayed list.
        if (data != null && TreeOrderList.this.displayList.getSelectedIndex() + 1 < TreeOrderList.this.dataList.size())
        {
          change = TreeOrderList.this.dataList
              .get(TreeOrderList.this.displayList.getSelectedIndex() + 1);
          dIndex = TreeOrderList.this.childList.indexOf(data);
          cIndex = TreeOrderList.this.childList.indexOf(change);
          TreeOrderList.this.childList.set(dIndex, change);
          TreeOrderList.this.childList.set(cIndex, data);

          dIndex = TreeOrderList.this.dataList.indexOf(data);
          cIndex = TreeOrderList.this.dataList.indexOf(change);
          TreeOrderList.this.dataList.set(dIndex, change);
          TreeOrderList.this.dataList.set(cIndex, data);

          TreeOrderList.this.displayList.setListData(TreeOrderList.this.dataList.toArray());
          TreeOrderList.this.pop.setVisible(false);
        }
      }
    });

    this.displayList.setComponentPopupMenu(this.pop);
    this.displayList.addMouseListener(new MouseListener()
    {

      public void mouseEntered(MouseEvent e)
      {
      }

      public void mouseExited(MouseEvent e)
      {
      }

      public void mousePressed(MouseEvent e)
      {
      }

      public void mouseReleased(MouseEvent e)
      {
      }

      public void mouseClicked(MouseEvent me)
      {
        if (TreeOrderList.this.pop != null
            && TreeOrderList.this.pop.isVisible())
          TreeOrderList.this.pop.setVisible(false);
        // Right click opens the popup only with a selected item.
        if (me.getButton() == MouseEvent.BUTTON3)
        {
          Object data = TreeOrderList.this.displayList
              .getSelectedValue();
          if (data != null)
            TreeOrderList.this.pop.setVisible(true);
        }
      }
    });
    this.displayList.setDragEnabled(true);
  }

  /**
   * set the node whose children to list. only children with NodeElement
   * content are displayed, the child list keeps all children. returns false if
   * nothing is displayed for this node
   * 
   * @param container
   *          the node whose child order to edit
   * @return false if no data exist for this node
   */
  public boolean setData(TreeNode container)
  {
    this.parent = container;
    // With a null container dataList stays null and the old display data remains.
    this.dataList = null;
    this.childList.clear();
    if (this.parent != null)
    {
      ArrayList<TreeNode> nlChildren = new ArrayList<TreeNode>();
      Enumeration<TreeNode> children = container.children();
      TreeNode child;
      while (children.hasMoreElements())
      {
        if ((child = children.nextElement()).getContent() instanceof NodeElement)
        {
          nlChildren.add(child);
        }
        // All children are kept so the full order can be returned, while only NodeElement children
        // are shown.
        this.childList.add(child);
      }
      this.dataList = nlChildren;
    }
    if (this.dataList != null && !this.dataList.isEmpty())
    {
      this.displayList.setListData(this.dataList.toArray());
      return true;
    }
    return false;
  }

  /**
   * get the ordered list for the parent node. this list contains always all
   * children.
   */
  public ArrayList<TreeNode> getList()
  {
    return this.childList;
  }

}
