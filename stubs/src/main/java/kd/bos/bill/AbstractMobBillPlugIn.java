/* Stand-in for the Kingdee Cosmic platform: the base of mobile bill plug-ins, written from the callers. */
package kd.bos.bill;

import kd.bos.bill.events.LocateEvent;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
    /** The phone answered the location request of IMobileView.locate(). */
    public void locate(LocateEvent e) { }
}
