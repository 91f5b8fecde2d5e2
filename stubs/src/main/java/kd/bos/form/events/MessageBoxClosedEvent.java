/* Stand-in for the Kingdee Cosmic platform: the event when a confirm box is answered, written from the callers. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }
    private String customValue;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customValue) {
        this(source, callBackId, result);
        this.customValue = customValue;
    }
    public String getCustomVaule() { return customValue; }
    public String getCallBackId() { return callBackId; }
    public MessageBoxResult getResult() { return result; }
    public String getResultValue() { return result.name(); }
}
