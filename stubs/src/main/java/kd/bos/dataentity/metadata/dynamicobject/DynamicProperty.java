/* Stand-in for the Kingdee Cosmic platform: base of dynamic properties, written from the callers. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected Class<?> propertyType = Object.class;
    protected DynamicObjectType parent;
    protected int ordinal = -1;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        if (propertyType != null) this.propertyType = propertyType;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public Class<?> getPropertyType() { return propertyType; }
    public void setPropertyType(Class<?> t) { this.propertyType = t; }
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }
    public int getOrdinal() { return ordinal; }
    public void setOrdinal(int ordinal) { this.ordinal = ordinal; }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }
}
