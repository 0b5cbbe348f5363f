package solbelor.plugin.operation.treeEditing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ogc.gml.Attribute;
import ogc.gml.Namespace;
import ogc.gml.NodeElement;

/**
 * AttributeEditor edits the values, types and namespaces of node attributes.
 */
public class AttributeEditor
    extends JPanel
{
  private static final long serialVersionUID = 3721200592548571619L;

  /**
   * the combo box for the attribute namespace prefix.
   */
  private JComboBox prefix;

  /**
   * the combo box for the attribute name.
   */
  private JComboBox typ;

  /**
   * The panel for the attribute value
   */
  private JTextField value;

  /**
   * the Panel for the namespace uri
   */
  private JLabel uri;

  /**
   * The panel for the edit controls.
   */
  private JPanel editPanel;

  /**
   * the list of objects attributes
   */
  private JList attributes;

  /**
   * the scroll pane for the attributes
   */
  private JScrollPane attributeScroll;

  /**
   * the node whose attributes to edit.
   */
  private NodeElement node;

  /**
   * creates a new attribute editor.
   */
  public AttributeEditor()
  {
    this.setBorder(new TitledBorder("attributes"));
    this.setLayout(new BorderLayout());
    this.attributes = new JList();
    this.attributes.addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        // Cleared by set() while the list is refilled, so selection events fired during reset and
        // setListData do not write into a half-loaded node.
        if (node == null)
          return;
        Object item = AttributeEditor.this.attributes.getSelectedValue();
        // Only Attribute items are copied into the edit fields; any other list entry leaves them
        // unchanged.
        if (item != null && item instanceof Attribute)
        {
          AttributeEditor.this.value
              .setText(((Attribute) item).getValue());
          AttributeEditor.this.typ
              .setSelectedItem(((Attribute) item).getLocalName());
          AttributeEditor.this.prefix.setSelectedItem(((Attribute) item)
              .getNamespace().getPrefix());
          // Selecting an attribute re-enables the panel even if set() had disabled it.
          AttributeEditor.this.setEnabled(true);
        }
      }
    });
    this.attributeScroll = new JScrollPane(this.attributes);
    this.attributeScroll.setBorder(new TitledBorder("applied attributes"));
    this.add(this.attributeScroll, BorderLayout.CENTER);

    this.editPanel = new JPanel(new GridLayout(4, 1));
    this.editPanel.setBorder(new TitledBorder("selected attribute"));

    this.typ = new JComboBox();
    this.typ.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        // Name changes are only checked for a loaded node and a String item; nothing is written
        // back to the attribute.
        if (AttributeEditor.this.node == null)
          return;
        Object item = AttributeEditor.this.typ.getSelectedItem();
        if (item == null)
          return;
        if (!(item instanceof String))
          return;
      }
    });
    this.typ.setEditable(true);
    this.editPanel.add(this.prefix = new JComboBox());
    this.prefix.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Guard against the events fired by removeAllItems and addItem while set() fills the
        // prefix box.
        if (AttributeEditor.this.node == null)
          return;
        Object item = AttributeEditor.this.prefix.getSelectedItem();
        Object attr = AttributeEditor.this.attributes.getSelectedValue();
        // Needs both a String prefix and a selected attribute; the namespace is looked up in the
        // node's document by prefix.
        if (item != null && item instanceof String && attr != null)
        {
          ((Attribute) attr).setNamespace((AttributeEditor.this.node
              .getDocument().getNamespace((String) item)));
          AttributeEditor.this.uri.setText(((Attribute) attr)
              .getNamespace().getUri());
        }
      }
    });
    this.editPanel.add(this.uri = new JLabel());
    this.editPanel.add(this.typ);
    this.editPanel.add(new JScrollPane(this.value = new JTextField()));
    this.add(this.editPanel, BorderLayout.SOUTH);
  }

  /**
   * clears all entries from combo boxes and text fields.
   */
  public void reset()
  {
    this.prefix.removeAllItems();
    this.uri.setText("");
    this.typ.removeAllItems();
    this.value.setText("");
    this.attributes.setListData(new Object[0]);
  }

  /**
   * set the node whose attributes to edit.
   * 
   * @param node
   *          the node whose attributes to edit.
   */
  public void set(NodeElement node)
  {
    // Cleared first so listener callbacks fired while the lists are rebuilt return early; restored
    // only after filling.
    this.node = null;
    if (node == null)
    {
      this.setEnabled(false);
      return;
    }
    // A node without an attribute array is kept but leaves the panel emptied and disabled.
    if (node.getAttributes() != null)
    {
      this.reset();
      this.attributes.setListData(node.getAttributes());

      // add the available namespaces
      Iterator<Namespace> ins = node.getDocument().getNamespaces();
      while (ins.hasNext())
        this.prefix.addItem(ins.next().getPrefix());

      // add the attribute names
      Object att[] = node.getAttributes();
      for (int i = 0; i < att.length; i++)
        this.typ.addItem(((Attribute) att[i]).getLocalName());
      // Set before selecting index 0 so that selection event fills the edit fields.
      this.node = node;

      // trigger events
      if (node.countAttributes() > 0)
        this.attributes.setSelectedIndex(0);

      this.setEnabled(true);
      return;
    }
    this.node = node;
    this.reset();
    this.setEnabled(false);
  }

  /**
   * Set the enabled state for all components of this panel
   * 
   * @param enabled
   *          the enabled state for all components of this panel
   */
  @Override
  public void setEnabled(boolean enabled)
  {
    // Propagated by hand because disabling a JPanel does not disable its child components.
    super.setEnabled(enabled);
    this.attributes.setEnabled(enabled);
    this.prefix.setEnabled(enabled);
    this.typ.setEnabled(enabled);
    this.uri.setEnabled(enabled);
    this.value.setEnabled(enabled);
  }
}
