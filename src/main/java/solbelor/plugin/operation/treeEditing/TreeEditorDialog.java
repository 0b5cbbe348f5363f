/*
 * Non-modal dialog that lists the GML scenes of the operator's viewer world in a combo box and
 * shows the chosen scene's GML document in a tree viewer below it. refresh rebuilds the scene list
 * and displays the first entry. Picking an entry shows its document unless its filename matches
 * the one last shown through the selection box.
 */
package solbelor.plugin.operation.treeEditing;

import solbelor.plugin.operation.TreeEditingOperation;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * TreeEditorDialog encapsulating the treeviewer
 */
public class TreeEditorDialog
    extends JDialog
{
  private static final long serialVersionUID = 21385351540852253L;

  // components of the dialog
  private TreeViewer viewer;

  private TreeEditingOperation treeEditingOperation;


  private JComboBox sceneSelectionBox;

  /**
   * the reference url of the gml document
   */
  private String url;

  public TreeEditorDialog(TreeEditingOperation owner)
  {
    super(owner.getFrame(), "XML scene DOM editor", false);
    this.getContentPane().setLayout(new BorderLayout());
    this.treeEditingOperation = owner;
    // the viewer
    this.viewer = new TreeViewer(
        "edit the xml structure of the selected scene", this);
    this.sceneSelectionBox = new JComboBox();
    this.sceneSelectionBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        // The cast holds because refresh adds only GmlScene3d items; a null item, as when the list
        // is cleared, is ignored.
        GmlScene3d gs3d = (GmlScene3d) TreeEditorDialog.this.sceneSelectionBox
            .getSelectedItem();
        if (gs3d == null)
          return;
        // The filename acts as the cache key, so choosing a scene whose document has the same
        // filename as the last one does not reload the viewer.
        if ((TreeEditorDialog.this.url != null)
            && TreeEditorDialog.this.url.equals(gs3d.getGml()
                .getFilename()))
          return;
        TreeEditorDialog.this.url = gs3d.getGml().getFilename();
        TreeEditorDialog.this.viewer.show(gs3d.getGml());
      }
    });
    this.getContentPane().add(this.sceneSelectionBox, BorderLayout.NORTH);
    this.getContentPane().add(this.viewer, BorderLayout.CENTER);

  }

  /**
   * adds all GmlScenes of the viewerWorld to the combobox
   */
  public void refresh()
  {
    Iterator<VisualScene3d> iter = this.treeEditingOperation
        .getViewerWorld().getScenes();
    this.sceneSelectionBox.removeAllItems();
    VisualScene3d s3d;
    boolean hasScene = false;
    while (iter.hasNext())
    {
      if ((s3d = iter.next()) instanceof GmlScene3d)
      {
        this.sceneSelectionBox.addItem(s3d);
        hasScene = true;
      }
    }
    // show the first scene in list
    if (hasScene)
    {
      // The first scene is shown unconditionally, even if selecting the first added item already
      // triggered the listener, and the cached url is not updated.
      this.viewer.show(((GmlScene3d) this.sceneSelectionBox
          .getItemAt(0)).getGml());
    }
    this.pack();
  }

  /**
   * @return the treeEditingOperation
   */
  public TreeEditingOperation getTreeEditingOperation()
  {
    return this.treeEditingOperation;
  }

}
