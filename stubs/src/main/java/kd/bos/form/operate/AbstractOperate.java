/* Stand-in for the Kingdee Cosmic platform: an operation on entity data, written from the callers. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate extends FormOperate {
    protected AbstractOperate(String operateKey, String operateType, IFormView view, OperateOption option) {
        super(operateKey, operateType, view, option);
    }
}
