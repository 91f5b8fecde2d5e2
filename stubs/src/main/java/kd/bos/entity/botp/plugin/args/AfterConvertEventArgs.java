/* Stand-in for the Kingdee Cosmic platform: the event after a conversion built its target bills, written from the callers. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }
    public ExtendedDataEntitySet getTargetExtDataEntitySet() { return targetExtDataEntitySet; }
}
