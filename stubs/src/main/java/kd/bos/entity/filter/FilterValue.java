/* Stand-in for the Kingdee Cosmic platform: one value of a filter row, written from the callers. */
package kd.bos.entity.filter;

public class FilterValue {
    private String value;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
