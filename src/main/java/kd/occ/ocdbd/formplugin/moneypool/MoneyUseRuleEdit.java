/*
 * Form plugin that attaches itself as the F7 selection listener for the orderchannel field. Its
 * beforeF7Select and beforeDoOperation hooks add nothing beyond the base plugin, so lookups and
 * operations behave as OcbaseBasePlugin defines them.
 */
package kd.occ.ocdbd.formplugin.moneypool;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

public class MoneyUseRuleEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {
    public static final String TYPE = "type";
    public static final String SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this,"orderchannel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
