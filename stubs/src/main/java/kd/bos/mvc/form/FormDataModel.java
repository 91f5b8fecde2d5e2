/* Stand-in for the Kingdee Cosmic platform: the data model of an open form, written from the callers. */
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.Recorder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds one DynamicObject of the form's entity and, at construction, indexes its fields: owners
 * maps each field to the entry that holds it (MAIN for the header), and parents maps each entry to
 * the entry or header above it, so a key plus an optional row resolves to the header or to a row,
 * by default the entry's current row. setValue turns ids into loaded base-data records, stops when
 * the value is unchanged, copies follower fields from the chosen record, and fires propertyChanged
 * through the view unless called between beginInit and endInit. Adding or deleting rows renumbers
 * seq, moves the current row and fires the view's add or delete row event; moving rows only
 * renumbers seq and records the move.
 */
public class FormDataModel implements kd.bos.entity.datamodel.IBillModel {
    static final String MAIN = "";
    private final FormView view;
    private final MainEntityType type;
    private final Map<String, IDataEntityProperty> props = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final Map<String, EntryProp> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** Base-data property fields ("from": "field.property" in the metadata) by the base-data field they follow. */
    private final Map<String, Map<String, String>> followers = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;
    private boolean dataChanged;

    public FormDataModel(FormView view, String entityId) {
        this.view = view;
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        index(type, MAIN);
        FormMeta.fieldAttribute(entityId, "from").forEach((key, from) -> {
            String[] path = from.toString().split("\\.", 2);
            followers.computeIfAbsent(path[0], k -> new HashMap<>()).put(key, path[1]);
        });
    }

    private void index(DynamicObjectType itemType, String owner) {
        for (IDataEntityProperty prop : itemType.getProperties()) {
            if (prop instanceof EntryProp) {
                EntryProp entry = (EntryProp) prop;
                entries.put(prop.getName(), entry);
                parents.put(prop.getName(), owner);
                index(entry.getItemType(), prop.getName());
            } else {
                props.putIfAbsent(prop.getName(), prop);
                owners.putIfAbsent(prop.getName(), owner);
            }
        }
    }

