/*
 * Collects the GML features under a right-click into a list shown in a non-modal dialog and saves
 * them as a new FeatureCollection document. mouseClicked picks along the pointer, keeps only
 * shapes at the distance of the closest hit, and lets their visualizables add owner features to
 * the shared features list, which backs selectionList. In the list a single click puts the feature
 * into the scene selection, a double click drops it, and the popup menu replaces a feature by the
 * owner features of its own. Closing the dialog, its close button and saving all empty the list,
 * set features and dialog to null and clear the scene selection; the next successful pick creates
 * both again.
 */
package solbelor.plugin.picking;

import solbelor.plugin.AbstractPickingOperator;
import solbelor.portrayal.j3d.GmlShape3d;

import com.sun.j3d.utils.behaviors.vp.ViewPlatformBehavior;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.PickConeRay;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;
import ogc.gml.Namespace;

import tool.fileFilter.GenericFileFilter;

public class ViewSelectOperator extends AbstractPickingOperator {

	private static final long serialVersionUID = 8124988533668432514L;
	
	/**
	 * Shared by the pick, the list, the popup and the export; null once the dialog has been closed
	 * or saved, and recreated by the next successful pick.
	 */
	private LinkedList<GmlFeature> features;
    /**
     * Null whenever no export dialog is open; mouseClicked opens one on the first successful pick.
     */
    private ViewSelectOperator.ExportDialog dialog;
    private javax.swing.JList selectionList;
    private JFileChooser jfc;

