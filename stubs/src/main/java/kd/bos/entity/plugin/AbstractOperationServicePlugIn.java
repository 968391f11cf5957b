// Stand-in for the host platform (not the real API): an operation plug-in; every step is a no-op
// until overridden.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    /** "key": the operation key; "name": the operation name by language. */
    protected Map<String, Object> operateMeta;
    /** The result of the operation being run. */
    protected OperationResult operationResult;

    public AbstractOperationServicePlugIn() {
    }

    /** Called by the host before the first step. */
    public void init(Map<String, Object> operateMeta, OperationResult operationResult) {
        this.operateMeta = operateMeta;
        this.operationResult = operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /** Inside the transaction, after the operation's own effect. */
    public void endOperationTransaction(AfterOperationArgs e) {
    }

    /** After the commit. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
