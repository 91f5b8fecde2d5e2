/* Stand-in for the Kingdee Cosmic platform: a bill or base-data form open on the phone, written from the callers. */
package kd.bos.mvc.bill;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.events.LocateEvent;
import kd.bos.bill.events.MobLocation;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.mvc.Recorder;
import kd.bos.mvc.form.FormView;

public class MobileBillView extends FormView implements IMobileView {
    private boolean locating;

    public MobileBillView(FormShowParameter showParameter) {
        super(showParameter);
    }

    public void locate() {
        locating = true;
        Recorder.print("locate: asked the phone");
    }

    /** The phone answers the pending location request (null: no location found). */
    public void answerLocate(MobLocation location) {
        if (!locating) {
            Recorder.print("locate: not asked");
            return;
        }
        locating = false;
        LocateEvent event = new LocateEvent(this, location);
        fire(p -> {
            if (p instanceof AbstractMobBillPlugIn) {
                ((AbstractMobBillPlugIn) p).locate(event);
            }
        });
    }
}
