/* Stand-in for the Kingdee Cosmic platform: the grid of a list, or a list of bills or base data put on a form (the entity it
   lists is named in the form's metadata: "controls": {"key": {"type": "kd.bos.list.BillList", "entity": "..."}}), written from the callers. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.Recorder;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.list.events.CreateListDataProviderListener;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private String entityId;
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRow currentSelectedRow;

    @Override
    public void init(String key, IFormView view) {
        super.init(key, view);
        entityId = FormMeta.controlSpec(view.getFormId(), key).getString("entity");
    }

    public ListSelectedRowCollection getSelectedRows() { return ((IListView) view).getSelectedRows(); }

    /** Every row the list shows now. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : ((ListView) view).getRows()) {
            rows.add(new ListSelectedRow(row.getPkValue()));
        }
        return rows;
    }

    public void addSetFilterListener(SetFilterListener listener) { setFilterListeners.add(listener); }
    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) { providerListeners.add(listener); }
    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() { return providerListeners; }
    public void addListRowClickListener(ListRowClickListener listener) { rowClickListeners.add(listener); }

    @Override
    public void clearListeners() {
        super.clearListeners();
        setFilterListeners.clear();
        rowClickListeners.clear();
        providerListeners.clear();
    }

    public MainEntityType getEntityType() { return EntityMetadataCache.getDataEntityType(entityId); }
    public String getEntityId() { return entityId; }
    /** The entry entity whose rows the list shows ("entryEntity" of the control in the form's metadata); blank when it shows none. */
    public String getEntryEntity() { return StringUtils.defaultString(FormMeta.controlSpec(view.getFormId(), key).getString("entryEntity")); }
    public ListSelectedRow getCurrentSelectedRowInfo() { return currentSelectedRow; }

    @Override
    public void bindData() {
        if (entityId != null) {
            refresh();
        }
    }

    /** Loads the rows the filter listeners let through. */
    public void refresh() {
        if (entityId == null && view instanceof IListView) {
            // the grid of a list: the list loads its rows again
            ((IListView) view).refresh();
            return;
        }
        SetFilterEvent event = new SetFilterEvent(this);
        for (SetFilterListener listener : setFilterListeners) {
            listener.setFilter(event);
        }
        rows = Arrays.asList(BusinessDataServiceHelper.load(entityId, "id", event.getQFilters().toArray(new QFilter[0]), "id"));
        Recorder.print("list " + key + " " + entityId + ": " + Recorder.show(rows));
    }

    /** The user taps a row of the list. */
    public void clickRow(Object pk) {
        DynamicObject row = rows.stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(pk))).findFirst().orElse(null);
        if (row == null) {
            Recorder.print("list " + key + ": " + pk + " is not listed");
            return;
        }
        currentSelectedRow = new ListSelectedRow(row.getPkValue());
        ListRowClickEvent event = new ListRowClickEvent(this, currentSelectedRow);
        for (ListRowClickListener listener : rowClickListeners) {
            listener.listRowClick(event);
        }
    }
}
