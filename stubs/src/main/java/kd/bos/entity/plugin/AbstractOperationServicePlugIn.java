/* Stand-in for the Kingdee Cosmic platform: the base of operation plug-ins bound to an operation key in the metadata ("plugin"), written from the callers. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void beginOperationTransaction(BeginOperationTransactionArgs e) { }
}
