/* Stand-in for the Kingdee Cosmic platform: basedata entity type, written from the callers. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() { return properties.containsKey("number") ? "number" : null; }
    public String getNameProperty() { return properties.containsKey("name") ? "name" : null; }
}
