/* Stand-in for the Kingdee Cosmic platform: the event of a client call-back, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }
    public String getName() { return name; }
}
