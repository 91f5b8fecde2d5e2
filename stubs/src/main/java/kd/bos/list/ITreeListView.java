/* Stand-in for the Kingdee Cosmic platform: the tree of a tree list, written from the callers. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();
    TreeView getTreeView();
    /** Loads the root's children again. */
    void refreshTreeView();
}
