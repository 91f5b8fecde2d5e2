/* Stand-in for the Kingdee Cosmic platform: sub-entry property, written from the callers. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
