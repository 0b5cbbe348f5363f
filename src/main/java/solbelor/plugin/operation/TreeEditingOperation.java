/*
 * Scene operator that, on each execution, reuses one tree editor dialog created on first use,
 * refreshes its scene list and shows it.
 */
package solbelor.plugin.operation;

import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.operation.treeEditing.TreeEditorDialog;

import java.util.Locale;

/**
 * Scene operator that opens the tree editor dialog.
 */
public class TreeEditingOperation
    extends AbstractSceneOperator
{
  private static final long serialVersionUID = 401435373097687173L;

  /**
   * the editor instance
   */
  private TreeEditorDialog editor;

  @Override
  protected boolean execute()
  {
    // The dialog is built on first execution and reused afterwards, so each run shows the same
    // non-modal window with a freshly built scene list.
    if (this.editor == null)
      this.editor = new TreeEditorDialog(this);
    this.editor.refresh();
    this.editor.setVisible(true);
    return false;
  }

  @Override
  public String getDescription()
  {
    return "This plugin allows to change the gml document structure and rename nodes";
  }

  @Override
  public String getId()
  {
    return "tools.treeediting";
  }

  @Override
  public String getGroupId()
  {
    return null;
  }

  @Override
  public void setLocale(Locale currentLocale)
  {
    // nothing yet
  }
}
