/* Stand-in for the Kingdee Cosmic platform: the text typed into a mobile search box, written from the callers. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class MobileSearchTextChangeEvent extends EventObject {
    private final String text;

    public MobileSearchTextChangeEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() { return text; }
}
