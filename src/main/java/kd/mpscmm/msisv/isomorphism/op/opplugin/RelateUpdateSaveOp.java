/*
 * A save operation whose only added behaviour is registering RelateUpdateSaveValidator, so its
 * checks run in the validation phase.
 */
package kd.mpscmm.msisv.isomorphism.op.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msisv.isomorphism.op.validator.RelateUpdateSaveValidator;

public class RelateUpdateSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RelateUpdateSaveValidator());
    }
}
