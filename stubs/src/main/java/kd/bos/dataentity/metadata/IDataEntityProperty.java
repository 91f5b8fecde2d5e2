/* Stand-in for the Kingdee Cosmic platform: data entity property contract, written from the callers. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();
    String getAlias();
    LocaleString getDisplayName();
    Class<?> getPropertyType();
    IDataEntityType getParent();
    int getOrdinal();
    Object getValue(Object dataEntity);
    void setValue(Object dataEntity, Object value);
}
