package solbelor.plugin.operation.treeEditing;

import javax.swing.tree.DefaultTreeModel;

/**
 * This container is used to transfer the current swing tree model
 */
public class TreeModelContainer
{
  /**
   * Shared by all nodes of one tree so that removals can reload whatever model is current.
   */
  public DefaultTreeModel treeModel;
}
