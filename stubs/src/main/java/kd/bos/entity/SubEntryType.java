/* Stand-in for the Kingdee Cosmic platform: sub-entry entity type, written from the callers. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
