/* Stand-in for the Kingdee Cosmic platform: one value-by-condition row, written from the callers. */
package kd.bos.entity.botp;

public class CRValByCondition {
    private CRCondition condition;
    private CRFormula formula;
    private boolean ifconstant;

    public CRCondition getCondition() { return condition; }
    public void setCondition(CRCondition condition) { this.condition = condition; }
    public CRFormula getFormula() { return formula; }
    public void setFormula(CRFormula formula) { this.formula = formula; }
    public boolean getIfconstant() { return ifconstant; }
    public void setIfconstant(boolean ifconstant) { this.ifconstant = ifconstant; }
}
