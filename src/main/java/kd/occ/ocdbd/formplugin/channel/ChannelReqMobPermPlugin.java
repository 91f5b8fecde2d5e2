/*
 * Lets the "modify" operation skip the inherited permission check, while every other operation
 * goes through the parent's beforeDoOperation.
 */
package kd.occ.ocdbd.formplugin.channel;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.occ.ocbase.formplugin.base.OcbasePermPlugin;

public class ChannelReqMobPermPlugin extends OcbasePermPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The cast assumes the event source is a FormOperate; any other source throws
        // ClassCastException.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if("modify".equals(key)){
            return;
        }else{
            super.beforeDoOperation(args);
        }
    }
}
