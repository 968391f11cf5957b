/*
 * Splits source objects into groups whose key is the set of values the related side must match.
 * Without BOTP matching, each configured source field is read from the object and stored under the
 * related field's name. With BOTP matching the key comes from the trace helper, looked up by the
 * object's entry pk. Groups keep first-seen order, and the objects in one group have equal key
 * maps.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.group;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msisv.isomorphism.common.helper.BotpRelationHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 单据分组: 按来源侧匹配字段的值分组, 分组键为关联侧字段 -> 值, 供匹配关联单作条件
 */
public class BillGroup {

    /**
     * Groups in first-seen order. A referenced record stands for its pk in the key. With BOTP
     * matching the key of an object is its BOTP trace; objects with no trace are left out.
     */
    public static List<IntegrationGroup> groupBy(MatcherConfig matcherConfig, List<IntegrationObject> objects) {
        // The trace lookup runs once for the whole list, not once per object.
        Map<Long, Map<String, Object>> botpRelation = matcherConfig.isBotpMatch()
                ? BotpRelationHelper.findBotpRelation(matcherConfig, objects) : null;
        Map<Map<String, Object>, IntegrationGroup> groups = new LinkedHashMap<>();
        for (IntegrationObject object : objects) {
            Map<String, Object> groupKey;
            if (botpRelation != null) {
                groupKey = botpRelation.get(object.getEntryPkValue());
                if (groupKey == null) {
                    continue;
                }
            } else {
                // Map equality compares content, so two rows both giving {customer=1001,
                // material=5} end up in one group.
                groupKey = new LinkedHashMap<>();
                for (MatcherPropConfig propConfig : matcherConfig.getMatcherPropConfigList()) {
                    Object value = object.getPropValue(propConfig.getSourcePropName());
                    groupKey.put(propConfig.getRelationPropName(),
                            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            // The first object with a given key creates the group, and its key map becomes the
            // group key.
            groups.computeIfAbsent(groupKey, IntegrationGroup::new).getGroupValues().add(object);
        }
        return new ArrayList<>(groups.values());
    }
}
