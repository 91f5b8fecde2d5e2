/* Stand-in for the Kingdee Cosmic platform: entry (row collection) property, written from the callers. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
}
