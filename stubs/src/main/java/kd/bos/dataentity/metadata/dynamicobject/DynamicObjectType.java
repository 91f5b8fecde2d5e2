/* Stand-in for the Kingdee Cosmic platform: dynamic entity type, written from the callers. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected DynamicObjectType parent;
    protected IDataEntityProperty primaryKey;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }
    public DataEntityPropertyCollection getProperties() { return properties; }
    public IDataEntityProperty getProperty(String name) { return properties.get(name); }
    public IDataEntityProperty getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(IDataEntityProperty pk) { this.primaryKey = pk; }

    public <T extends DynamicProperty> T addProperty(T p) {
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.add(p);
        return p;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) { return addProperty(p); }
    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty p) { return addProperty(p); }
    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty p) { return addProperty(p); }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
