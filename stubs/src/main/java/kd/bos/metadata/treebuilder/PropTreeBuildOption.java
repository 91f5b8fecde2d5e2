/* Stand-in for the Kingdee Cosmic platform: options of a field tree, written from the callers. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
    private IDataEntityProperty matchedProperty;
    private boolean includePKField;

    public IDataEntityProperty getMatchedProperty() { return matchedProperty; }
    public void setMatchedProperty(IDataEntityProperty matchedProperty) { this.matchedProperty = matchedProperty; }
    public boolean isIncludePKField() { return includePKField; }
    public void setIncludePKField(boolean includePKField) { this.includePKField = includePKField; }
}
