/* Stand-in for the Kingdee Cosmic platform: simple (scalar) dynamic property, written from the callers. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    protected Object defaultValue;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object v) { this.defaultValue = v; }
}