    public MainEntityType getDataEntityType() { return type; }
    public DynamicObject getDataEntity() { return dataEntity; }
    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }
    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }
    public IDataEntityProperty getProperty(String key) { return entries.containsKey(key) ? entries.get(key) : props.get(key); }
    public String ownerOf(String key) { return owners.get(key); }
    public boolean isEntry(String key) { return entries.containsKey(key); }

    public void createNewData() {
        dataEntity = BusinessDataServiceHelper.newDynamicObject(type.getName());
        currentRows.clear();
        addDefaultRows(dataEntity, FormMeta.of(type.getName()).getJSONObject("entries"));
        if ("base".equals(type.getKind()) && props.get("createorg") instanceof kd.bos.entity.property.OrgProp) {
            dataEntity.set("createorg_id", kd.bos.context.RequestContext.get().getOrgId());
        }
        dataChanged = false;
    }

    /** The rows an entry starts with on a new form ("rows" in its metadata), sub-entries included. */
    private static void addDefaultRows(DynamicObject owner, JSONObject entryMetas) {
        for (String entry : entryMetas == null ? new java.util.HashSet<String>() : entryMetas.keySet()) {
            JSONObject meta = entryMetas.getJSONObject(entry);
            for (int i = meta.getIntValue("rows"); i > 0; i--) {
                addDefaultRows(owner.getDynamicObjectCollection(entry).addNew(), meta.getJSONObject("entries"));
            }
        }
    }

    public void load(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        currentRows.clear();
        dataChanged = false;
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = parents.get(entry);
        if (parent == null) {
            return null;
        }
        if (MAIN.equals(parent)) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(entries.get(entry).getItemType(), null)
                : parentRow.getDynamicObjectCollection(entry);
    }

    private DynamicObjectCollection rowsOf(String entry, int parentRow) {
        String parent = parents.get(entry);
        if (parentRow < 0 || MAIN.equals(parent)) {
            return getEntryEntity(entry);
        }
        DynamicObject row = getEntryRowEntity(parent, parentRow);
        return row == null ? null : row.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) { return getEntryRowEntity(entry, row, -1); }

    public DynamicObject getEntryRowEntity(String entry, int row, int parentRow) {
        DynamicObjectCollection rows = rowsOf(entry, parentRow);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    public int getEntryRowCount(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rows == null ? 0 : rows.size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        return row != null ? row : (getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) { currentRows.put(entry, row); }

    private DynamicObject target(String key, int row, int parentRow) {
        String owner = owners.get(key);
        if (owner == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        if (MAIN.equals(owner)) {
            return dataEntity;
        }
        return getEntryRowEntity(owner, row < 0 ? getEntryCurrentRowIndex(owner) : row, parentRow);
    }

    public Object getValue(String key) { return getValue(key, -1, -1); }
    public Object getValue(String key, int row) { return getValue(key, row, -1); }

    public Object getValue(String key, int row, int parentRow) {
        if (entries.containsKey(key)) {
            return getEntryEntity(key);
        }
        DynamicObject target = target(key, row, parentRow);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) { setValue(key, value, -1, -1); }
    public void setValue(String key, Object value, int row) { setValue(key, value, row, -1); }
    public void setItemValueByID(String key, Object id) { setValue(key, id, -1, -1); }
    public void setItemValueByID(String key, Object id, int row) { setValue(key, id, row, -1); }

    public void setValue(String key, Object value, int row, int parentRow) {
        String owner = owners.get(key);
        int rowIndex = MAIN.equals(owner) ? -1 : (row < 0 ? getEntryCurrentRowIndex(owner) : row);
        DynamicObject target = target(key, rowIndex, parentRow);
        if (target == null) {
            return;
        }
        IDataEntityProperty prop = props.get(key);
        if (value == null && prop.getPropertyType() == BigDecimal.class) {
            value = ((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) prop).getDefaultValue();
        }
        Object oldValue = target.get(key);
        if (prop instanceof MulBasedataProp) {
            DynamicObjectCollection oldRows = new DynamicObjectCollection(((MulBasedataProp) prop).getItemType(), null);
            oldRows.addAll((DynamicObjectCollection) oldValue);
            oldValue = oldRows;
        }
        target.set(key, convert(prop, value));
        Object newValue = target.get(key);
        if (prop instanceof MulBasedataProp ? Recorder.show(oldValue).equals(Recorder.show(newValue)) : same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        Recorder.print("value " + key + (rowIndex >= 0 ? "[" + rowIndex + "]" : "") + " = " + Recorder.show(newValue));
        followers.getOrDefault(key, java.util.Collections.emptyMap()).forEach((follower, path) -> {
            // the platform fills a base-data property field from the chosen record, before the change event
            Object followed = newValue == null ? null : ((DynamicObject) newValue).get(path);
            if (same(target.get(follower), followed)) {
                return;
            }
            target.set(follower, followed);
            Recorder.print("value " + follower + (rowIndex >= 0 ? "[" + rowIndex + "]" : "") + " = " + Recorder.show(target.get(follower)));
        });
        if (initLevel == 0) {
            view.firePropertyChanged(new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(Math.max(rowIndex, 0), parentRow, target, oldValue, newValue)}));
        }
    }

    static Object convert(IDataEntityProperty prop, Object value) {
        if (value == null && prop.getPropertyType() == String.class) {
            return "";
        }
        if (prop instanceof MulBasedataProp && (value instanceof Object[] || value instanceof java.util.Collection
                && !(value instanceof DynamicObjectCollection))) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) prop).getItemType(), null);
            for (Object id : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
                rows.addNew().set("fbasedataid", id instanceof DynamicObject ? id : convert(((MulBasedataProp) prop).getItemType().getProperties().get("fbasedataid"), id));
            }
            return rows;
        }
        if (prop instanceof MulBasedataProp || !(prop instanceof BasedataProp) || value instanceof DynamicObject) {
            return value;
        }
        Object id = value instanceof String && ((String) value).matches("-?\\d+") ? Long.valueOf((String) value) : value;
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            return null;
        }
        DynamicObject[] refs = BusinessDataServiceHelper.load(((BasedataProp) prop).getBaseEntityId(), "id",
                new QFilter[] {new QFilter("id", "=", id)});
        return refs.length == 0 ? null : refs[0];
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }

    public int createNewEntryRow(String entry) { return createNewEntryRow(entry, null); }

    public int createNewEntryRow(String entry, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject added = row != null ? row : rows.addNew();
        if (row != null) {
            rows.add(row);
        }
        int index = rows.size() - 1;
        added.set("seq", index + 1);
        currentRows.put(entry, index);
        dataChanged = true;
        view.fireAfterAddRow(new AfterAddRowEventArgs(entries.get(entry), new RowDataEntity[] {new RowDataEntity(index, added)}));
        return index;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    /** A child row of a tree entry, added after the last row: its pid is the parent row's id (given one now if it has none). */
    public int appendEntryRow(String entry, int parentRow) {
        DynamicObject parent = getEntryRowEntity(entry, parentRow);
        if (DynamicObject.isEmptyId(parent.getPkValue())) {
            parent.setPkValue(kd.bos.id.ID.genLongId());
        }
        int row = createNewEntryRow(entry);
        getEntryRowEntity(entry, row).set("pid", parent.getPkValue());
        return row;
    }

    public void deleteEntryRow(String entry, int row) { deleteEntryRows(entry, new int[] {row}); }

    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection collection = getEntryEntity(entry);
        List<DynamicObject> removed = new ArrayList<>();
        for (int row : rows) {
            if (row >= 0 && row < collection.size()) {
                removed.add(collection.get(row));
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        collection.removeAll(removed);
        for (int i = 0; i < collection.size(); i++) {
            collection.get(i).set("seq", i + 1);
        }
        currentRows.put(entry, collection.isEmpty() ? -1 : 0);
        dataChanged = true;
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(entries.get(entry), rows));
    }

    public void deleteEntryData(String entry) {
        DynamicObjectCollection collection = getEntryEntity(entry);
        int[] rows = new int[collection.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        deleteEntryRows(entry, rows);
    }

    /** Moves rows of an entry "up", "down", to the "top" or the "bottom", renumbering seq; gives their new indexes. */
    public int[] moveEntryRows(String entry, int[] rows, String where) {
        DynamicObjectCollection collection = getEntryEntity(entry);
        List<DynamicObject> order = new ArrayList<>(collection);
        List<DynamicObject> moved = new ArrayList<>();
        for (int row : java.util.Arrays.stream(rows).sorted().toArray()) {
            if (row >= 0 && row < order.size()) {
                moved.add(order.get(row));
            }
        }
        if ("top".equals(where) || "bottom".equals(where)) {
            order.removeAll(moved);
            order.addAll("top".equals(where) ? 0 : order.size(), moved);
        } else {
            boolean up = "up".equals(where);
            List<DynamicObject> walk = new ArrayList<>(moved);
            if (!up) {
                java.util.Collections.reverse(walk);
            }
            for (DynamicObject row : walk) {
                int at = order.indexOf(row);
                int to = up ? at - 1 : at + 1;
                if (to >= 0 && to < order.size() && !moved.contains(order.get(to))) {
                    java.util.Collections.swap(order, at, to);
                }
            }
        }
        collection.clear();
        collection.addAll(order);
        int[] indexes = new int[moved.size()];
        for (int i = 0; i < moved.size(); i++) {
            indexes[i] = order.indexOf(moved.get(i));
        }
        for (int i = 0; i < order.size(); i++) {
            order.get(i).set("seq", i + 1);
        }
        if (indexes.length > 0) {
            currentRows.put(entry, indexes[0]);
        }
        dataChanged = true;
        Recorder.print("move " + entry + " " + where + ": " + java.util.Arrays.toString(rows) + " -> " + java.util.Arrays.toString(indexes));
        return indexes;
    }

    public void updateEntryCache(DynamicObjectCollection rows) { }
    public void beginInit() { initLevel++; }
    public void endInit() { initLevel = Math.max(0, initLevel - 1); }
    public void setDataChanged(boolean changed) { dataChanged = changed; }
    public boolean getDataChanged() { return dataChanged; }
}
