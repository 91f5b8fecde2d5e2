/* Stand-in for the Kingdee Cosmic platform: the event when a tab page is selected, written from the callers. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }
    public String getTabKey() { return tabKey; }
}
