/*
 * A Swing panel that shows the local name, leaf value and value type of one selected
 * SemanticTreeNode, with buttons to rename it, set its value, add child data nodes or leaves,
 * reorder its children and delete it. setSemantics stores the selected node and enables the
 * buttons that fit its element type. Each button listener then works on that stored node, changing
 * the GML element, the tree node and, where one exists, the model. Afterwards most listeners ask
 * the FeatureSemanticDialog to rebuild, or to refresh after a reorder. Captions come from a
 * resource bundle that setLocale loads and updateLabels applies.
 */
package solbelor.gui.featureViews;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

import ogc.gml.Data;
import ogc.gml.Element;
import ogc.gml.GmlFeature;
import ogc.gml.NodeElement;
import ogc.gml.update.ModelElement;

/**
 * This class represents the GUI Element for editing the
 * Selected GmlElement;
 * 
 *
 */
public class SemanticEditor extends JPanel {

	private static final long serialVersionUID = 9198675000586206844L;
	/**
	 * Used only to warn when the label bundle or one of its keys cannot be found.
	 */
	private final static Logger log = Logger
	.getLogger(SemanticEditor.class.getCanonicalName());

	/** path for localized labels */
	private final static String RessourceLocation = "config.i18n.SemanticEditor.labels";

	/** resource bundle for localized labels */
	private ResourceBundle localizedLabels = null;

	/** flag representing whether this class has already been initialized */
	private boolean initialized = false;

	/**
	 * Kept as a field so updateLabels can change the title after construction.
	 */
	private TitledBorder titleBorder;

	private JLabel nodeName, value, datatype;
	private JButton rename, add_node, add_leaf, delete, changeChildOrder,
	changeDatatype, set;
	private FeatureSemanticDialog fsd;
	/**
	 * Set by setSemantics and read without a null check by every listener, so a node must be
	 * selected before a listener runs.
	 */
	private SemanticTreeNode node;
	private Frame frame;
	/**
	 * Built once and reused as the content of each reorder dialog; setData refills it with the
	 * current children.
	 */
	private OrderList orderList;

	/**
	 * Lays the panel out on a GridBagLayout with seven rows. Rows 0 to 2 hold a label in a scroll
	 * pane spanning three columns, with a button at gridx 3. Rows 3 to 6 hold full-width buttons
	 * spanning four columns. One constraints object is reused, so weightx, weighty, gridx, gridy
	 * and gridwidth are set again before every add.
	 */
	public SemanticEditor(Frame frame, FeatureSemanticDialog fsd) {
		super();
		this.fsd = fsd;
		GridBagLayout gridbag = new GridBagLayout();
		this.setLayout(gridbag);

		titleBorder = new TitledBorder("Editor");
		this.setBorder(titleBorder);
		this.frame = frame;

		orderList = new OrderList(this);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		// Preferred size for each of the three label scroll panes.
		Dimension d = new Dimension(200, 35);

		// line 1, rename
		nodeName = new JLabel("node name");
		nodeName.setBorder(new LineBorder(Color.BLUE, 1, true));
		nodeName.setBackground(Color.WHITE);
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;

		JScrollPane sc = new JScrollPane(nodeName);
		add(sc, c);
		sc.setPreferredSize(d);

		rename = new JButton("rename this");
		// Most buttons start disabled and stay so until setSemantics enables those that fit the
		// selected element.
		rename.setEnabled(false);
		rename.addActionListener(new RenameActionListener());
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth = 1;
		add(rename, c);

		// line 2, set value
		value = new JLabel("value");
		value.setBorder(new LineBorder(Color.BLUE, 1, true));
		value.setBackground(Color.WHITE);
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		sc = new JScrollPane(value);
		add(sc, c);
		sc.setPreferredSize(d);

		set = new JButton("set value");
		set.addActionListener(new SetActionListener());
		set.setEnabled(false);
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 3;
		c.gridy = 1;
		c.gridwidth = 1;
		add(set, c);

		// line change datatype
		datatype = new JLabel("datatype");
		datatype.setBorder(new LineBorder(Color.BLUE, 1, true));
		datatype.setBackground(Color.WHITE);
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		sc = new JScrollPane(datatype);
		add(sc, c);
		sc.setPreferredSize(d);

		changeDatatype = new JButton("change datatype");
		changeDatatype.addActionListener(new SetActionListener());
		changeDatatype.setEnabled(false);
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 3;
		c.gridy = 2;
		c.gridwidth = 1;
		add(changeDatatype, c);

		// line 3a, add leaf
		DefaultTreeCellRenderer defRend = new DefaultTreeCellRenderer();
		Icon leafIcon = defRend.getLeafIcon();
		add_leaf = new JButton("add leaf", leafIcon);
		add_leaf.setEnabled(false);
		add_leaf.addActionListener(new AddLeafActionListener());
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 4;
		add(add_leaf, c);

		// line 3b, add node
		Icon nodeIcon = defRend.getDefaultOpenIcon();
		add_node = new JButton("add node", nodeIcon);
		add_node.setEnabled(false);
		add_node.addActionListener(new AddNodeActionListener());
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 4;
		add(add_node, c);

		// line 4 change order
		changeChildOrder = new JButton("change nodes child order");
		// Unlike the other buttons, this one starts enabled before any node is selected.
		changeChildOrder.setEnabled(true);
		changeChildOrder
		.addActionListener(new ChangeChildOrderActionListener());
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 4;
		add(changeChildOrder, c);


		// line 5 delete this
		delete = new JButton("delete this");
		delete.setEnabled(false);
		delete.addActionListener(new RemoveActionListener());
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 4;
		add(delete, c);
		// setLocale applies captions only once this flag is true, because until here the label and
		// button fields are still null; calls made earlier only load the bundle.
		initialized = true;
		I18n.registerForL10n( this );
	}


