/* Stand-in for the Kingdee Cosmic platform: the badge shown on a control, written from the callers. */
package kd.bos.form.control;

public class BadgeInfo {
    private int count;

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
}
