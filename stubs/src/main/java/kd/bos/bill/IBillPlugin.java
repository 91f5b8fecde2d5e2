/* Stand-in for the Kingdee Cosmic platform: what a bill plug-in is, written from the callers. */
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
