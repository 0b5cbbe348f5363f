package solbelor.plugin.picking.info;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;

/**
 * This class creates a dialog, which displays all information on the geometry 
 * of a ogc.gml.GmlFeature. 
 * 
 * This class is not meant to be used for catching GML geometry objects 
 * that are properties of a GmlFeature.
 */
public class GeometryInfoDialog extends Dialog {

	private static final long serialVersionUID = -209551951048958637L;
	
	private static final Logger log = Logger.getLogger(GeometryInfoDialog.class.getCanonicalName());

	private static final String RessourceLocation = "config.i18n.GeometryInfoDialog.labels";
	
	private ResourceBundle localizedLabels;

	private boolean initialized = false;
	
	/**
	 * Create a GeometryInfoDialog.
	 * 
	 * @param owner the calling frame
	 */
	public GeometryInfoDialog(Frame owner, GmlFeature feature) throws Exception {
		// The root node is built from the feature; its constructor always adds at least one child,
		// so init can select child 0.
		super(owner);
		GeometryInfoTreeNode gitn = new GeometryInfoTreeNode(feature);
		init(gitn);
	}
	
	/**
	 * Create a GeometryInfoDialog for a geometric object other than a GmlFeature.
	 * 
	 * @param owner the calling frame
	 */
	public GeometryInfoDialog(Frame owner, GmlGeometry geometry) throws Exception {
		super(owner);
		// A geometry root gets no placeholder child; if the geometry has no GML property children,
		// init selects nothing.
		GeometryInfoTreeNode gitn = new GeometryInfoTreeNode(null, null, geometry);
		init(gitn);
	}

	/**
	 * Initializes the GeometryInfoDialog. Creates the Panels of the Dialog.
	 * 
	 * @param gitn the root of the tree
	 */
	private void init(GeometryInfoTreeNode gitn) {
		// These literal titles are shown until a locale is set; setLocale replaces them from the
		// resource bundle once initialized.
		setTitle("direct geometry of selected feature");
		
		// put children and geometry in a horizontal splitpane
		gip = new GeometryInfoPanel();
		geometryInfoBorder = new TitledBorder("geometry info");
		gip.setBorder(geometryInfoBorder);
		final JTree tree = new JTree(gitn);
		// The root is hidden, so its direct children appear as the top-level entries.
		tree.setRootVisible(false);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent tse) {
				// Every tree node is a GeometryInfoTreeNode, so this cast holds for any selected
				// path.
				gip.showData((GeometryInfoTreeNode) tse.getPath().getLastPathComponent());
				
				// this is for resetting the ScrollPanel...
				gip.revalidate();
				
				// this is necessary to avoid ghost characters.
				gip.repaint();
			}
		});
		treeScroll = new JScrollPane(tree);
		treeBorder = new TitledBorder("child tree");
		treeScroll.setBorder(treeBorder);
		treeScroll.setPreferredSize(new Dimension(200, 200));
		JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, gip);
		// With a proportional location before pack, Swing applies the ratio once the split pane
		// has a size.
		splitpane.setDividerLocation(0.6);
		
		// add the splitpane to the dialog
		setLayout(new BorderLayout());
		add(splitpane, BorderLayout.CENTER);
		
		// add close button
		close = new JButton("close");
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// Hiding keeps the dialog and its tree alive for reuse; it is not disposed.
				setVisible(false);
			}
		});
		add(close, BorderLayout.SOUTH);
		
		// implement the closing of the dialog from the window decoration
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent event) {
				setVisible(false);
			}

			@Override
			public void windowClosed(WindowEvent event) {
				setVisible(false);
			}
		});
		
		// select the first child of the root node...
		if (gitn.getChildCount() > 0) {
			tree.setSelectionPath(((GeometryInfoTreeNode)gitn.getChildAt(0)).getTreePath());
		}
		
		// pack the dialog...
		pack();
		
		// Set before registering so that a setLocale call triggered by registration already
		// updates the labels.
		initialized = true;
		I18n.registerForL10n(this);
	}
	
	/**
	 * Keys are read in order; the first missing key aborts the rest, leaving later labels in their
	 * previous text.
	 */
	private void updateLabels() {
		if (null != localizedLabels) {
			try {
				setTitle(localizedLabels.getString("title"));
				treeBorder.setTitle(localizedLabels.getString("tree"));
				geometryInfoBorder.setTitle(localizedLabels.getString("geometry_info"));
				close.setText(localizedLabels.getString("close"));
				close.setToolTipText(localizedLabels.getString("close_tooltip"));
				
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		try {
			// On failure the previous bundle, or null, stays in place, and updateLabels then does
			// nothing.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		// setLocale can run from the AWT super constructor before the widgets exist; the flag
		// prevents touching null fields.
		if (initialized) {
			updateLabels();
			repaint();
		}
	}
	
	// the widgets of the GUI...
	// here the panel which displays geometry details is declared!
	private JButton close;
	private JScrollPane treeScroll;
	private GeometryInfoPanel gip;
	
	private TitledBorder treeBorder;
	private TitledBorder geometryInfoBorder;
}
