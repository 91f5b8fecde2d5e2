/* Stand-in for the Kingdee Cosmic platform: entry entity type, written from the callers. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
