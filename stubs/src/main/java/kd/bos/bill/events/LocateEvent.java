/* Stand-in for the Kingdee Cosmic platform: the event the phone answers a location request with, written from the callers. */
package kd.bos.bill.events;

import java.util.EventObject;

public class LocateEvent extends EventObject {
    private final MobLocation mobLocation;

    public LocateEvent(Object source, MobLocation mobLocation) {
        super(source);
        this.mobLocation = mobLocation;
    }

    /** The point the phone found, null when it found none. */
    public MobLocation getMobLocation() { return mobLocation; }
}
