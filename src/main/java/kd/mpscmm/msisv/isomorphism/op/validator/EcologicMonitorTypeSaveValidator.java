/*
 * Blocks saving a monitor type under a parent type that already has monitor configurations
 * assigned to it. getParentId first gathers the distinct non-zero parent ids of the batch. One
 * cached query then loads the msisv_ecologicmonitor records whose group is among those ids, and
 * each saved type whose parent appears among the loaded groups gets a message.
 */
package kd.mpscmm.msisv.isomorphism.op.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生态监听分类保存校验
 */
public class EcologicMonitorTypeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        checkParentGroupData();
    }

    private void checkParentGroupData() {
        Set<Long> parentIds = getParentId();
        // With no parents there is nothing to query, and returning here also avoids an "in" filter
        // over an empty set.
        if (parentIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> groupMonitorMap = BusinessDataServiceHelper.loadFromCache("msisv_ecologicmonitor",
                "group,id", new QFilter[]{new QFilter("group", "in", parentIds)});
        if(groupMonitorMap == null || groupMonitorMap.size() == 0){
            return;
        }
        // Example: saving types with parents 100 and 200 when only one configuration has group 100
        // yields the set {100}, so only the type under 100 is flagged.
        Set<Long> existGroupDataSet = new HashSet<>(groupMonitorMap.size());
        for (DynamicObject detail : groupMonitorMap.values()) {
            DynamicObject group = detail.getDynamicObject("group");
            if(group != null){
                Long groupId = group.getLong("id");
                existGroupDataSet.add(groupId);
            }
        }
        for (ExtendedDataEntity exData : dataEntities) {
            DynamicObject data = exData.getDataEntity();
            DynamicObject parent = data.getDynamicObject("parent");
            if(parent != null){
                long parentId = parent.getLong("id");
                // Zero is treated as no parent, the same way getParentId skips it.
                if(parentId != 0 && existGroupDataSet.contains(parentId)){
                    this.addMessage(exData, ResManager.loadKDString("当前上级分类已关联对应接入监听数据，禁止保存。",
                            "EcologicMonitorTypeSaveOp_1", "mpscmm-msisv-isomorphism"));
                }
            }
        }
    }

    private Set<Long> getParentId() {
        Set<Long> parentIds = new HashSet<>();
        for (ExtendedDataEntity exData : dataEntities) {
            DynamicObject data = exData.getDataEntity();
            DynamicObject parent = data.getDynamicObject("parent");
            if(parent != null){
                long parentId = parent.getLong("id");
                if(parentId != 0){
                    parentIds.add(parentId);
                }
            }
        }
        return parentIds;
    }
}
