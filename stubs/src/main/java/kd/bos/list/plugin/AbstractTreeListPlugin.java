/* Stand-in for the Kingdee Cosmic platform: the base of tree-list plug-ins, written from the callers. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof IListView) {
            treeListView = ((IListView) view).getTreeListView();
        }
    }

    public ITreeListView getTreeListView() { return treeListView; }

    public ITreeModel getTreeModel() {
        ITreeListView tree = treeListView != null ? treeListView : ((IListView) getView()).getTreeListView();
        return tree == null ? null : tree.getTreeModel();
    }

    public void initializeTree(EventObject e) { }
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) { }
    public void buildTreeListFilter(BuildTreeListFilterEvent e) { }
    /** The host has set the default children (the groups) on the event already. */
    public void refreshNode(RefreshNodeEvent e) { }
    public void treeNodeClick(TreeNodeEvent e) { }
    public void expendTreeNode(TreeNodeEvent e) { }

    /** The tree tool bar: new opens the group form, edit opens the chosen node. */
    public void treeToolbarClick(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        TreeListModel model = (TreeListModel) getTreeModel();
        if (model == null || !("btnnew".equals(key) || "btnedit".equals(key))) {
            return;
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(model.getGroupEntity());
        if ("btnedit".equals(key)) {
            parameter.setPkId(model.getCurrentNodeId());
            parameter.setStatus(OperationStatus.EDIT);
        }
        getView().showForm(parameter);
    }
}
