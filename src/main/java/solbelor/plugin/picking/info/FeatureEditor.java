/*
 * Builds a Swing panel of actions on one GML feature, which a dialog embeds and fills through
 * setContent. The constructor creates all labels, titled borders and buttons, and wires each
 * button to a listener that reads the feature and catalogue fields at click time. setContent then
 * stores a feature with its portrayal catalogue and rewrites the labels that depend on it.
 * Localised text comes through setLocale, which loads a resource bundle and, once construction has
 * finished, lets updateLabels replace the English defaults, including the text fragments that
 * setContent later joins with the feature's data.
 */
package solbelor.plugin.picking.info;

import solbelor.gui.AppearanceCustomizationDialog;
import solbelor.gui.featureViews.FeatureBoundingCube;
import solbelor.gui.featureViews.FeatureSemanticDialog;
import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;
import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.j3d.GmlShape3d;
import solbelor.portrayal.j3d.Portrayal;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import ogc.gml.GmlFeature;

/** <p>A panel, which shows the operations that you can apply to a feature.
 * This is a part of a dialog. You have to add it to a dialog manually. Then
 * you can set the content.</p>
 *
 * <p>FeatureEditor is a more detailed view on the feature objects stored in the
 * 3D scene. It offers access to the semantics of the feature, operations on the
 * appearance of its geometries and the removal of the feature.</p>
 *
 * <p>The appearance of all the geometries belonging to the feature can be
 * changed at runtime.</p>
 */
public class FeatureEditor extends JPanel {

    private static final long serialVersionUID = 9192460780742198642L;
    private static final Logger log = Logger.getLogger(FeatureEditor.class.getCanonicalName());
    private static final String RessourceLocation = "config.i18n.FeatureEditor.labels";
    /**
     * Null until setLocale loads a bundle; while it is null, updateLabels changes nothing and the
     * English defaults below stay in use.
     */
    private ResourceBundle localizedLabels;

    /**
     * Set by setContent; every button listener reads this field and pc when clicked, so the
     * buttons act on the feature last passed in and need setContent to have run first.
     */
    private GmlFeature feature;
    private PortrayalCatalogue pc;
    private Frame owner;
    private JButton forceClassAppearance;
    private JButton editClassAppearance;
    private JButton edit;
    private JButton forceBestClassAppearance;
    private JButton forceIndividualAppearance;
    private JButton deleteFeature;
    private TitledBorder idBorder;
    private TitledBorder xmlBorder;
    private TitledBorder editBorder;
    private TitledBorder appearanceBorder;
    private TitledBorder deleteFeatureBorder;
    private JLabel idLabel;
    private JLabel xmlLabel;
    private FeatureBoundingCube bounding;
    /**
     * The dialog that holds this panel; the delete action hides it after removing the feature.
     */
    private Dialog opener;
    /**
     * Defaults used until a bundle is loaded; updateLabels overwrites these messages and text
     * fragments, and setContent and the delete action read them at use time, so a later locale
     * change reaches them too.
     */
    private String confirmDialogTitle = "delete feature";
    private String confirmDialogQuestion = "Do you really want to delete this feature:\n";
    private String lineText = "Line ";
    private String colText = "Column ";
    /**
     * Pairs of fragments wrapped around the feature's local name, e.g. local name Road gives
     * "force [Road] class appearance".
     */
    private String forceClassAppText1 = "force [";
    private String forceClassAppText2 = "] class appearance";
    private String editClassAppText1 = "edit [";
    private String editClassAppText2 = "] class appearance";
    /**
     * Stays false until every widget and border exists, so setLocale only calls updateLabels once
     * those fields are non-null.
     */
    private boolean initialized = false;

