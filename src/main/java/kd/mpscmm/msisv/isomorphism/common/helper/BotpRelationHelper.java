/*
 * Finds, for a batch of entry rows of one bill, the upstream entry each row came from in a
 * configured source bill, using BOTP tracking records. The public method checks the matcher's BOTP
 * switch, collects bill and entry ids from the integration objects and passes them to the private
 * method. The private method loads the source link rows, walks the entry-to-source chain upward
 * until it reaches an entry of the source bill, and returns a field map per current entry. An
 * empty map comes back when matching is off or no link reaches the source bill.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections4.CollectionUtils;

public class BotpRelationHelper {
    
    /**
     * 根据当前单据分录，通过BOTP关联关系追溯匹配对象单据的分录
     */
    public static Map<Long, Map<String, Object>> findBotpRelation(MatcherConfig matcherConfig,
                                                                  List<IntegrationObject> integrationObjectList) {
        if (!matcherConfig.isBotpMatch()) {
            return Collections.emptyMap();
        }
        
        // 当前单据及分录的标识和ID
        String entityKey = integrationObjectList.get(0).getBillNumber();
        // Bill and entry keys are read from the first object only, so the list must be non-empty
        // and all objects are taken as rows of the same bill and entry type.
        Set<Long> billIds = new HashSet<>(integrationObjectList.size());
        String entryKey = integrationObjectList.get(0).getEntryNumber();
        Set<Long> entryIds = new HashSet<>(integrationObjectList.size());
        for (IntegrationObject integrationObject : integrationObjectList) {
            billIds.add((Long)integrationObject.getBillPkValue());
            entryIds.add((Long)integrationObject.getEntryPkValue());
        }
        // Only link rows whose source table belongs to this bill number can end a trace.
        String srcEntityKey = matcherConfig.getRelationBizObjectConfig().getBillNumber();
        
        return findBotpRelation(entityKey, entryKey, billIds, entryIds, srcEntityKey);
    }
    
    /**
     * 返回当前单据分录与源单分录的映射关系
     *   key：当前单据分录ID
     *   value: 字段Map
     *          key：fieldKey，单据标识与分录标识相同时为: id; 否则为: {分录标识}.id
     *          value: 源单分录ID
     */
    private static Map<Long, Map<String, Object>> findBotpRelation(String entityKey, String entryKey, Set<Long> billIds,
                                                                   Set<Long> entryIds, String srcEntityKey) {
        // Loads the link rows that trace the given entries back to their sources; with no rows
        // there is nothing to match.
        List<BFRow> bfRowList =
            BFTrackerServiceHelper.loadSourceRowIds(entityKey, entryKey, billIds.toArray(new Long[0]),
                entryIds.toArray(new Long[0]), OperateOption.create());
        if (CollectionUtils.isEmpty(bfRowList)) {
            return Collections.emptyMap();
        }
        
        Set<Long> srcEntryIdSet = new HashSet<>(bfRowList.size());
        Map<Long, Long> idMapping = new HashMap<>(bfRowList.size());
        // idMapping keeps one source entry per current entry id, so a later row with the same
        // entry id replaces an earlier one; each row's source table is resolved to check whether
        // its source entry lies in the source bill.
        for (BFRow bfRow : bfRowList) {
            idMapping.put(bfRow.getId().getEntryId(), bfRow.getSId().getEntryId());
            BFRowId sId = bfRow.getSId();
            TableDefine entryTableDefine = ConvertMetaServiceHelper.loadTableDefine(sId.getTableId());
            if (entryTableDefine.getEntityNumber().equals(srcEntityKey)) {
                srcEntryIdSet.add(sId.getEntryId());
            }
        }
        // Stop early when no source entry belongs to the configured source bill.
        if (CollectionUtils.isEmpty(srcEntryIdSet)) {
            return Collections.emptyMap();
        }
        
        // 沿idMapping向上追溯，若源分录ID在srcEntryIdSet中则构建startEndMap
        Map<Long, Long> startEndMap = new HashMap<>(entryIds.size());
        // Each entry follows idMapping step by step: with 10→20, 20→30 and 30 in srcEntryIdSet,
        // entry 10 maps to 30; an entry whose chain ends without a hit is left out.
        for (Long entryId : entryIds) {
            Long endId = entryId;
            while (idMapping.containsKey(endId)) {
                if (srcEntryIdSet.contains(idMapping.get(endId))) {
                    startEndMap.put(entryId, idMapping.get(endId));
                    break;
                }
                endId = idMapping.get(endId);
            }
        }
        
        // A header-level key gives the field id; an entry key such as billentry gives
        // billentry.id.
        String pkField;
        if (StringUtils.equals(entityKey, entryKey)) {
            pkField = "id";
        } else {
            pkField = entryKey + ".id";
        }
        
        // Each hit becomes a one-field map, e.g. entry 10 gives {billentry.id: 30}.
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(bfRowList.size());
        for (Map.Entry<Long, Long> entry : startEndMap.entrySet()) {
            Map<String, Object> fieldMap = new HashMap<>(2);
            fieldMap.put(pkField, entry.getValue());
            resultMap.put(entry.getKey(), fieldMap);
        }
        return resultMap;
    }

}
