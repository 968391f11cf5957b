/*
 * Adds a type-save validator and, inside the save transaction, throws on the first type whose long
 * name is longer than 255 characters, which ends the loop and the operation for the whole batch
 * rather than flagging a single record.
 */
package kd.mpscmm.msisv.isomorphism.op.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msisv.isomorphism.op.validator.EcologicMonitorTypeSaveValidator;

/**
 * 生态监控分类操作和校验
 */
public class EcologicMonitorTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps whatever the base class registers before appending this validator.
        super.onAddValidators(e);
        e.addValidator(new EcologicMonitorTypeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //长名称长度校验
            int maxLength = 255;
            String fullName = dataEntity.getString("fullname");
            // Blank names pass, and the bound is inclusive: a 255-character name saves and a
            // 256-character one throws.
            if(StringUtils.isNotBlank(fullName) && maxLength < fullName.length()){
                String msg = String.format(ResManager.loadKDString("字段“长名称”输入长度超出限定范围[0,%s]。", "EcologicMonitorTypeSaveOp_0",
                        "mpscmm-msisv-isomorphism"), maxLength);
                throw new KDBizException(msg);
            }
        }
    }
}
