/* Stand-in for the Kingdee Cosmic platform: reference property contract, written from the callers. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
