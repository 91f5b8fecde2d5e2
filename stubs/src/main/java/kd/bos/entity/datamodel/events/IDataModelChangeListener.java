/* Stand-in for the Kingdee Cosmic platform: the listener of model value changes, written from the callers. */
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
