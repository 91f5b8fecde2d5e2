/* Stand-in for the Kingdee Cosmic platform: the base of operation plug-ins bound to an operation key in the metadata ("plugin"), written from the callers. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    /** The option the operation was called with (its variables). */
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public void onPreparePropertys(PreparePropertysEventArgs e) { }
    public void beginOperationTransaction(BeginOperationTransactionArgs e) { }
}
