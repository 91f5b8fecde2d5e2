/* Stand-in for the Kingdee Cosmic platform: the call-back of a confirm box, written from the callers. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) { this.callBackId = callBackId; this.plugin = plugin; }
    public ConfirmCallBackListener(String callBackId) { this(callBackId, null); }
    public String getCallBackId() { return callBackId; }
    public IFormPlugin getPlugin() { return plugin; }
}