	/*
	 * Method to set the selected SemanticTreeNode and all its Data-Elements
	 */
	public void setSemantics(SemanticTreeNode node) {
		// Stores the node that every later button action works on.
		this.node = node;
		NodeElement e = node.getGml();
		nodeName.setText(e.getLocalName());
		// A Data element with a non-null value is treated as a leaf: set is enabled and child
		// actions are disabled. With a null value it is treated as an inner node: set is disabled,
		// the add and reorder buttons are enabled, and the datatype shows "unknown". For any other
		// element type, only the name label changes and the buttons keep their previous state.
		if (e instanceof Data) {
			rename.setEnabled(true);
			delete.setEnabled(true);
			String val = ((Data) e).getValue();

			if (val != null) { // the Node is a Leaf...
				value.setText(val);
				set.setEnabled(true);
				add_node.setEnabled(false);
				add_leaf.setEnabled(false);
				changeChildOrder.setEnabled(false);
				// Shows the simple class name of the typed value; a Double value, for example,
				// shows "Double".
				datatype.setText(((Data) e).getTypedValue().getClass().getSimpleName());
			} else { // the Node is a Node...
				value.setText("");
				set.setEnabled(false);
				add_node.setEnabled(true);
				add_leaf.setEnabled(true);
				changeChildOrder.setEnabled(true);
				datatype.setText("unknown");
			}
		}

		// A GmlFeature is the root, so rename and delete are turned off while adding and
		// reordering children stay on. The datatype label is left as it was.
		if (e instanceof GmlFeature) {
			rename.setEnabled(false);
			delete.setEnabled(false);
			value.setText("");
			set.setEnabled(false);
			add_node.setEnabled(true);
			add_leaf.setEnabled(true);
			changeChildOrder.setEnabled(true);
		}
	}


	////////////////  ACTION LISTENERS /////////////////

