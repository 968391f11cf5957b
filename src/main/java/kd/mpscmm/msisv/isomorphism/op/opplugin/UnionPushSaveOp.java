/*
 * A save operation that only registers UnionPushSaveValidator, so push configuration checks run in
 * the validation phase.
 */
package kd.mpscmm.msisv.isomorphism.op.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msisv.isomorphism.op.validator.UnionPushSaveValidator;

public class UnionPushSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //新增保存校验器
        e.addValidator(new UnionPushSaveValidator());
    }

}
