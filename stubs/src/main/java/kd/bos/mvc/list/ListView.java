/* Stand-in for the Kingdee Cosmic platform: an open list (with its group tree when it has one), written from the callers. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.Recorder;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private ITreeListView treeListView;
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter parameter, boolean tree) {
        super(parameter);
        if (tree) {
            TreeListModel treeModel = new TreeListModel(parameter.getBillFormId(),
                    FormMeta.of(parameter.getBillFormId()).getString("treeField"));
            treeListView = () -> treeModel;
        }
    }

    public ListShowParameter getListShowParameter() { return (ListShowParameter) showParameter; }
    public String getBillFormId() { return getListShowParameter().getBillFormId(); }
    @Override
    public String getEntityId() { return getBillFormId(); }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public ListSelectedRowCollection getCurrentSelectedRowInfo() { return selectedRows; }
    public ControlFilters getControlFilters() { return controlFilters; }
    public ITreeListView getTreeListView() { return treeListView; }
    public List<DynamicObject> getRows() { return rows; }

    public void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public void fireTree(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    @Override
    public boolean open() {
        fire(p -> p.preOpenForm(new kd.bos.form.events.PreOpenFormEventArgs(showParameter)));
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        if (treeListView != null) {
            fireTree(p -> p.beforeBuildTreeNode(new BeforeBuildTreeNodeEvent(this)));
            ITreeModel treeModel = treeListView.getTreeModel();
            if (treeModel.getRoot().getChildren() == null) {
                treeModel.refreshNode(treeModel.getRoot().getId());
            }
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        refresh();
        return true;
    }

    /** The list's rows: the plug-ins' filters, the opening filter, the chosen node's filter. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        SetFilterEvent setFilter = new SetFilterEvent(this);
        fireList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getQFilters());
        filters.addAll(setFilter.getCustomQFilters());
        if (treeListView != null) {
            TreeListModel treeModel = (TreeListModel) treeListView.getTreeModel();
            Object nodeId = treeModel.getCurrentNodeId();
            BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(this, nodeId);
            fireTree(p -> p.buildTreeListFilter(build));
            filters.addAll(build.getQFilters());
            if (!build.isCancel() && nodeId != null && !TreeListModel.ROOT_ID.equals(String.valueOf(nodeId))) {
                filters.add(new QFilter(treeModel.getGroupField(), "=", Long.valueOf(nodeId.toString())));
            }
        }
        String order = setFilter.getOrderBy() != null ? setFilter.getOrderBy() : "id";
        rows = java.util.Arrays.asList(BusinessDataServiceHelper.load(getBillFormId(), "id",
                filters.toArray(new QFilter[0]), order));
        Recorder.print("list " + getBillFormId() + ": " + Recorder.show(rows));
    }

    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject obj : rows) {
                if (String.valueOf(obj.getPkValue()).equals(String.valueOf(pk))) {
                    row.setPrimaryKeyValue(obj.getPkValue());
                    row.setNumber(obj.getDataEntityType().getProperties().containsKey("number") ? obj.getString("number") : null);
                    row.setName(obj.getDataEntityType().getProperties().containsKey("name") ? obj.getString("name") : null);
                }
            }
            selectedRows.add(row);
        }
    }

    public void clickNode(Object nodeId) {
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        refresh();
    }

    @Override
    protected OperationResult execute(String key, String type, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "new":
            case "modify":
            case "view":
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(getBillFormId());
                if (!"new".equals(type)) {
                    if (selectedRows.isEmpty()) {
                        result.setSuccess(false);
                        return result;
                    }
                    parameter.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                    parameter.setStatus("view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
                fireList(p -> p.beforeShowBill(event));
                if (!event.isCancel()) {
                    showForm(parameter);
                }
                return result;
            case "refresh":
                refresh();
                return result;
            case "close":
                close();
                return result;
            default:
                result = OperationServiceHelper.executeOperate(key, getBillFormId(), selectedRows.getPrimaryKeyValues(), option);
                if (!"donothing".equals(type)) {
                    refresh();
                }
                return result;
        }
    }
}
