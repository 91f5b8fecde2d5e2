/* Stand-in for the Kingdee Cosmic platform: binder listing the known types of a DC serializer, written from the callers. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    private final boolean onlyDbProperty;
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        this.onlyDbProperty = onlyDbProperty;
        this.types = types == null ? new ArrayList<>() : types;
    }

    public boolean isOnlyDbProperty() { return onlyDbProperty; }
    public List<IDataEntityType> getTypes() { return types; }
}
