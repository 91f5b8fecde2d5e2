/* Stand-in for the Kingdee Cosmic platform: the listener before an F7 list opens, written from the callers. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
