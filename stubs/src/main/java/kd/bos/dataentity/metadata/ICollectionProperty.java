/* Stand-in for the Kingdee Cosmic platform: collection property contract, written from the callers. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
