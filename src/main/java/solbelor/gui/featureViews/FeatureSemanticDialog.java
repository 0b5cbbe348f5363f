/*
 * Non-modal AWT dialog that shows a GmlFeature tree on the left and, on the right, the attributes
 * and bounding cube of the root feature above a SemanticEditor. setRoot loads a new feature,
 * refresh rebuilds the tree nodes from the current root's feature, and rebuild re-wraps the
 * existing node objects in a new JTree. Each of these creates a fresh JTree with its own selection
 * listener, expands every row and selects the first row, so the editor always receives the root
 * node after a load. Closing only hides the dialog, so the same instance can be shown again.
 */
package solbelor.gui.featureViews;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ogc.gml.GmlFeature;

/**
 * Dialog to show and edit feature relationships in a feature tree.
 * Contains tree view with buttons to edit/create/delete relations
 * or change order of elements.
 *
 */
public class FeatureSemanticDialog extends Dialog{	

	private static final long serialVersionUID = 6318863483840985957L;

	private static final Logger log = Logger.getLogger(FeatureSemanticDialog.class.getCanonicalName());
	private static final String RessourceLocation = "config.i18n.FeatureSemanticDialog.labels";
	private ResourceBundle localizedLabels;
	private boolean initialized = false;

	private JTree structure;
	private SemanticTreeNode root;
	private SemanticEditor editor;
	private FeatureAttributes attributes;
	private FeatureBoundingCube boundingCube;
	private JSplitPane split;
	private JScrollPane treeScroll;
	private JButton close;


	/**
	 * Constructor
	 * @param owner parent frame
	 * @param title title of the dialog
	 */
	public FeatureSemanticDialog(Frame owner, String title) {
		super(owner, title);
		// The editor gets this dialog as well as the owner frame, so it can call refresh or
		// rebuild on it.
		editor = new SemanticEditor(owner, this);
		setLayout(new BorderLayout());
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		add(split, BorderLayout.CENTER);
		// Until setRoot is called the left side shows a default JTree; setRoot and the rebuild
		// methods replace the viewport view rather than this component.
		treeScroll = new JScrollPane(new JTree());
		split.setLeftComponent(treeScroll);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		attributes = new FeatureAttributes();
		boundingCube = new FeatureBoundingCube();

		panel.add(attributes);
		panel.add(boundingCube);
		// The panel stacks attributes, bounding cube and editor vertically in that order.
		panel.add(editor);

		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.add(panel, BorderLayout.CENTER);

		split.setRightComponent(panel2);
		split.setResizeWeight(0.5);
		close = new JButton("close");
		// Close hides without disposing, keeping the tree and editor state for the next time the
		// dialog is shown.
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				FeatureSemanticDialog.this.setVisible(false);
			}
		});
		add(close, BorderLayout.SOUTH);

		// Window listener
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				FeatureSemanticDialog.this.setVisible(false);
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
				FeatureSemanticDialog.this.setVisible(false);
			}
		});

		// pack runs before initialized is set and before localization, so setLocale skips
		// updateLabels until the close button exists.
		pack();
		initialized = true;

		I18n.registerForL10n(this);
	}



	/**
	 * Sets a new root node for visible tree
	 * @param root root for new GMLFeature tree
	 */
	public void setRoot(GmlFeature root) {
		// Every call builds a new node tree and a new JTree, so listeners from an earlier tree are
		// not carried over.
		this.root = new SemanticTreeNode(root);
		this.structure = new JTree(this.root);
		this.treeScroll.setViewportView(this.structure);

		attributes.setFeature(root);
		boundingCube.setFeature(root);

		// The listener is added before the selection below is set, so selecting row 0 already
		// sends the root node to the editor.
		structure.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent tse) {
				TreePath nlsp = tse.getNewLeadSelectionPath();
				if (nlsp != null) {
					TreeNode tn = (TreeNode) nlsp.getLastPathComponent();
					if (tn instanceof SemanticTreeNode) {
						editor.setSemantics((SemanticTreeNode) tn);
					}
				}
			}
		});
		// getRowCount grows as rows are expanded, so the loop also reaches newly visible children
		// and ends with the whole tree expanded.
		for (int i = 0; i < structure.getRowCount(); ++i) {
			structure.expandPath(structure.getPathForRow(i));
		}
		// Row 0 is the root node.
		structure.setSelectionPath(structure.getPathForRow(0));
		// The dialog is resized to the new tree and the refilled panels.
		pack();
	}


	/**
	 * rebuild the whole tree, so that all data inside the 
	 * SemanticTreeNodes (label, hasChanged) is shown
	 */
	public void refresh() {
		// New nodes are built from the current root's feature, so labels and changed flags are
		// read again from the data.
		root = new SemanticTreeNode((GmlFeature) this.root.getGml());
		structure = new JTree(root);		
		treeScroll.setViewportView(structure);

		attributes.setFeature((GmlFeature) this.root.getGml());
		boundingCube.setFeature((GmlFeature) this.root.getGml());

		structure.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent tse) {
				TreePath nlsp = tse.getNewLeadSelectionPath();
				if (nlsp != null) {
					TreeNode tn = (TreeNode) nlsp.getLastPathComponent();
					if (tn instanceof SemanticTreeNode) {
						editor.setSemantics((SemanticTreeNode) tn);
					}
				}
			}
		});
		for (int i = 0; i < structure.getRowCount(); ++i) {
			structure.expandPath(structure.getPathForRow(i));
		}
		structure.setSelectionPath(structure.getPathForRow(0));
		pack();
	}

	/**
	 * rebuilds GUI tree, like refresh(), but without new attributes and bounding cube-view
	 * old values remain.
	 */
	public void rebuild() {
		// Reuses the existing root node objects, so their state is kept and attributes and
		// bounding cube are not updated.
		structure = new JTree(root);
		structure.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent tse) {
				TreePath nlsp = tse.getNewLeadSelectionPath();
				if (nlsp != null) {
					TreeNode tn = (TreeNode) nlsp.getLastPathComponent();
					if (tn instanceof SemanticTreeNode) {
						editor.setSemantics((SemanticTreeNode) tn);
					}
				}
			}
		});
		for (int i = 0; i < structure.getRowCount(); ++i) {
			structure.expandPath(structure.getPathForRow(i));
		}
		structure.setSelectionPath(structure.getPathForRow(0));
		// Here the tree is expanded and selected before it is placed in the viewport, unlike
		// setRoot and refresh.
		treeScroll.setViewportView(structure);
		pack();
	}
	

	/**
	 * Update GUI elements with new labels
	 */
	private void updateLabels() {
		if (localizedLabels != null) {
			try {
				close.setText(localizedLabels.getString("close"));
				close.setToolTipText(localizedLabels.getString("close_tooltip"));
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " +  e.getKey());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);

		// If the bundle cannot be loaded, the previous bundle, or null, stays in use.
		try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}

		// The guard keeps updateLabels from running before the constructor has created the close
		// button.
		if (initialized) {
			updateLabels();
			repaint();
		}
	}
}
