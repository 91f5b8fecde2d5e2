/* Stand-in for the Kingdee Cosmic platform: a base-data field editor, written from the callers. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    private QFilter qFilter;

    public void setQFilter(QFilter qFilter) { this.qFilter = qFilter; }
    public QFilter getQFilter() { return qFilter; }
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { beforeF7SelectListeners.add(listener); }
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() { return beforeF7SelectListeners; }

    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7SelectListeners.clear();
    }
}
