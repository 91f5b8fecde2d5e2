/* Stand-in for the Kingdee Cosmic platform: the result of an operation, written from the callers. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public boolean isShowMessage() { return showMessage; }
    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public int getBillCount() { return billCount; }
    public void setBillCount(int billCount) { this.billCount = billCount; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) { this.allErrorInfo = allErrorInfo; }
    /** The errors the validators found, as one validation result. */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        kd.bos.entity.validate.ValidateResultCollection results = new kd.bos.entity.validate.ValidateResultCollection();
        if (!allErrorInfo.isEmpty()) {
            kd.bos.entity.validate.ValidateResult result = new kd.bos.entity.validate.ValidateResult();
            result.getAllErrorInfo().addAll(allErrorInfo);
            results.getValidateErrors().add(result);
        }
        return results;
    }
    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        success = false;
    }
}