    /** Creates a new instance of FeatureEditor */
    public FeatureEditor(Frame owner, final Dialog opener) {
        this.owner = owner;
        this.opener = opener;
        idLabel = new JLabel();
        this.idBorder = new TitledBorder("gml:id");
        idLabel.setBorder(idBorder);
        bounding = new FeatureBoundingCube();
        xmlLabel = new JLabel();
        this.xmlBorder = new TitledBorder("file location");
        xmlLabel.setBorder(xmlBorder);
        edit = new JButton("show/edit");
        forceBestClassAppearance = new JButton("force most suitable class appearances");
        forceIndividualAppearance = new JButton("force individual appearances");
        editClassAppearance = new JButton("edit [ ... ] class appearance");
        forceClassAppearance = new JButton("force [ ... ] class appearance");
        // Opens a new semantics dialog rooted at the current feature on each click, placed at this
        // panel's location.
        edit.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                FeatureSemanticDialog fsd = new FeatureSemanticDialog(FeatureEditor.this.owner, "access semantics");
                fsd.setRoot(feature);
                fsd.setLocation(FeatureEditor.this.getLocation());
                fsd.setVisible(true);
            }
        });
        // Hands the catalogue to the feature; the most-suitable button passes the same catalogue
        // to forceLastAppearance, while the individual button needs none.
        forceClassAppearance.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                feature.forceAppearance(pc);
            }
        });
        forceBestClassAppearance.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                feature.forceLastAppearance(FeatureEditor.this.pc);
            }
        });
        forceIndividualAppearance.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                feature.forceIndividualAppearance();
            }
        });
        editClassAppearance.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Looks up the class portrayal by the feature's local name, the same name shown in
                // the button text, and opens a customization dialog loaded with it.
                Portrayal portrayal = pc.getPortrayal(feature.getLocalName());
                AppearanceCustomizationDialog acd = new AppearanceCustomizationDialog(owner, feature.getLocalName());
                acd.applyAppearance(portrayal, pc);
                acd.setVisible(true);
            }
        });
        deleteFeature = new JButton("remove this feature & children");
        deleteFeature.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Copies the field so the whole action works on the feature that was shown when
                // the button was pressed.
                GmlFeature feature = FeatureEditor.this.feature;

                // The question is the localised text followed by the feature's local name; only OK
                // proceeds, while Cancel or closing the prompt does nothing.
                int result = JOptionPane.showConfirmDialog(owner, confirmDialogQuestion + feature.getLocalName(), confirmDialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                if (result == JOptionPane.OK_OPTION) {
                    // After destroy, the scene objects no longer linked are collected; an empty
                    // list skips all scene changes, but the dialog is still hidden.
                    feature.destroy();
                    LinkedList<Node> shapes = feature.collectUnlinkedSceneObjects();
                    Iterator<Node> iter = shapes.iterator();
                    if (iter.hasNext()) {
                        // Every collected object is cast to Shape3D and taken to share the first
                        // one's parent group, which is cast to BranchGroup; all later shapes are
                        // removed from that same group.
                        Shape3D shape = (Shape3D) iter.next();
                        // The group is detached, which takes it out of the live scene graph, its
                        // shapes are removed, and it is then added back to its former parent, so
                        // the removal happens while the group is not live.
                        Node node = shape.getParent();
                        Node parentNode = node.getParent();
                        ((BranchGroup) node).detach();
                        ((Group) node).removeChild(shape);
                        while (iter.hasNext()) {
                            shape = (Shape3D) iter.next();
                            ((Group) node).removeChild(shape);
                        }

                        ((Group) parentNode).addChild(node);
                        // as the popup's delete does: the scene tree drops the feature
                        ((GmlShape3d) shapes.getFirst()).getScene().fireSelectionEvent("DELETE");
                    }
                    // Hides the dialog holding this panel, since the shown feature is gone.
                    opener.setVisible(false);
                }
            }
        });
        // Id and file-location labels are stacked on top, the semantics button, four appearance
        // buttons and the delete button fill the centre, and the bounding cube view sits at the
        // bottom.
        this.setLayout(new BorderLayout());
        JPanel labels = new JPanel(new GridLayout(2, 1));
        labels.add(idLabel);
        labels.add(xmlLabel);
        this.add(labels, BorderLayout.NORTH);
        JPanel primary = new JPanel(new BorderLayout());
        this.add(primary, BorderLayout.CENTER);
        primary.add(edit, BorderLayout.NORTH);
        editBorder = new TitledBorder("semantics");
        edit.setBorder(editBorder);
        JPanel appearance = new JPanel(new GridLayout(4, 1));
        appearance.add(forceClassAppearance);
        appearance.add(forceBestClassAppearance);
        appearance.add(forceIndividualAppearance);
        appearance.add(editClassAppearance);
        appearanceBorder = new TitledBorder("appearance");
        appearance.setBorder(appearanceBorder);
        primary.add(appearance, BorderLayout.CENTER);
        primary.add(deleteFeature, BorderLayout.SOUTH);
        deleteFeatureBorder = new TitledBorder("selected feature");
        deleteFeature.setBorder(deleteFeatureBorder);
        this.add(bounding, BorderLayout.SOUTH);
        // Set before registering for localisation, so any setLocale call from then on updates the
        // finished widgets.
        initialized = true;
        I18n.registerForL10n(this);
    }

    /**
     * Replaces the shown feature; the id label, bounding view, file position and class button
     * texts are rebuilt from it using the current text fragments.
     */
    public void setContent(GmlFeature feature, PortrayalCatalogue pc) {
        this.feature = feature;
        this.pc = pc;
        idLabel.setText(feature.getGmlID());
        bounding.setFeature(feature);
        xmlLabel.setText(lineText + "[" + feature.getXMLLine() + "] " + colText + "[" + feature.getXMLColumn() + "]");
        String localname = feature.getLocalName();
        forceClassAppearance.setText(forceClassAppText1 + localname + forceClassAppText2);
        editClassAppearance.setText(editClassAppText1 + localname + editClassAppText2);

    }

    /**
     * Reapplies every localised text; without a loaded bundle it returns doing nothing.
     */
    private void updateLabels() {
        if (localizedLabels != null) {
            try {
                // Placeholders for when setContent has not run yet: class buttons show "..." and
                // the position shows [-1].
                String featureName = "...";
                int xmlLine = -1;
                int xmlCol = -1;
                if (feature != null) {
                    featureName = feature.getLocalName();
                    xmlLine = feature.getXMLLine();
                    xmlCol = feature.getXMLColumn();
                }
                // Keys are read in order, so a missing key raises MissingResourceException there
                // and every later text keeps its earlier value.
                edit.setText(localizedLabels.getString("edit"));
                edit.setToolTipText(localizedLabels.getString("edit_tooltip"));
                forceBestClassAppearance.setText(localizedLabels.getString("force_best_app"));
                forceBestClassAppearance.setToolTipText(localizedLabels.getString("force_best_app_tooltip"));
                forceIndividualAppearance.setText(localizedLabels.getString("force_individual_app"));
                forceIndividualAppearance.setToolTipText(localizedLabels.getString("force_individual_app_tooltip"));
                deleteFeature.setText(localizedLabels.getString("delete"));
                deleteFeature.setToolTipText(localizedLabels.getString("delete_tooltip"));
                idBorder.setTitle(localizedLabels.getString("id_border"));
                xmlBorder.setTitle(localizedLabels.getString("file_location_border"));
                editBorder.setTitle(localizedLabels.getString("semantics_border"));
                appearanceBorder.setTitle(localizedLabels.getString("appearance_border"));
                deleteFeatureBorder.setTitle(localizedLabels.getString("delete_border"));
                confirmDialogQuestion = localizedLabels.getString("confirm_dialog_question");
                confirmDialogTitle = localizedLabels.getString("confirm_dialog_title");
                lineText = localizedLabels.getString("line");
                colText = localizedLabels.getString("column");
                forceClassAppearance.setToolTipText(localizedLabels.getString("force_class_app_tooltip"));
                editClassAppearance.setToolTipText(localizedLabels.getString("edit_class_app_tooltip"));
                // The fragments are stored, not only shown, so the next setContent builds its
                // labels in this locale.
                forceClassAppText1 = localizedLabels.getString("force_class_app1");
                forceClassAppText2 = localizedLabels.getString("force_class_app2");
                editClassAppText1 = localizedLabels.getString("edit_class_app1");
                editClassAppText2 = localizedLabels.getString("edit_class_app2");

                // Rebuilt here because the feature-dependent texts were composed from the old
                // fragments.
                forceClassAppearance.setText(forceClassAppText1 + featureName + forceClassAppText2);
                editClassAppearance.setText(editClassAppText1 + featureName + editClassAppText2);
                xmlLabel.setText(lineText + "[" + xmlLine + "] " + colText + "[" + xmlCol + "]");
            } catch (MissingResourceException e) {
                // The missing key is logged by name; labels set before it stay applied.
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
            // The bundle is looked up through the project's class loader; on failure a warning is
            // logged and the previously loaded bundle, if any, stays in use.
            localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
        } catch (MissingResourceException e) {
            log.warning("Can't find Ressource for: " + RessourceLocation);
            e.printStackTrace();
        }
        // Before the constructor sets initialized the widgets may be null, so only the bundle is
        // stored; revalidate and repaint follow because new texts can change component sizes.
        if (initialized) {
            updateLabels();
            this.revalidate();
            this.repaint();
        }
    }
}
