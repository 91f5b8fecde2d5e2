/* Stand-in for the Kingdee Cosmic platform: the base of conversion-rule plug-ins, written from the callers. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;

    /** Set by the conversion engine before its events. */
    public void setSrcMainType(MainEntityType srcMainType) { this.srcMainType = srcMainType; }
    public void setTgtMainType(MainEntityType tgtMainType) { this.tgtMainType = tgtMainType; }
    public MainEntityType getSrcMainType() { return srcMainType; }
    public MainEntityType getTgtMainType() { return tgtMainType; }

    public void afterConvert(AfterConvertEventArgs e) { }
}
