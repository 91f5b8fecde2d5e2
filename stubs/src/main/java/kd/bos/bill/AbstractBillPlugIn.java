/* Stand-in for the Kingdee Cosmic platform: the base of bill plug-ins, written from the callers. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
    public void afterCopyData(java.util.EventObject e) { }
}
