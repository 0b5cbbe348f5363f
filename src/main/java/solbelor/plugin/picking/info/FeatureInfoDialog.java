/*
 * Shows an AWT dialog pairing a tree of the features that own or link to a selected geometry or
 * feature with a FeatureEditor for whichever tree node is selected. Both constructors obtain a
 * portrayal catalogue, build the root FeatureInfoTreeNode and call init, which assembles the split
 * pane, expands the tree and selects the first feature so the editor starts filled. Selecting
 * another node pushes that node's feature and the shared catalogue into the editor. Closing by
 * button or window only hides the dialog, and setLocale swaps in localised titles once init has
 * finished.
 */
package solbelor.plugin.picking.info;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;
import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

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
import ogc.gml.Visualizable;

/**
 * <p>A dialog, which lets you see and interact with the semantics and geometry
 * of a feature. The dialog is built with different panels, one of them is the
 * FeatureEditor. </p>
 *
 */
public class FeatureInfoDialog extends Dialog {

    private static final long serialVersionUID = -209551951048958637L;
    private static final Logger log = Logger.getLogger(FeatureInfoDialog.class.getCanonicalName());
    private static final String RessourceLocation = "config.i18n.FeatureInfoDialog.labels";
    /**
     * Null until setLocale loads a bundle; updateLabels does nothing while it is null.
     */
    private ResourceBundle localizedLabels;
    /**
     * Set at the end of init, so setLocale only touches the close button and borders after they
     * exist.
     */
    private boolean initialized = false;
    private JScrollPane treeScroll;
    private FeatureEditor fe;
    /**
     * The catalogue handed to the editor together with every selected feature.
     */
    private PortrayalCatalogue pc;
    private JButton close;
    private TitledBorder featureEditorBorder;
    private TitledBorder treePanelBorder;

    /** Creates a new instance of FeatureInfoDialog */
    public FeatureInfoDialog(Frame owner, Visualizable rootGml) throws Exception {
        super(owner);
        // The catalogue is reached through the scene of the geometry's Java 3D node, which must be
        // a GmlShape3d for the cast to succeed.
        VisualScene3d v3d =((GmlShape3d) rootGml.getJ3DNode()).getScene();
        pc = v3d.getWorld().getPortrayalCatalogue();
        // The root holds no feature; its children are the geometry's owner features.
        FeatureInfoTreeNode fitn = new FeatureInfoTreeNode(rootGml);
        init(owner, fitn);
        // Packing after init sizes the dialog from preferred sizes, including the tree's 200 by
        // 200.
        pack();
    }

    public FeatureInfoDialog(Frame owner, GmlFeature feature, PortrayalCatalogue _pc) throws Exception {
        super(owner);
        pc = _pc;
        // Here the root gets exactly one child, for the given feature.
        FeatureInfoTreeNode fitn = new FeatureInfoTreeNode(feature);
        init(owner, fitn);
        pack();
    }

    private void init(Frame owner, FeatureInfoTreeNode fitn) {
        this.setTitle("feature semantics and operations");
        // The editor gets this dialog as its opener, so its delete action can hide the dialog.
        fe = new FeatureEditor(owner, this);
        featureEditorBorder = new TitledBorder("access selected feature");
        fe.setBorder(featureEditorBorder);
        JTree tree = new JTree(fitn);
        // The hidden root has no feature, so only feature nodes are shown and selectable.
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent tse) {
                // The last path component is the clicked node; its feature and the catalogue go to
                // the editor, which is revalidated because its texts may change size.
                GmlFeature feature = ((FeatureInfoTreeNode) tse.getPath().getLastPathComponent()).getFeature();
                fe.setContent(feature, pc);
                fe.revalidate();
                fe.repaint();
            }
        });
        treeScroll = new JScrollPane(tree);
        treePanelBorder = new TitledBorder("parent tree");
        treeScroll.setBorder(treePanelBorder);
        treeScroll.setPreferredSize(new Dimension(200,200));
        JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, fe);
        splitpane.setDividerLocation(0.6);
        this.setLayout(new BorderLayout());
        this.add(splitpane, BorderLayout.CENTER);
        close = new JButton("close");
        close.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                setVisible(false);
            }
        });

        this.add(close, BorderLayout.SOUTH);
        // Both window closing and closed only hide the dialog, matching the close button.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent arg0) {
                setVisible(false);
            }

            @Override
            public void windowClosed(WindowEvent arg0) {
                setVisible(false);
            }
        });
        // The row count is read once; each expansion inserts rows below the expanded one, so the
        // loop visits the first rc rows as they stand at each step, not the original ones.
        int rc = tree.getRowCount();
        for (int i = 0; i < rc; i++) {
            tree.expandPath(tree.getPathForRow(i));
        }
        // Selecting the first child fires the selection listener and so fills the editor before
        // the dialog is shown; with no child, as when a geometry has no owner features,
        // getChildAt(0) throws.
        tree.setSelectionPath(((FeatureInfoTreeNode) fitn.getChildAt(0)).getTreePath());
        // Set before registering so later setLocale calls reach updateLabels.
        initialized = true;
        I18n.registerForL10n(this);
    }

    /**
     * Applies the four localised texts; a missing key stops the remaining ones and is logged.
     */
    private void updateLabels() {
        if (localizedLabels != null) {
            try {
                setTitle(localizedLabels.getString("title"));
                close.setText(localizedLabels.getString("close"));
                featureEditorBorder.setTitle(localizedLabels.getString("feature_editing"));
                treePanelBorder.setTitle(localizedLabels.getString("parent_tree"));
            } catch (MissingResourceException e) {
                log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
                e.printStackTrace();
            }
        }
    }

    /**
     * Key entrypoint for Localisation
     * @param locale the locale whose labels are applied
     */
    @Override
    public void setLocale(Locale locale) {
        super.setLocale(locale);
        try {
            // On a lookup failure the previously loaded bundle stays; labels are only updated once
            // init has built them, and repaint shows the new border titles.
            localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
        } catch (MissingResourceException e) {
            log.warning("Can't find Ressource for: " + RessourceLocation);
            e.printStackTrace();
        }
        if (initialized) {
            updateLabels();
            this.repaint();
        }
    }
}
