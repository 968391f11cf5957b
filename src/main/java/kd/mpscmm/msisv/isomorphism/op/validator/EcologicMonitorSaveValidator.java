/*
 * Save validation for listener configs: without a monitor object, the entity gets one error and
 * its action rows are skipped. Otherwise each action row is checked by type, and each failure adds
 * one error that names the 1-based row.
 */
package kd.mpscmm.msisv.isomorphism.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 接入监听保存校验：监听对象必填；每行动作按类型填写对应配置（A联合下推、B关联更新、C服务调用），
 * 且监听对象需等于联合下推的来源单据或关联对象、关联更新的关联对象
 */
public class EcologicMonitorSaveValidator extends AbstractValidator {

    private static final String PROJECT = "mpscmm-msisv-isomorphism";

    @Override
    public void validate() {
        // Errors are gathered per entity, so one entity can report several rows.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject monitorObj = entity.getDynamicObject("monitorobj");
            if (monitorObj == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“监听对象”。", "EcologicMonitorSaveValidator_0", PROJECT));
                continue;
            }
            // Compared against the number of the push's source bill, or the update's relation
            // object.
            String monitorNumber = monitorObj.getString("number");
            DynamicObjectCollection actions = entity.getDynamicObjectCollection("actionentry");
            for (int i = 0; i < actions.size(); i++) {
                DynamicObject action = actions.get(i);
                String type = action.getString("type");
                // Example: a monitor object equal to the relation object passes only when
                // isinvorelateobj is true; otherwise it must equal the source bill.
                if ("A".equals(type)) {
                    DynamicObject push = action.getDynamicObject("pushaction");
                    if (push == null) {
                        // i + 1 fills {0}, so the message shows row numbers from 1.
                        addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行:请填写“联合下推”。",
                                "EcologicMonitorSaveValidator_1", PROJECT, i + 1));
                    } else if (!StringUtils.equals(monitorNumber, push.getString("srcbill.number"))
                            && !(push.getBoolean("isinvorelateobj") && StringUtils.equals(monitorNumber, push.getString("relateobj.number")))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行:监听对象需等于联合下推的来源单据或者关联对象。",
                                "EcologicMonitorSaveValidator_2", PROJECT, i + 1));
                    }
                } else if ("B".equals(type)) {
                    DynamicObject update = action.getDynamicObject("updateaction");
                    if (update == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行:请填写“关联更新”。",
                                "EcologicMonitorSaveValidator_4", PROJECT, i + 1));
                    } else if (!StringUtils.equals(monitorNumber, update.getString("relateobj.number"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行:监听对象需等于关联更新的关联对象。",
                                "EcologicMonitorSaveValidator_3", PROJECT, i + 1));
                    }
                } else if ("C".equals(type) && StringUtils.isBlank(action.getString("serviceactionjson_tag"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行:请填写“服务调用”。",
                            "EcologicMonitorSaveValidator_5", PROJECT, i + 1));
                }
            }
        }
    }
}
