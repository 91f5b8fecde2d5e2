/* Stand-in for the Kingdee Cosmic platform: main entity type of a form, written from the callers. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private String kind = "base";
    private String appId;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    /** Bills and base data are stored; a form (dynamic, list, mobile, conversion rule) has no table of its own. */
    public boolean hasTable() { return "bill".equals(kind) || "base".equals(kind); }
    public String getAppId() { return appId != null ? appId : name.contains("_") ? name.substring(0, name.indexOf('_')) : name; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getBillStatus() {
        for (IDataEntityProperty p : properties) if (p instanceof BillStatusProp) return p.getName();
        return null;
    }
    public Map<String, EntityType> getAllEntities() { return allEntities; }
    public Map<String, String> getOperations() { return operations; }

    public IDataEntityProperty findProperty(String name) {
        if (name == null) return null;
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType et = allEntities.get(name.substring(0, dot));
            return et == null ? null : et.getProperties().get(name.substring(dot + 1));
        }
        for (EntityType et : allEntities.values()) {
            IDataEntityProperty p = et.getProperties().get(name);
            if (p != null) return p;
        }
        return null;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (EntityType et : allEntities.values())
            for (IDataEntityProperty p : et.getProperties())
                if (isField(p)) m.putIfAbsent(p.getName(), p);
        return m;
    }

    public static boolean isField(IDataEntityProperty p) {
        if (p instanceof DynamicComplexProperty || p instanceof MulBasedataProp) return true;
        if (!(p instanceof FieldProp)) return false;
        EntityType owner = (EntityType) p.getParent();
        if (owner != null) {
            for (IDataEntityProperty q : owner.getProperties())
                if (q instanceof DynamicComplexProperty && ((DynamicComplexProperty) q).getRefIdProp() == p) return false;
        }
        return owner == null || p != owner.getPrimaryKey() && !"seq".equals(p.getName());
    }
}
