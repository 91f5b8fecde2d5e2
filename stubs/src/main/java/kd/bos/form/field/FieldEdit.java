/* Stand-in for the Kingdee Cosmic platform: a field editor, written from the callers. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) { ((FormView) view).setMustInput(key, mustInput); }
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        kd.bos.mvc.Recorder.print("caption " + key + ": " + caption.getLocaleValue());
    }
    public String getFieldKey() { return key; }
}
