/* Stand-in for the Kingdee Cosmic platform: the event before a tree is built, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBuildTreeNodeEvent extends EventObject {
    public BeforeBuildTreeNodeEvent(Object source) { super(source); }
}
