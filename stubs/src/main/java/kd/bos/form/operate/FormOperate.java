/* Stand-in for the Kingdee Cosmic platform: an operation of a form, written from the callers. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class FormOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;
    private final OperateOption option;

    protected FormOperate(String operateKey, String operateType, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
        this.option = option;
    }
    public String getOperateKey() { return operateKey; }
    public String getType() { return operateType; }
    public IFormView getView() { return view; }
    public OperateOption getOption() { return option; }
}
