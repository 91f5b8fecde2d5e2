/* Stand-in for the Kingdee Cosmic platform: entity metadata cache, loaded from classpath metadata/<id>.json, written from the callers. */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType t = CACHE.get(entityId);
        if (t == null) {
            t = load(entityId);
            MainEntityType old = CACHE.putIfAbsent(entityId, t);
            if (old != null) t = old;
        }
        return t;
    }

    public static boolean exists(String entityId) {
        return entityId != null && (CACHE.containsKey(entityId) || resource(entityId) != null);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityId) {
        List<Map<String, Object>> list = new ArrayList<>();
        getDataEntityType(entityId).getOperations().forEach((k, type) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", k);
            m.put("type", type);
            Map<String, String> name = new LinkedHashMap<>();
            String caption = kd.bos.mvc.FormMeta.operation(entityId, k).getString("name");
            name.put(LocaleString.DEFAULT_LANG, caption != null ? caption : k);
            m.put("name", name);
            list.add(m);
        });
        return list;
    }

    private static URL resource(String entityId) {
        return EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityId + ".json");
    }

    public static List<String> getAllEntityIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            ClassLoader cl = EntityMetadataCache.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("metadata");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] files = new File(u.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    if (files != null) for (File f : files) ids.add(f.getName().substring(0, f.getName().length() - 5));
                } else if ("jar".equals(u.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String n = e.nextElement().getName();
                            if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) ids.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan metadata folder", e);
        }
        return new ArrayList<>(ids);
    }

    private static MainEntityType load(String entityId) {
        URL url = resource(entityId);
        if (url == null) throw new KDBizException("实体 " + entityId + " 的元数据不存在 (metadata/" + entityId + ".json)");
        JSONObject json;
        try (InputStream in = url.openStream()) {
            json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
        return build(entityId, json);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static MainEntityType build(String entityId, JSONObject json) {
        String id = json.getString("id") != null ? json.getString("id") : entityId;
        String kind = json.getString("kind") != null ? json.getString("kind") : "base";
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(id) : "base".equals(kind) ? new BasedataEntityType(id) : new MainEntityType(id);
        t.setKind(kind);
        t.setAppId(json.getString("appId"));
        if (json.getString("name") != null) t.setDisplayName(new LocaleString(json.getString("name")));
        t.setAlias(!t.hasTable() ? null : json.getString("table") != null ? json.getString("table") : "t_" + id);
        fill(t, t, json, "fid", t.getAlias());
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) for (String k : ops.keySet()) {
            Object op = ops.get(k);
            t.getOperations().put(k, op instanceof JSONObject ? ((JSONObject) op).getString("type") : String.valueOf(op));
        }
        return t;
    }

    private static void fill(MainEntityType main, EntityType et, JSONObject json, String pkColumn, String table) {
        FieldProp pk = et == main && "text".equals(json.getString("pk")) ? new VarcharProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(table == null ? null : pkColumn);
        et.addProperty(pk);
        et.setPrimaryKey(pk);
        if (et instanceof EntryType) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(table == null ? null : "fseq");
            et.addProperty(seq);
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) for (String key : fields.keySet()) addField(main, et, key, fields.get(key), table);
        JSONObject entries = json.getJSONObject("entries");
        if (entries == null) return;
        for (String key : entries.keySet()) {
            JSONObject ej = entries.getJSONObject(key);
            boolean sub = et instanceof EntryType;
            EntryType child = sub ? new SubEntryType(key) : new EntryType(key);
            child.setParent(et);
            if (ej.getString("name") != null) child.setDisplayName(new LocaleString(ej.getString("name")));
            child.setAlias(table == null ? null : ej.getString("table") != null ? ej.getString("table") : table + "_" + key);
            main.getAllEntities().put(key, child);
            fill(main, child, ej, sub ? "fdetailid" : "fentryid", child.getAlias());
            EntryProp ep = sub ? new SubEntryProp() : new EntryProp();
            ep.setName(key);
            ep.setItemType(child);
            ep.setDisplayName(child.getDisplayName());
            et.addProperty(ep);
        }
    }

    private static void addField(MainEntityType main, EntityType et, String key, Object def, String table) {
        JSONObject spec = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
        String type = def instanceof String ? (String) def : spec.getString("type");
        if (type == null) type = "text";
        String column = spec.getString("column");
        LocaleString caption = spec.getString("name") != null ? new LocaleString(spec.getString("name")) : null;
        String refEntity = spec.getString("entity");
        BasedataProp bd = null;
        switch (type) {
            case "basedata": bd = new BasedataProp(); break;
            case "user": bd = new UserProp(); refEntity = "bos_user"; break;
            case "org": bd = new OrgProp(); refEntity = "bos_org"; break;
            case "assistant": bd = new AssistantProp(); if (refEntity == null) refEntity = "bos_assistantdata_detail"; break;
            case "parent": bd = new ParentBasedataProp(); refEntity = main.getName(); break;
            default:
        }
        if (bd != null) {
            if (refEntity == null) throw new IllegalStateException(main.getName() + "." + key + ": basedata field without \"entity\"");
            bd.setName(key);
            bd.setBaseEntityId(refEntity);
            bd.setDisplayName(caption);
            boolean textPk = "text".equals(kd.bos.mvc.FormMeta.of(refEntity).getString("pk"));
            FieldProp ref = textPk ? new VarcharProp() : new LongProp();
            ref.setName(key + "_id");
            if (spec.get("default") != null) ref.setDefaultValue(textPk ? spec.getString("default") : spec.getLong("default"));
            ref.setAlias(table == null ? null : column != null ? column : "f" + key + "id");
            bd.setAlias(ref.getAlias());
            et.addProperty(bd);
            et.addProperty(ref);
            bd.setRefIdProp(ref);
            return;
        }
        if ("mulbasedata".equals(type)) {
            if (refEntity == null) throw new IllegalStateException(main.getName() + "." + key + ": mulbasedata field without \"entity\"");
            EntityType row = new EntityType(key);
            row.setParent(et);
            row.setAlias(table == null ? null : spec.getString("table") != null ? spec.getString("table") : table + "_" + key);
            LongProp pk = new LongProp();
            pk.setName("pkid");
            pk.setAlias(row.getAlias() == null ? null : "fpkid");
            row.addProperty(pk);
            row.setPrimaryKey(pk);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(refEntity);
            DynamicSimpleProperty refId = new DynamicSimpleProperty("fbasedataid_id", Long.class, 0L);
            refId.setAlias(row.getAlias() == null ? null : "fbasedataid");
            ref.setAlias(refId.getAlias());
            row.addProperty(ref);
            row.addProperty(refId);
            ref.setRefIdProp(refId);
            MulBasedataProp mp = new MulBasedataProp();
            mp.setName(key);
            mp.setBaseEntityId(refEntity);
            mp.setItemType(row);
            mp.setDisplayName(caption);
            et.addProperty(mp);
            return;
        }
        FieldProp p = newField(type, main.getName() + "." + key);
        p.setName(key);
        p.setFieldType(type);
        p.setDisplayName(caption);
        p.setAlias(table == null ? null : column != null ? column : "f" + key);
        if (p instanceof ComboProp && spec.get("items") != null) {
            List<ValueMapItem> items = ((ComboProp) p).getComboItems();
            items.clear();
            Object itemsSpec = spec.get("items");
            if (itemsSpec instanceof JSONObject) {
                for (Map.Entry<String, Object> e : ((JSONObject) itemsSpec).entrySet()) items.add(new ValueMapItem("", e.getKey(), new LocaleString(String.valueOf(e.getValue()))));
            } else if (itemsSpec instanceof JSONArray) {
                for (Object o : (JSONArray) itemsSpec) {
                    JSONObject item = (JSONObject) o;
                    items.add(new ValueMapItem("", item.getString("value"), new LocaleString(item.getString("name"))));
                }
            }
        }
        if (spec.containsKey("default")) p.setDefaultValue(ObjectConverter.convert(spec.get("default"), p.getPropertyType(), true));
        et.addProperty(p);
    }

    private static FieldProp newField(String type, String where) {
        switch (type) {
            case "text": return new TextProp();
            case "largetext": return new LargeTextProp();
            case "mulilang": return new MuliLangTextProp();
            case "integer": return new IntegerProp();
            case "long": return new LongProp();
            case "decimal": return new DecimalProp();
            case "amount": return new AmountProp();
            case "price": return new PriceProp();
            case "qty": return new QtyProp();
            case "boolean": return new BooleanProp();
            case "date": return new DateProp();
            case "datetime": return new DateTimeProp();
            case "createtime": return new CreateDateProp();
            case "modifytime": return new ModifyDateProp();
            case "combo": return new ComboProp();
            case "mulcombo": return new MulComboProp();
            case "billstatus": return new BillStatusProp();
            case "picture": return new PictureProp();
            default: throw new IllegalStateException(where + ": unknown field type " + type);
        }
    }
}
