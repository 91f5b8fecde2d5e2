/* Stand-in for the Kingdee Cosmic platform: one error of an operation, written from the callers. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private String message;
    private Object pkValue;
    private kd.bos.entity.validate.ErrorLevel level = kd.bos.entity.validate.ErrorLevel.Error;

    public OperateErrorInfo() { }
    public OperateErrorInfo(String message, Object pkValue) { this.message = message; this.pkValue = pkValue; }
    public OperateErrorInfo(String errorCode, kd.bos.entity.validate.ErrorLevel level, Object pkValue) {
        this.level = level;
        this.pkValue = pkValue;
    }
    public kd.bos.entity.validate.ErrorLevel getLevel() { return level; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Object getPkValue() { return pkValue; }
    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }
}
