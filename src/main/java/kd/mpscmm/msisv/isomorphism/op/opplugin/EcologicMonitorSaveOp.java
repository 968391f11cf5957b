/*
 * Registers a save validator for monitor configurations and, after the save transaction, passes
 * the number of each saved record's monitored object to
 * IsvIntegrationOpRegister.updateOpBizRuleSet, one call per record.
 */
package kd.mpscmm.msisv.isomorphism.op.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mpscmm.msisv.isomorphism.core.register.IsvIntegrationOpRegister;
import kd.mpscmm.msisv.isomorphism.op.validator.EcologicMonitorSaveValidator;

/**
 * 生态监控配置-保存
 */
public class EcologicMonitorSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EcologicMonitorSaveValidator());
    }

    /**
     * Runs after the save transaction rather than inside it; records sharing a monitored object
     * lead to repeated calls with the same number.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            DynamicObject monitorObj = bill.getDynamicObject("monitorobj");
            String entityNumber = monitorObj.getString("number");
            IsvIntegrationOpRegister.updateOpBizRuleSet(entityNumber);
        }
    }
}
