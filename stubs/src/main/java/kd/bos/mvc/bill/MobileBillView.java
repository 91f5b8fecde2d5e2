/* Stand-in for the Kingdee Cosmic platform: a bill or base-data form open on the phone, written from the callers. */
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.mvc.form.FormView;

public class MobileBillView extends FormView implements IMobileView {
    public MobileBillView(FormShowParameter showParameter) {
        super(showParameter);
    }
}
