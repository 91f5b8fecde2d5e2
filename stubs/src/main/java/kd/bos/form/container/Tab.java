/* Stand-in for the Kingdee Cosmic platform: a tab container, written from the callers. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab = "";

    public void addTabSelectListener(TabSelectListener listener) { tabSelectListeners.add(listener); }
    public String getCurrentTab() { return currentTab; }

    @Override
    public void clearListeners() {
        super.clearListeners();
        tabSelectListeners.clear();
    }

    /** The user selects a tab page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : tabSelectListeners) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
