/* Stand-in for the Kingdee Cosmic platform: the view of a form open on the phone, written from the callers. */
package kd.bos.form;

public interface IMobileView extends IFormView {
    /** Asks the phone for its location; the answer comes back as the locate event. */
    void locate();
}
