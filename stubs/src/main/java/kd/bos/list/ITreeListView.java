/* Stand-in for the Kingdee Cosmic platform: the tree of a tree list, written from the callers. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();
}