	/*
	 * deletes the selected tree Node
	 */
	private class RemoveActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The GML element is fetched before the tree node is unlinked. It is then removed from
			// its GML parent so the tree and the GML stay in step before the rebuild.
			NodeElement ne = node.getGml();
			node.removeFromParent();
			ne.getParentElement().removeChild(ne);
			fsd.rebuild();
		}
	}


	/*
	 * the add_node Button (DATA node -> only DataElements allowed as children Elements
	 */		
	private class AddNodeActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// An editable combo box also lets the user type a name that the model does not
			// suggest.
			JComboBox choices = new JComboBox();
			choices.setEditable(true);
			if (node.getModel() != null) {
				Iterator iter = node.getModel().getDataNodeChildName();
				while (iter.hasNext()) {
					choices.addItem(iter.next());
				}
			}
			int choice = JOptionPane.showConfirmDialog(frame, choices,
					"please choose name of data node",
					JOptionPane.OK_CANCEL_OPTION);
			// Cancel, or closing the dialog, returns before any change or rebuild.
			if (choice != JOptionPane.OK_OPTION) 
				return;

			Object selected = choices.getSelectedItem();
			// Null when nothing was chosen or typed. In that case nothing is added, but the dialog
			// is still rebuilt.
			String localname = selected == null ? null : selected.toString();
			if (localname != null) {
				Data d = new Data(localname);
				d.setParent(node.getGml());
				// Registers an unknown name in the model so that the child node built next can
				// find a model entry under that name.
				if ((node.getModel() != null)
						&& (node.getModel().getChild(localname) == null)) {
					node.getModel().addChild(new ModelElement(localname, 99));
				}
				try {
					// If addChild throws, the tree insert is skipped and only the stack trace is
					// printed. Any model entry added above stays in place.
					node.getGml().addChild(d);
					node.insert(new SemanticTreeNode(d, node), node
							.getChildCount());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			fsd.rebuild();
		}

	}


	/*
	 * the add_leaf Button (DATA leaf)
	 */		
	private class AddLeafActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JComboBox choices = new JComboBox();
			choices.setEditable(true);
			if (node.getModel() != null) {
				Iterator iter = node.getModel().getDataLeafChildNames();
				while (iter.hasNext()) {
					choices.addItem(iter.next());
				}
			}

			int choice = JOptionPane.showConfirmDialog(frame, choices,
					"please choose name of data node",
					JOptionPane.OK_CANCEL_OPTION);
			if (choice != JOptionPane.OK_OPTION) 
				return;

			Object selected = choices.getSelectedItem();
			String localname = selected == null ? null : selected.toString();
			if (localname != null) {
				Data d = new Data(localname);
				d.setParent(node.getGml());
				try {
					// An empty, non-null value is set here, so setSemantics later treats this
					// element as a leaf rather than an inner node.
					d.setValue("");
					if (node.getModel() != null) {
						if (node.getModel().getChild(localname) == null) {
							node.getModel().addChild(new ModelElement(localname, 99));
						}
					}
					node.getGml().addChild(d);
					node.insert(new SemanticTreeNode(d, node), node
							.getChildCount());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			fsd.rebuild();
		}
	}


	/*
	 * the rename button
	 */	
	private class RenameActionListener implements ActionListener {
		/**
		 * When the parent has no model, only the name is changed; the editor disables rename on
		 * the root, so the parent here is always a SemanticTreeNode.
		 */
		public void actionPerformed(ActionEvent e) {
			// The field is prefilled with whatever the name label currently shows.
			JTextField input = new JTextField(nodeName.getText());
			int choice = JOptionPane.showConfirmDialog(frame, input,
					"rename node", JOptionPane.OK_CANCEL_OPTION);
			if (choice != JOptionPane.OK_OPTION) 
				return;

			// The parent is cast without a check, which relies on rename being disabled for the
			// root. A new name is added to the parent's model, and this node is attached to it,
			// only when the parent has a model and lacks that name. If the name already exists,
			// the node keeps its old model element.
			if ((((SemanticTreeNode) node.getParent()).getModel() != null)
					&& (((SemanticTreeNode) node.getParent()).getModel().getChild(
					input.getText()) == null)) {
				ModelElement me = new ModelElement(input.getText(), 99);
				((SemanticTreeNode) node.getParent()).getModel()
				.addChild(me);
				node.setModel(me);
			}
			nodeName.setText(input.getText());
			// Renames the GML element itself, which is what the rebuilt dialog displays.
			node.getGml().setLocalName(input.getText());
			fsd.rebuild();
		}

	}

	
	/*
	 * set leaf Value of the DataElement
	 */
	private class SetActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JTextField input = new JTextField(value.getText());
			int choice = JOptionPane.showConfirmDialog(frame, input,
					"set leaf value", JOptionPane.OK_CANCEL_OPTION);
			if (choice != JOptionPane.OK_OPTION) 
				return;
			else
				try {
					((Data) node.getGml()).setValue(input.getText());
					value.setText(input.getText());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		}
	}


	/*
	 * change the ORDER of the children
	 */
	private class ChangeChildOrderActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The dialog is shown only when setData accepts the child array; otherwise the click
			// does nothing.
			if (orderList.setData(node.getGml().getChildArray())) {
				int choice = JOptionPane.showConfirmDialog(frame, orderList,
						"change node child order",
						JOptionPane.OK_CANCEL_OPTION);
				if (choice != JOptionPane.OK_OPTION)
					return;

				else {
					ArrayList<?> al = orderList.getList();
					NodeElement parent = node.getGml();
					// Removing each child in list order and appending it again leaves the GML
					// children in list order. For example, with children a,b,c and list [c,a,b]:
					// moving c gives a,b,c, moving a gives b,c,a, and moving b gives c,a,b. The
					// tree nodes are not reordered here, and only refresh is called.
					while (!al.isEmpty()) {
						Element child = (Element) al.remove(0);
						parent.removeChild(child);
						try {
							parent.addChild(child);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					fsd.refresh();
				}
			}
		}
	}

	/**
	 * Updates all labels on the Panel to current locale setting
	 * 
	 */
	private void updateLabels() {
		// Does nothing until a bundle has loaded. One try covers all lookups, so the first missing
		// key stops the remaining updates while earlier ones stay applied. It also replaces the
		// name, value and datatype label texts with captions until the next setSemantics call.
		if (localizedLabels != null) {
			try {
				titleBorder.setTitle(localizedLabels.getString("title"));
				nodeName.setText(localizedLabels.getString("node_name"));
				value.setText(localizedLabels.getString("value"));
				datatype.setText(localizedLabels.getString("datatype"));
				rename.setText(localizedLabels.getString("rename"));
				add_node.setText(localizedLabels.getString("add_node"));
				add_leaf.setText(localizedLabels.getString("add_leaf"));
				delete.setText(localizedLabels.getString("delete"));
				changeChildOrder.setText(localizedLabels.getString("change_order"));
				changeDatatype.setText(localizedLabels.getString("change_datatype"));
				set.setText(localizedLabels.getString("set"));

				//tool tips
				nodeName.setToolTipText(localizedLabels.getString("node_name_tooltip"));
				value.setToolTipText(localizedLabels.getString("value_tooltip"));
				datatype.setToolTipText(localizedLabels.getString("datatype_tooltip"));
				rename.setToolTipText(localizedLabels.getString("rename_tooltip"));
				add_node.setToolTipText(localizedLabels.getString("add_node_tooltip"));
				add_leaf.setToolTipText(localizedLabels.getString("add_leaf_tooltip"));
				delete.setToolTipText(localizedLabels.getString("delete_tooltip"));
				changeChildOrder.setToolTipText(localizedLabels.getString("change_order_tooltip"));
				changeDatatype.setToolTipText(localizedLabels.getString("change_datatype_tooltip"));
				set.setToolTipText(localizedLabels.getString("set_tooltip"));

			} catch (MissingResourceException mre) {
				log.warning("There are missing translations. Check "
						+ RessourceLocation + " for key " + mre.getKey());
				mre.printStackTrace();
			}
		}
	}


	/**
	 * Sets the Locale of this editor and refreshes all its labels
	 * to the new locale
	 * 
	 */
	public void setLocale(Locale newLocale) {
		// If loading fails, localizedLabels keeps the bundle loaded before, or stays null.
		super.setLocale(newLocale);
		try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation,
					newLocale, CustomClassLoader.getInstance());
		} catch (MissingResourceException mre) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			mre.printStackTrace();
		}
		// Skipped while the constructor has not yet created the components.
		if (initialized) {
			updateLabels();
			this.repaint();
		}
	}	

}