    /**
     * Must run before the dialog is built, since ExportDialog wraps selectionList; mouseClicked
     * calls it on first use when clone was not the creator.
     */
    public void initialize() {
        selectionList = new javax.swing.JList();
        selectionList.setComponentPopupMenu(new ViewSelectOperator.ListPopupMenu());
        selectionList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                super.mouseClicked(me);
                // Double click removes the selected feature from the collection and the scene
                // selection; a single click makes it the only selected scene object.
                if (me.getClickCount() > 1) {
                    if (!selectionList.isSelectionEmpty()) {
                        features.remove(selectionList.getSelectedValue());
                        // The list shows an array taken from features, so it has to be set again
                        // after every change to features.
                        selectionList.setListData(features.toArray());
                        selectionList.revalidate();
                        getSelectionManagement().clearSelections();
                    }
                } else
                if (!selectionList.isSelectionEmpty()) {
                    getSelectionManagement().replaceSceneObjectsBy((GmlFeature) selectionList.getSelectedValue());
                }
            }
        });
        features = new LinkedList<GmlFeature>();
    }

    public Object clone() {
        ViewSelectOperator peo = new ViewSelectOperator();
        peo.initialize();
        peo.activateOnStartUp(this.isActiveOnStartUp());
        return peo;
    }

    @Override
    public String getDescription() {
        return "export a selection of features and their children as a new gml file within a feature collection";
    }

    @Override
    public String toString() {
        return "ViewSelectOperator";
    }

    public void mouseClicked(MouseEvent me) {
        int buttonId = me.getButton();

        if (selectionList == null) {
            initialize();
        }

        // Only the right button collects features; other buttons just ensure the list exists.
        if (buttonId != MouseEvent.BUTTON3) {
            return;
        }

        // The camera comes from the active navigation behavior; without one nothing is picked.
        ViewPlatformBehavior source = (ViewPlatformBehavior) getViewerNavigationManagment().getActive();

        if (source == null) {
            return;
        }

        ViewingPlatform vp = source.getViewingPlatform();
        TransformGroup tg = vp.getViewPlatformTransform();
        Transform3D t3d = new Transform3D();
        tg.getTransform(t3d);

        double[] matrix = new double[16];
        // Transform3D fills the array row by row, so entries 3, 7 and 11 are the translation, i.e.
        // the viewer's position.
        t3d.get(matrix);

        double spreadAngle = 0.0d;
        Vector3d vd = new Vector3d();
        Point3d pd = new Point3d(matrix[3], matrix[7], matrix[11]);

        PickConeRay pcr = new PickConeRay(pd, vd, spreadAngle);
        pickcanvas.setShape(pcr, pd);
        pickcanvas.setShapeLocation(me);
        // Picking needs a branch graph that is attached and live; otherwise the click is ignored.
        if (pickcanvas.getBranchGroup() == null) {
            return;
        }
        if (!pickcanvas.getBranchGroup().isLive()) {
            return;
        }
        PickResult[] r = pickcanvas.pickAllSorted();
        // When geometry picking finds nothing, a bounds pick of the closest shape is tried, and
        // the mode is set back to GEOMETRY_INTERSECT_INFO so later picks again carry distances.
        if (r == null || r.length < 1) {
            pickcanvas.setMode(PickTool.BOUNDS);
            r = new PickResult[1];
            r[0] = pickcanvas.pickClosest();
            if (r[0] == null) {
                r = null;
            }
            pickcanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
        }
        double dist1 = 0;
        double dist = 0;
        if (r != null && r.length >= 1) {
            if (features == null) {
                features = new LinkedList<GmlFeature>();
            }
            if (dialog == null) {
                dialog = new ViewSelectOperator.ExportDialog(getFrame());
                dialog.setVisible(true);
            }
            // Distance of the closest result's first hit; it stays 0 when that result has no
            // intersection.
            if (r[0].numIntersections() > 0) {
                dist1 = r[0].getIntersection(0).getDistance();
            }

            // A result without intersections keeps the distance of the one before it; shapes that
            // are not GmlShape3d are skipped.
            for (int i = 0; i < r.length; i++) {
                Shape3D s3d = (Shape3D) r[i].getObject();

                if (r[i].numIntersections() > 0) {
                    dist = r[i].getIntersection(0).getDistance();
                }

                if (!(s3d instanceof GmlShape3d)) {
                    continue;
                }
                // only collect shapes lying at the distance of the closest hit
                if (Math.abs(dist - dist1) < 0.005) {
                    ((GmlShape3d) s3d).getVisualizable().getOwnerFeatures(features);
                }
            }
            selectionList.setListData(features.toArray());
            selectionList.revalidate();
        } else {
            return;
        }

        // Resizes the dialog to fit the refreshed list.
        if (dialog != null) {
            dialog.pack();
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Context menu of the list: a disabled title naming the selected feature and its id, and an
     * item replacing the feature by its owners.
     */
    private class ListPopupMenu extends javax.swing.JPopupMenu {

		private static final long serialVersionUID = -7107444916748087477L;
		
		private GmlFeature base;
        private javax.swing.JMenuItem title = new javax.swing.JMenuItem();
        private javax.swing.JMenuItem replace = new javax.swing.JMenuItem();

        public ListPopupMenu() {
            add(title);
            add(replace);
            replace.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if (selectionList.isSelectionEmpty()) {
                        return;
                    }
                    base = (GmlFeature) selectionList.getSelectedValue();
                    // A feature without a parent stays in the list; otherwise it is removed, its
                    // owner features are appended, and the last one in the list is selected and
                    // put into the scene selection.
                    if (!base.hasParent()) {
                        return;
                    }
                    features.remove(base);
                    base.getOwnerFeatures(features);
                    selectionList.setListData(features.toArray());
                    selectionList.setSelectedIndex(features.size() - 1);
                    getSelectionManagement().replaceSceneObjectsBy(features.getLast());
                    setVisible(false);
                }
            });
        }

        @Override
        public void setVisible(boolean state) {
            super.setVisible(state);
            // The texts are refreshed on every show or hide, and only while a list entry is
            // selected.
            if (!selectionList.isSelectionEmpty()) {
                title.setText(((GmlFeature) selectionList.getSelectedValue()).toString() + "-[" + ((GmlFeature) selectionList.getSelectedValue()).getAttributeValue("id") + "]");
                title.revalidate();
                title.setEnabled(false);
                replace.setText("replace by parent feature");
                replace.revalidate();
            }
        }
    }

    private class ExportDialog extends java.awt.Dialog {

		private static final long serialVersionUID = 7813345879624401253L;
		
		private javax.swing.JButton save, close;

        public ExportDialog(java.awt.Frame frame) {
            // Non-modal, so the user can keep clicking in the scene to add features while the
            // dialog is open.
            super(frame, "FeatureCollection", false);
            this.setLayout(new java.awt.BorderLayout());
            javax.swing.JScrollPane jsp;
            add(jsp = new javax.swing.JScrollPane(selectionList), java.awt.BorderLayout.CENTER);
            jsp.setBorder(new javax.swing.border.TitledBorder("featureMember"));
            // Two rows: close above save as.
            JPanel bPanel = new javax.swing.JPanel(new java.awt.GridLayout(2, 1));
            bPanel.add(close = new javax.swing.JButton("close"));
            this.addWindowListener(new WindowAdapter() {

                // Fires only after dispose, which windowClosing triggers; it resets the list,
                // features, dialog and scene selection.
                public void windowClosed(WindowEvent e) {
                    super.windowClosed(e);
                    selectionList.setListData(new Object[0]);
                    features = null;
                    ExportDialog.this.setVisible(false);
                    ViewSelectOperator.this.dialog = null;
                    getSelectionManagement().clearSelections();
                    getFrame().repaint();
                }

                public void windowClosing(WindowEvent e) {
                    super.windowClosing(e);
                    ExportDialog.this.dispose();
                }
            });
            close.addActionListener(new ActionListener() {

                // Same reset as windowClosed, but the dialog is only hidden, not disposed.
                public void actionPerformed(ActionEvent e) {
                    selectionList.setListData(new Object[0]);
                    features = null;
                    ExportDialog.this.setVisible(false);
                    ViewSelectOperator.this.dialog = null;
                    getSelectionManagement().clearSelections();
                    getFrame().repaint();
                }
            });
            bPanel.add(save = new javax.swing.JButton("save as"));
            save.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Nothing to save, so the dialog stays open with its state unchanged.
                    if (features == null || features.isEmpty()) {
                        return;
                    }
                    Iterator<GmlFeature> iter = features.iterator();
                    Document gml = new Document();
                    // default namespace
                    gml.addNamespace("gml", "http://www.opengis.net/gml");

                    GmlFeature root;
                    GmlProperty member;
                    GmlFeature added = null;
                    try {
                        // The new document takes the origin of the first feature's document.
                        if (features.getFirst() != null) {
                            gml.setOrigin(features.getFirst().getDocument().getOrigin());
                        }

                        gml.setRoot(root = new GmlFeature(gml.getGmlNamespace(), "FeatureCollection"));

                        // Each feature is wrapped in its own featureMember property. The
                        // namespaces of its document are declared, since the feature and its
                        // children may use any of them, e.g. xlink in links; a prefix declared
                        // already keeps its first URI.
                        while (iter.hasNext()) {
                            member = new GmlProperty(gml.getGmlNamespace(), "featureMember");
                            member.addChild((added = iter.next()));
                            Iterator<Namespace> namespaces = added.getDocument().getNamespaces();
                            while (namespaces.hasNext()) {
                                gml.registerNamespace(namespaces.next());
                            }
                            root.addChild(member);
                        }
                        if (jfc == null) {
                            jfc = new JFileChooser();
                            jfc.setAcceptAllFileFilterUsed(false);
                            jfc.setFileFilter(new GenericFileFilter("gml"));
                            jfc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
                            jfc.setMultiSelectionEnabled(false);
                        }
                        // Cancelling the chooser writes nothing, but the reset below still runs.
                        if (jfc.showSaveDialog(getFrame()) == javax.swing.JFileChooser.APPROVE_OPTION) {
                            File destination = jfc.getSelectedFile();
                            // Names that do not end in .gml or .xml have their last extension
                            // replaced by .gml. For example, "a.txt" becomes "a.gml" and "a"
                            // becomes "a.gml". Only a dot in the file's name counts, not one in a
                            // directory name.
                            if (!destination.getAbsolutePath().endsWith(".gml") && !destination.getAbsolutePath().endsWith(".xml")) {
                                String path = destination.getAbsolutePath();
                                if (path.lastIndexOf(".") > path.lastIndexOf(File.separator)) {
                                    path = path.substring(0, path.lastIndexOf("."));
                                }
                                path += ".gml";
                                destination = new File(path);
                                destination.createNewFile();
                            }
                            PrintWriter out = new PrintWriter(new FileOutputStream(destination));
                            // Writes the whole document with spaces for indentation and a newline
                            // between elements.
                            gml.print(new StringBuffer(""), ' ', out, new StringBuffer("\n"));


                            out.close();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Hanging in the collection gave the features and their children its
                    // document; setting their own parent again gives them back theirs.
                    for (GmlFeature feature : features) {
                        feature.setParent(feature.getParentElement());
                    }

                    // Every save attempt ends the collection: the list is emptied and the dialog
                    // hidden and dropped, so a new pick starts over.
                    selectionList.setListData(new Object[0]);
                    features = null;
                    getSelectionManagement().clearSelections();
                    ExportDialog.this.setVisible(false);
                    ViewSelectOperator.this.dialog = null;
                }
            });
            add(bPanel, java.awt.BorderLayout.SOUTH);
        }
    }
}
