/* Stand-in for the Kingdee Cosmic platform: data entity type contract, written from the callers. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();
    String getAlias();
    LocaleString getDisplayName();
    IDataEntityType getParent();
    DataEntityPropertyCollection getProperties();
    IDataEntityProperty getPrimaryKey();
    Object createInstance();
}
