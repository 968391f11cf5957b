/*
 * Property filter that accepts every property except currency and main-organization ones, keeping
 * all other DefaultSelectStrategy behaviour.
 */
package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.MainOrgProp;

public class AssignEntrySelectStrategy extends DefaultSelectStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        //过滤掉币别、主组织属性
        if (pro instanceof CurrencyProp || pro instanceof MainOrgProp) {
            return false;
        }
        return  true;
    }


}
