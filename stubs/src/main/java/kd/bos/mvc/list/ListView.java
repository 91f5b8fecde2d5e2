/* Stand-in for the Kingdee Cosmic platform: an open list (with its group tree when it has one), written from the callers. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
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
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private ITreeListView treeListView;
    private List<DynamicObject> rows = new ArrayList<>();
    private List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> searchValues = new HashMap<>();
    private List<QFilter> fastFilters = new ArrayList<>();

    public ListView(ListShowParameter parameter, boolean tree) {
        super(parameter);
        if (tree) {
            TreeListModel treeModel = new TreeListModel(this, parameter.getBillFormId());
            treeListView = new ITreeListView() {
                public ITreeModel getTreeModel() { return treeModel; }
                public TreeView getTreeView() { return getControl("treeview"); }
                public void refreshTreeView() { treeModel.refreshNode(treeModel.getRoot().getId()); }
            };
        }
    }

    @Override
    protected Control newControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("toolbarap".equals(key)) {
            // the list's own tool bar: its clicks reach every list plug-in
            Toolbar toolbar = new Toolbar();
            fireList(toolbar::addItemClickListener);
            return toolbar;
        }
        return treeListView != null && "treeview".equals(key) ? new TreeView() : super.newControl(key);
    }

    @Override
    public void newRequest() {
        super.newRequest();
        if (controls.get("toolbarap") instanceof Toolbar) {
            fireList(((Toolbar) controls.get("toolbarap"))::addItemClickListener);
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
        if (FormMeta.of(getFormId()).containsKey("fields")) {
            model = new FormDataModel(this, getFormId());
            model.createNewData();
        }
        fire(p -> p.preOpenForm(new kd.bos.form.events.PreOpenFormEventArgs(showParameter)));
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        if (model != null) {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        initFilterContainer();
        if (treeListView != null) {
            fireTree(p -> p.beforeBuildTreeNode(new BeforeBuildTreeNodeEvent(this)));
            fireTree(p -> p.initializeTree(new EventObject(this)));
        }
        search(new HashMap<>());
        if (treeListView != null) {
            ITreeModel treeModel = treeListView.getTreeModel();
            if (treeModel.getRoot().getChildren() == null) {
                treeModel.refreshNode(treeModel.getRoot().getId());
            }
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        refresh();
        if (getListShowParameter().getUseOrgId() > 0 && pageCache.get("createOrg") == null) {
            // a base-data list remembers the org it was opened for as the create org of new data
            pageCache.put("createOrg", String.valueOf(getListShowParameter().getUseOrgId()));
        }
        return true;
    }

    /** The filter bar: base data under control gets the use-org column (the current org by default), then the plug-ins' columns. */
    private void initFilterContainer() {
        FilterContainerInitEvent init = new FilterContainerInitEvent();
        if (EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties().containsKey("ctrlstrategy")) {
            CommonFilterColumn org = new CommonFilterColumn();
            org.setFieldName("useorg.id");
            org.setCaption(new LocaleString("使用组织"));
            org.setMustInput(true);
            org.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
            init.getCommonFilterColumns().add(org);
        }
        JSONObject columns = FormMeta.of(getFormId()).getJSONObject("filterColumns");
        for (String field : columns == null ? new ArrayList<String>() : columns.keySet()) {
            // the form's own common filter columns: {field: default}
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName(field);
            column.setDefaultValue(columns.getString(field));
            kd.bos.dataentity.metadata.IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(getBillFormId()).findProperty(field);
            column.setCaption(prop == null ? null : prop.getDisplayName());
            init.getCommonFilterColumns().add(column);
        }
        fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(this, init)));
        filterColumns = init.getCommonFilterColumns();
        for (FilterColumn column : filterColumns) {
            List<ComboItem> items = column instanceof CommonFilterColumn ? ((CommonFilterColumn) column).getComboItems() : null;
            Recorder.print("filter " + column.getFieldName() + " " + column.getCaption() + (column.isMustInput() ? " (must)" : "")
                    + (items == null || items.isEmpty() ? "" : " offers " + Recorder.show(items.stream()
                            .map(i -> i.getValue() + " " + i.getCaption()).toArray()))
                    + " = " + column.getDefaultValue());
        }
    }

    /** A search of the filter bar: the given values, else the columns' defaults. */
    public void search(Map<String, List<Object>> values) {
        search(values, new HashMap<>());
    }

    /** A search with fast-search texts ("like" filters) as well; a plug-in may clear them (an empty "fastfilter"). */
    public void search(Map<String, List<Object>> values, Map<String, String> fast) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        searchValues.clear();
        for (FilterColumn column : filterColumns) {
            List<Object> value = values.get(column.getFieldName());
            if (value == null && column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
                value = new ArrayList<>(java.util.Collections.singletonList(column.getDefaultValue()));
            }
            if (value != null) {
                Map<String, List<Object>> filter = new HashMap<>();
                filter.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(column.getFieldName())));
                filter.put("Value", value);
                custom.add(filter);
                searchValues.put(column.getFieldName(), value);
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", custom);
        List<Map<String, List<Object>>> fastValues = new ArrayList<>();
        List<QFilter> fastQFilters = new ArrayList<>();
        fast.forEach((field, text) -> {
            Map<String, List<Object>> filter = new HashMap<>();
            filter.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(field)));
            filter.put("Value", new ArrayList<>(java.util.Collections.singletonList(text)));
            fastValues.add(filter);
            fastQFilters.add(new QFilter(field, "like", "%" + text + "%"));
        });
        filterValues.put("fastfilter", fastValues);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, new SearchClickEvent(filterValues), fastQFilters);
        fireList(p -> p.filterContainerSearchClick(args));
        fastFilters = filterValues.get("fastfilter") == null || filterValues.get("fastfilter").isEmpty() ? new ArrayList<>() : fastQFilters;
    }

    /** The filters of the searched values: on controlled base data the use org gives the rows it may use. */
    private List<QFilter> searchFilters() {
        List<QFilter> filters = new ArrayList<>();
        boolean controlled = EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties().containsKey("ctrlstrategy");
        searchValues.forEach((field, value) -> {
            boolean ownColumn = filterColumns.stream().anyMatch(c -> field.equals(c.getFieldName())
                    && c instanceof CommonFilterColumn && !((CommonFilterColumn) c).isEntityField());
            if ("useorg.id".equals(field) && controlled) {
                filters.add(BaseDataServiceHelper.getBaseDataIdInFilter(getBillFormId(), Long.valueOf(value.get(0).toString())));
            } else if (!ownColumn) {
                // a plug-in's own column (not an entity field) is the plug-in's to apply
                filters.add(new QFilter(field, "in", value));
            }
        });
        return filters;
    }

    /** The list's rows: the plug-ins' filters, the opening filter, the chosen node's filter. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        SetFilterEvent setFilter = new SetFilterEvent(this);
        setFilter.getQFilters().addAll(searchFilters());
        fireList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getQFilters());
        filters.addAll(setFilter.getCustomQFilters());
        filters.addAll(fastFilters);
        if (treeListView != null) {
            TreeListModel treeModel = (TreeListModel) treeListView.getTreeModel();
            Object nodeId = treeModel.getCurrentNodeId();
            BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(this, nodeId);
            fireTree(p -> p.buildTreeListFilter(build));
            filters.addAll(build.getQFilters());
            if (!build.isCancel() && nodeId != null && treeModel.getGroupField() != null && !treeModel.isRoot(nodeId)) {
                filters.add(new QFilter(treeModel.getGroupField(), "=", Long.valueOf(nodeId.toString())));
            }
        }
        String order = setFilter.getOrderBy() != null ? setFilter.getOrderBy() : "id";
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        if (controls.get("billlistap") instanceof BillList) {
            for (CreateListDataProviderListener listener : ((BillList) controls.get("billlistap")).getCreateListDataProviderListeners()) {
                listener.createListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        provider.setQuery(getBillFormId(), filters, order);
        // All matching rows are read in one call starting at zero with no limit, whereas the
        // platform's list asks its data provider for one page of rows at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        com.alibaba.fastjson.JSONArray columns = FormMeta.of(getFormId()).getJSONArray("listColumns");
        if (columns != null) {
            // the list form's columns a plug-in fills: shown beside each row
            List<String> shown = new ArrayList<>();
            for (DynamicObject row : rows) {
                StringBuilder text = new StringBuilder(Recorder.show(row)).append('(');
                for (int i = 0; i < columns.size(); i++) {
                    text.append(i == 0 ? "" : " ").append(columns.getString(i)).append('=').append(Recorder.show(row.get(columns.getString(i))));
                }
                shown.add(text.append(')').toString());
            }
            Recorder.print("list " + getBillFormId() + ": " + shown);
            return;
        }
        String listEntry = FormMeta.of(getBillFormId()).getString("listEntry");
        if (listEntry == null) {
            Recorder.print("list " + getBillFormId() + ": " + Recorder.show(rows));
            return;
        }
        String[] path = listEntry.split("\\.");
        List<String> entryRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            for (DynamicObject entryRow : row.getDynamicObjectCollection(path[0])) {
                entryRows.add(Recorder.show(row) + "/" + Recorder.show(entryRow.get(path[1])));
            }
        }
        Recorder.print("list " + getBillFormId() + ": " + entryRows);
    }

    private ListSelectedRow row(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                row.setPrimaryKeyValue(rows.get(i).getPkValue());
                row.setRowKey(i);
            }
        }
        return row;
    }

    /** Opens the F7 of a filter-bar column: the plug-ins set its filters, the offered rows are printed. */
    public void filterF7(String fieldName, String entityId) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        DynamicObject[] offered = BusinessDataServiceHelper.load(entityId, "id",
                event.getQfilters().toArray(new QFilter[0]), "id");
        Recorder.print("filter f7 " + fieldName + ": " + entityId + " filter=" + event.getQfilters() + " offers "
                + Recorder.show(offered));
    }

    /** After a click: the OK button of a lookup list returns the selected rows. */
    public void afterClick(String key) {
        if ("btnok".equals(key) && getListShowParameter().isLookUp()) {
            returnRows(selectedRows);
        }
    }

    private void returnRows(List<ListSelectedRow> returned) {
        ListSelectedRowCollection data = new ListSelectedRowCollection();
        data.addAll(returned);
        returnDataToParent(java.util.Arrays.asList(data.getPrimaryKeyValues()));
        close();
    }

    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = row(pk);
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

    /** The listed rows; one per entry row when the list shows an entry ("listEntry" in the metadata). */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        String listEntry = FormMeta.of(getBillFormId()).getString("listEntry");
        String entry = listEntry == null ? null : listEntry.split("\\.")[0];
        for (DynamicObject obj : rows) {
            if (entry == null) {
                all.add(new ListSelectedRow(obj.getPkValue()));
                continue;
            }
            for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
                row.setEntryPrimaryKeyValue(entryRow.getPkValue());
                all.add(row);
            }
        }
        return all;
    }

    /** Selects rows of an entry-row list by their entry ids. */
    public void selectEntries(Object... entryPks) {
        selectedRows.clear();
        for (ListSelectedRow row : getCurrentListAllRowCollection()) {
            for (Object pk : entryPks) {
                if (String.valueOf(pk).equals(String.valueOf(row.getEntryPrimaryKeyValue()))) {
                    selectedRows.add(row);
                }
            }
        }
    }

    /** A click on the row's link or a double click: opens the record unless a plug-in cancels. */
    public void openRow(Object pk, boolean doubleClick) {
        select(pk);
        boolean cancel;
        if (doubleClick) {
            ListRowClickEvent event = new ListRowClickEvent(this, selectedRows.get(0));
            fireList(p -> p.listRowDoubleClick(event));
            cancel = event.isCancel();
        } else {
            kd.bos.form.events.HyperLinkClickArgs event = new kd.bos.form.events.HyperLinkClickArgs(this, "number",
                    selectedRows.get(0).getRowKey(), new BillListHyperLinkClickEvent(this, selectedRows.get(0)));
            fireList(p -> p.billListHyperLinkClick(event));
            cancel = event.isCancel();
        }
        if (cancel) {
            Recorder.print((doubleClick ? "double click " : "link ") + pk + ": cancelled");
        } else if (getListShowParameter().isLookUp()) {
            // a lookup list returns the row
            returnRows(selectedRows);
        } else {
            invokeOperation("modify");
        }
    }

    /** A click on a tree node: the plug-ins' treeNodeClick, then the list of the node. */
    public void clickNode(String parentId, Object nodeId) {
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        treeListView.getTreeView().getTreeState().setFocusNodeId(String.valueOf(nodeId));
        TreeNodeEvent event = new TreeNodeEvent(this, parentId == null ? "" : parentId, nodeId);
        fireTree(p -> p.treeNodeClick(event));
        refresh();
    }

    /** Expands a tree node: the plug-ins' expendTreeNode, then its children are loaded if not yet. */
    public void expandNode(String nodeId) {
        TreeNode node = treeListView.getTreeModel().getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        TreeNodeEvent event = new TreeNodeEvent(this, node == null ? "" : node.getParentid(), nodeId);
        fireTree(p -> p.expendTreeNode(event));
        if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
            treeListView.getTreeModel().refreshNode(nodeId);
        }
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
