/* Stand-in for the Kingdee Cosmic platform: a control of a form, written from the callers. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() { }
    public void init(String key, IFormView view) { this.key = key; this.view = view; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }
    /** A new request: the listeners of the last request's plug-ins are gone. */
    public void clearListeners() { clickListeners.clear(); }
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : clickListeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            kd.bos.mvc.Recorder.print("click " + key + ": cancelled");
            return;
        }
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
        if (view instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) view).afterClick(key);
        }
    }
    public void setBadgeInfo(BadgeInfo badgeInfo) {
        kd.bos.mvc.Recorder.print("badge " + key + " = " + badgeInfo.getCount());
    }
    /** The host binds the control once the form's data is bound. */
    public void bindData() { }
    public void setVisible(Boolean visible) { view.setVisible(visible, key); }
    public void setEnable(Boolean enable) { view.setEnable(enable, key); }
}
