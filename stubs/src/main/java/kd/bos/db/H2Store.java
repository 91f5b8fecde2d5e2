/* Stand-in for the Kingdee Cosmic platform: in-memory H2 store behind the ORM (tables from metadata), written from the callers. */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

/**
 * Keeps all entity data of this stub in one in-memory H2 database that lasts for the run. Its
 * tables are built from the entity metadata on first use, and preset rows are loaded again on
 * reset. This differs from the platform, which stores entity data in the database it is configured
 * to use.
 */
public final class H2Store {
    private static Connection conn;
    private static final Set<String> ENSURED = new HashSet<>();
    private static List<JSONObject> presets;
    private static final List<String> SCREENS = java.util.Arrays.asList("list", "treelist", "mobile", "convert");

    private H2Store() {
    }

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:cosmic;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE", "sa", "");
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open H2", e);
            }
            ensureAll();
            loadPresets();
        }
        return conn;
    }

    public static synchronized void reset() {
        exec("DROP ALL OBJECTS");
        ENSURED.clear();
        ensureAll();
        loadPresets();
    }

    private static void ensureAll() {
        for (String id : EntityMetadataCache.getAllEntityIds()) {
            try {
                ensureTables(EntityMetadataCache.getDataEntityType(id));
            } catch (RuntimeException e) {
                System.err.println("[H2Store] metadata/" + id + ".json: " + e.getMessage());
            }
        }
    }

    /**
     * The rows that ship: the platform's list of entities (every metadata file but the list, mobile and conversion
     * screens), then data/platform.json and data/preset.json ({entity: [rows]}).
     */
    private static void loadPresets() {
        for (JSONObject preset : presets())
            for (String entity : preset.keySet()) loadRows(entity, preset.getJSONArray(entity));
        ID.reset();
    }

    /** Read once: the metadata and the data files do not change while the program runs. */
    private static synchronized List<JSONObject> presets() {
        if (presets == null) {
            presets = new ArrayList<>();
            JSONArray entities = new JSONArray();
            for (String id : EntityMetadataCache.getAllEntityIds()) {
                if (SCREENS.contains(EntityMetadataCache.getDataEntityType(id).getKind())) {
                    continue;
                }
                String name = EntityMetadataCache.getDataEntityType(id).getDisplayName().getLocaleValue();
                entities.add(new JSONObject().fluentPut("id", id).fluentPut("number", id).fluentPut("name", name));
            }
            presets.add(new JSONObject().fluentPut("bos_entityobject", entities));
            for (String file : new String[] {"data/platform.json", "data/preset.json"}) {
                try (InputStream in = H2Store.class.getClassLoader().getResourceAsStream(file)) {
                    if (in != null) presets.add(JSON.parseObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next(), Feature.OrderedField));
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
        }
        return presets;
    }

    private static void exec(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    public static synchronized void ensureTables(MainEntityType t) {
        if (!t.hasTable() || !ENSURED.add(t.getName())) return;
        for (EntityType et : t.getAllEntities().values()) {
            createTable(et, et == t ? null : fkColumn(et));
            for (IDataEntityProperty p : et.getProperties())
                if (p instanceof MulBasedataProp) createTable(((MulBasedataProp) p).getItemType(), "fid");
        }
    }

    private static void createTable(DynamicObjectType et, String fk) {
        String table = et.getAlias();
        exec("CREATE TABLE IF NOT EXISTS " + table + " (" + et.getPrimaryKey().getAlias() + " " + sqlType(et.getPrimaryKey().getPropertyType()) + " PRIMARY KEY)");
        if (fk != null) exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + fk + " BIGINT");
        for (DynamicSimpleProperty p : columns(et))
            if (p != et.getPrimaryKey()) exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p.getPropertyType()));
    }

    static String fkColumn(DynamicObjectType child) {
        return child instanceof SubEntryType ? "fentryid" : "fid";
    }

    private static String sqlType(Class<?> c) {
        if (c == Long.class) return "BIGINT";
        if (c == Integer.class) return "INT";
        if (c == BigDecimal.class) return "DECIMAL(23,10)";
        if (c == Boolean.class) return "BOOLEAN";
        if (c == Date.class) return "TIMESTAMP";
        return "VARCHAR";
    }

    static List<DynamicSimpleProperty> columns(DynamicObjectType t) {
        List<DynamicSimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties())
            if (p instanceof DynamicSimpleProperty && p.getAlias() != null && !p.getAlias().isEmpty()) list.add((DynamicSimpleProperty) p);
        return list;
    }

    private static MainEntityType mainType(DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        if (!(t instanceof MainEntityType)) throw new KDBizException("not a main entity object: " + t.getName());
        MainEntityType mt = (MainEntityType) t;
        if (!mt.hasTable()) throw new KDBizException("entity " + mt.getName() + " has no table");
        ensureTables(mt);
        return mt;
    }

    private static Object jdbc(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp)) return new Timestamp(((Date) v).getTime());
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        return v;
    }

    public static synchronized void save(DynamicObject[] objs) {
        Date now = new Date();
        for (DynamicObject o : objs) {
            MainEntityType t = mainType(o);
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof CreateDateProp && o.get(p) == null) o.set(p, now);
                else if (p instanceof ModifyDateProp) o.set(p, now);
            }
            assignIds(o);
            Object id = o.getPkValue();
            List<DynamicSimpleProperty> cols = columns(t);
            String sql = "MERGE INTO " + t.getAlias() + " (" + cols.stream().map(IDataEntityProperty::getAlias).collect(Collectors.joining(", "))
                    + ") KEY(" + t.getPrimaryKey().getAlias() + ") VALUES (" + cols.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
            update(sql, cols.stream().map(c -> jdbc(o.get(c))).toArray());
            writeChildren(t, o, id);
            markLoaded(o);
        }
    }

    private static void assignIds(DynamicObject o) {
        Object id = o.getPkValue();
        if (DynamicObject.isEmptyId(id)) o.setPkValue(ID.genLongId());
        else if (id instanceof Number) ID.observe(((Number) id).longValue());
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) continue;
            DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject r = rows.get(i);
                if (r.getDynamicObjectType().getProperties().containsKey("seq")) r.set("seq", i + 1);
                assignIds(r);
            }
        }
    }

    private static void markLoaded(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties())
            if (p instanceof DynamicCollectionProperty) for (DynamicObject r : (DynamicObjectCollection) o.get(p)) markLoaded(r);
    }

    private static void writeChildren(DynamicObjectType t, DynamicObject owner, Object ownerId) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) continue;
            DynamicObjectType ct = ((DynamicCollectionProperty) p).getItemType();
            String fk = p instanceof MulBasedataProp ? "fid" : fkColumn(ct);
            deleteChildren(ct, fk, Collections.singletonList(ownerId));
            List<DynamicSimpleProperty> cols = columns(ct);
            String sql = "INSERT INTO " + ct.getAlias() + " (" + fk + ", " + cols.stream().map(IDataEntityProperty::getAlias).collect(Collectors.joining(", "))
                    + ") VALUES (?, " + cols.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
            for (DynamicObject r : (DynamicObjectCollection) owner.get(p)) {
                List<Object> args = new ArrayList<>();
                args.add(ownerId);
                for (DynamicSimpleProperty c : cols) args.add(jdbc(r.get(c)));
                update(sql, args.toArray());
                writeChildren(ct, r, r.getPkValue());
            }
        }
    }

    private static void deleteChildren(DynamicObjectType ct, String fk, Collection<?> ownerIds) {
        if (ownerIds.isEmpty()) return;
        String in = inList(ownerIds);
        boolean hasChildren = ct.getProperties().stream().anyMatch(p -> p instanceof DynamicCollectionProperty);
        if (hasChildren) {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> row : select("SELECT " + ct.getPrimaryKey().getAlias() + " FROM " + ct.getAlias() + " WHERE " + fk + " IN (" + in + ")"))
                ids.add(row.values().iterator().next());
            for (IDataEntityProperty p : ct.getProperties())
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType grandchildType = ((DynamicCollectionProperty) p).getItemType();
                    deleteChildren(grandchildType, p instanceof MulBasedataProp ? "fid" : fkColumn(grandchildType), ids);
                }
        }
        update("DELETE FROM " + ct.getAlias() + " WHERE " + fk + " IN (" + in + ")");
    }

    private static String inList(Collection<?> ids) {
        return ids.stream().map(i -> i instanceof Number ? String.valueOf(((Number) i).longValue()) : "'" + String.valueOf(i).replace("'", "''") + "'").collect(Collectors.joining(", "));
    }

    public static synchronized int delete(MainEntityType t, Collection<?> ids) {
        ensureTables(t);
        if (ids.isEmpty()) return 0;
        for (IDataEntityProperty p : t.getProperties())
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType ct = ((DynamicCollectionProperty) p).getItemType();
                deleteChildren(ct, p instanceof MulBasedataProp ? "fid" : fkColumn(ct), ids);
            }
        return update("DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + " IN (" + inList(ids) + ")");
    }

    public static DynamicObject loadOne(String entityId, Object id) {
        if (DynamicObject.isEmptyId(id)) return null;
        List<DynamicObject> list = load(EntityMetadataCache.getDataEntityType(entityId), Collections.singletonList(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<DynamicObject> loadAll(MainEntityType t) {
        return load(t, null);
    }

    public static synchronized List<DynamicObject> load(MainEntityType t, Collection<?> ids) {
        if (!t.hasTable()) return new ArrayList<>();
        ensureTables(t);
        if (ids != null && ids.isEmpty()) return new ArrayList<>();
        String pk = t.getPrimaryKey().getAlias();
        String sql = "SELECT * FROM " + t.getAlias() + (ids == null ? "" : " WHERE " + pk + " IN (" + inList(ids) + ")") + " ORDER BY " + pk;
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : select(sql)) {
            DynamicObject o = new DynamicObject(t);
            fill(o, row);
            byId.put(row.get(pk), o);
        }
        loadChildren(t, byId);
        List<DynamicObject> result = new ArrayList<>();
        if (ids == null) result.addAll(byId.values());
        else for (Object id : ids) {
            DynamicObject o = byId.get(id instanceof Number ? (Object) ((Number) id).longValue() : toLong(id));
            if (o != null) result.add(o);
        }
        for (DynamicObject o : result) markLoaded(o);
        return result;
    }

    private static Object toLong(Object id) {
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return id;
        }
    }

    private static void loadChildren(DynamicObjectType t, Map<Object, DynamicObject> owners) {
        if (owners.isEmpty()) return;
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) continue;
            DynamicObjectType ct = ((DynamicCollectionProperty) p).getItemType();
            String fk = p instanceof MulBasedataProp ? "fid" : fkColumn(ct);
            String order = ct.getProperties().containsKey("seq") ? ct.getProperties().get("seq").getAlias() + ", " : "";
            Map<Object, DynamicObject> rowsById = new LinkedHashMap<>();
            for (Map<String, Object> row : select("SELECT * FROM " + ct.getAlias() + " WHERE " + fk + " IN (" + inList(owners.keySet()) + ") ORDER BY " + order + ct.getPrimaryKey().getAlias())) {
                DynamicObject owner = owners.get(row.get(fk));
                if (owner == null) continue;
                DynamicObjectCollection coll = (DynamicObjectCollection) owner.get(p);
                DynamicObject r = new DynamicObject(ct);
                fill(r, row);
                coll.add(r);
                rowsById.put(row.get(ct.getPrimaryKey().getAlias()), r);
            }
            loadChildren(ct, rowsById);
        }
    }

    private static void fill(DynamicObject o, Map<String, Object> row) {
        for (DynamicSimpleProperty c : columns(o.getDynamicObjectType())) {
            Object v = row.get(c.getAlias().toLowerCase());
            if (v != null) o.set(c, v);
        }
    }

    public static synchronized List<Map<String, Object>> select(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) m.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    rows.add(m);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) return;
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, jdbc(params[i]));
    }

    public static synchronized void loadRows(String entityId, JSONArray rows) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> objs = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject o = new DynamicObject(t);
            fillJson(o, rows.getJSONObject(i));
            objs.add(o);
        }
        save(objs.toArray(new DynamicObject[0]));
    }

    /** An object of the entity filled from JSON as loadRows does, without storing it. */
    public static DynamicObject toObject(String entityId, JSONObject row) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
        fillJson(o, row);
        return o;
    }

    private static void fillJson(DynamicObject o, JSONObject json) {
        DynamicObjectType t = o.getDynamicObjectType();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = t.getProperties().get(e.getKey());
            if (p == null) throw new KDBizException("loadRows: " + t.getName() + " has no property " + e.getKey());
            Object v = e.getValue();
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection coll = (DynamicObjectCollection) o.get(p);
                for (Object item : (JSONArray) v) {
                    DynamicObject r = coll.addNew();
                    if (item instanceof JSONObject) fillJson(r, (JSONObject) item);
                    else r.set("fbasedataid_id", item);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection coll = (DynamicObjectCollection) o.get(p);
                for (Object item : (JSONArray) v) fillJson(coll.addNew(), (JSONObject) item);
            } else if (p instanceof DynamicComplexProperty && v instanceof JSONObject) {
                o.set(p, ((JSONObject) v).get("id"));
            } else {
                o.set(p, v);
            }
        }
    }
}
