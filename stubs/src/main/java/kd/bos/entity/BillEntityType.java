/* Stand-in for the Kingdee Cosmic platform: bill entity type, written from the callers. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
