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
    /* kept for the callers: the stand-in has no non-physical fields and never expands base-data references */
    private boolean onlyPhysicsField = true;
    private boolean includeBDRefProp;

    public boolean isOnlyPhysicsField() { return onlyPhysicsField; }
    public void setOnlyPhysicsField(boolean onlyPhysicsField) { this.onlyPhysicsField = onlyPhysicsField; }
    public boolean isIncludeBDRefProp() { return includeBDRefProp; }
    public void setIncludeBDRefProp(boolean includeBDRefProp) { this.includeBDRefProp = includeBDRefProp; }
}
