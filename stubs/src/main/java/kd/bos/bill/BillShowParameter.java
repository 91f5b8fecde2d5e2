/* Stand-in for the Kingdee Cosmic platform: the parameter a bill or base-data form is opened with, written from the callers. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public BillOperationStatus getBillStatus() {
        return billStatus != null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }
    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
}
