/*
 * Panel that loads one tree node into controls for its namespace prefix, element type, attributes,
 * child order and value, and writes prefix and value edits back to the node's element. set empties
 * everything through reset, fills the controls from the element and its document, and stores the
 * node only at the end. Because of that, listener calls raised while loading find no node and
 * change nothing.
 */
package solbelor.plugin.operation.treeEditing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import ogc.gml.Data;
import ogc.gml.Namespace;
import ogc.gml.NodeElement;
import ogc.gml.update.ModelElement;

/**
 * Editor panel for the namespace, type, attributes, children and value of a
 * single node
 */
public class Editor
    extends JPanel
{
  private static final long serialVersionUID = -3830858649183651070L;

  /**
   * the combo box for the namespace prefix.
   */
  private JComboBox prefix;

  /**
   * the combo box for the node name.
   */
  private JComboBox typ;

  /**
   * The panel for the nodes attributes.
   */
  private AttributeEditor attributes;

  /**
   * The panel for the nodes value
   */
  private JTextField value;

  /**
   * the Panel for the namespace uri
   */
  private JLabel uri;

  /**
   * the ordered list of the selected nodes children.
   */
  private TreeOrderList children;

  /**
   * the node to edit
   */
  private TreeNode node;

  // GUI components
  private JScrollPane valueScroll;

  /**
   * the namespace prefix has changed event handler
   */
  private ActionListener prefixListener;

  /**
   * Creates a new Editor
   */
  public Editor(Frame multiTree, TreeViewer treeViewer)
  {
    this.setBorder(new TitledBorder("edit node"));
    this.setLayout(new BorderLayout());
    // namespace selector/creator on the top
    JPanel panel = new JPanel(new BorderLayout());
    this.add(panel, BorderLayout.NORTH);

    panel.add(this.uri = new JLabel(""), BorderLayout.NORTH);
    this.uri.setBorder(new TitledBorder("namespace uri"));
    panel.add(this.prefix = new JComboBox(), BorderLayout.WEST);
    this.prefix.setBorder(new TitledBorder("prefix"));
    this.prefix.setEditable(false);

    // Looks up the document namespace for the chosen prefix, assigns it to the element and shows
    // its uri; only element content carries a namespace.
    this.prefixListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        if (Editor.this.node == null)
          return;

        if (!(Editor.this.node.getContent() instanceof NodeElement))
          return;

        NodeElement content = (NodeElement) Editor.this.node.getContent();
        Object item = Editor.this.prefix.getSelectedItem();
        if (item != null && item instanceof String)
        {
          // A disabled prefix box applies no change.
          if (!Editor.this.prefix.isEnabled())
          {
            return;
          }
          content
              .setNamespace(content.getDocument().getNamespace(
                  (String) item));

          Editor.this.uri.setText(content.getNamespace().getUri());
        }
      }
    };

    panel.add(this.typ = new JComboBox(), BorderLayout.CENTER);
    this.typ.setBorder(new TitledBorder("typ"));
    // The box is editable, so it can show a local name that is missing from the listed model
    // element names.
    this.typ.setEditable(true);
    this.attributes = new AttributeEditor();
    this.add(this.attributes, BorderLayout.CENTER);
    this.add((this.children = new TreeOrderList("node children")), BorderLayout.EAST);

    this.value = new JTextField();
    this.value.setEnabled(false);
    // Fires on Enter; the text is written into Data content, and if setValue throws, the trace is
    // printed and the field keeps the typed text.
    this.value.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (Editor.this.node == null)
          return;
        if (Editor.this.node.getContent() instanceof Data)
          try
          {
            ((Data) Editor.this.node.getContent())
                .setValue(Editor.this.value.getText());
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
      }

    });
    this.add((this.valueScroll = new JScrollPane(this.value)), BorderLayout.SOUTH);
    this.valueScroll.setBorder(new TitledBorder("value"));

  }

  /**
   * clears all entries from combo boxes and text fields.
   */
  private void reset()
  {
    // The prefix listener stays detached while the box is emptied here and refilled in set, which
    // attaches it again.
    this.prefix.removeActionListener(this.prefixListener);
    this.node = null;
    this.uri.setText("");
    this.prefix.removeAllItems();
    this.typ.removeAllItems();
    this.attributes.reset();
    this.value.setText("");
    this.value.setEnabled(false);
    this.children.setData(null);
  }

  /**
   * set the node to edit.
   * 
   * @param node
   *          the node to edit.
   */
  public void set(TreeNode node)
  {
    this.reset();
    this.node = null;
    // The node must be non-null and hold NodeElement content, or this line throws.
    NodeElement content = (NodeElement) node.getContent();
    this.attributes.set(content);
    this.children.setData(node);
    // Type choices are the element names of model elements similar to the content's own model
    // element, with the current local name selected.
    Iterator<ModelElement> iter = content.getDocument().getModel()
        .getSimilarModelElements(content.getModel());
    while (iter.hasNext())
      this.typ.addItem(iter.next().getElementName());
    this.typ.setSelectedItem(content.getLocalName());

    // add all available namespaces
    @SuppressWarnings("unchecked")
    Iterator ins = content.getDocument().getNamespaces();
    while (ins.hasNext())
      this.prefix.addItem(((Namespace) ins.next()).getPrefix());
    // The listener is attached only after all prefixes are added; the selection below still finds
    // node null, so the listener returns and the uri is set directly.
    this.prefix.addActionListener(this.prefixListener);
    this.uri.setText((content.getNamespace().getUri()));
    this.prefix.setSelectedItem(content.getNamespace().getPrefix());
    this.value.setEnabled(false);
    this.children.setVisible(true);
    this.valueScroll.setVisible(false);
    // Data content with a non-null value swaps the child list for the value field: a Data element
    // holding 12 shows 12 for editing and hides the children, while any other content keeps the
    // children visible and the value hidden.
    if (content instanceof Data && ((Data)content).getValue() != null)
    {
      this.value.setText(((Data)content).getValue());
      this.value.setEnabled(true);
      this.children.setVisible(false);
      this.valueScroll.setVisible(true);
    }
    this.node = node;
  }
}
