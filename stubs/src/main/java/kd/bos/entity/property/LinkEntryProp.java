/* Stand-in for the Kingdee Cosmic platform: link entry property, written from the callers. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
