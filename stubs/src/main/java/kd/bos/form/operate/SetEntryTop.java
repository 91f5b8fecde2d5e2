/* Stand-in for the Kingdee Cosmic platform: the entry operation that moves the selected rows to the top, written from the callers. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SetEntryTop extends FormOperate {
    private final String entryKey;

    public SetEntryTop(String entryKey, IFormView view) {
        super("setentrytop", "setentrytop", view, OperateOption.create());
        this.entryKey = entryKey;
    }

    public void invokeOperation() {
        ((FormView) getView()).moveEntryRows(entryKey, "top");
    }
}
