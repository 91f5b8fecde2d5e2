/* Stand-in for the Kingdee Cosmic platform: the model of a bill form, written from the callers. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
