/* Stand-in for the Kingdee Cosmic platform: the search box of a mobile form, written from the callers. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {
    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) { listeners.add(listener); }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    /** The user typed a text. */
    public void search(String text) {
        MobileSearchTextChangeEvent event = new MobileSearchTextChangeEvent(this, text);
        for (MobileSearchTextChangeListener listener : listeners) {
            listener.click(event);
        }
    }
}
