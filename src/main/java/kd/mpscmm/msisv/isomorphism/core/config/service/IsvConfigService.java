/*
 * Reads the listener configuration records for an entity type and operation, and turns each one
 * into a ListenerConfig with its filter and its ordered pipeline configs. Pipelines are parsed in
 * two passes. First, each action row becomes a placeholder keyed by its type code: A for push, B
 * for relation update, C for service invoke. Then the referenced push and update records are
 * bulk-loaded from cache, every bill they touch is collected, and one field-mapping query yields
 * each bill's charge-off field key. The second pass rebuilds the placeholders into full configs,
 * choosing an executor pipeline class and entry names from entity metadata.
 */
package kd.mpscmm.msisv.isomorphism.core.config.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.core.config.manager.IsvConfigManager;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BizObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.OperationConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationUpdatePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ServiceInvokePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ListenerPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.RelationPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.RelationUpdatePipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ServiceInvokePipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.SimplePushPipeline;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class IsvConfigService {

    private final static Log log = LogFactory.getLog(IsvConfigService.class);

    /**
     * Operation key that must lead every push or update operation list; the check is a prefix
     * match, so any key starting with these letters counts as a save.
     */
    private static final String SAVE = "save";

    /**
     * Any exception raised while loading or parsing, including JSON or metadata runtime errors, is
     * rethrown as a KDBizException that carries the pipeline error message and keeps the cause;
     * safeLoadListenerConfig lets the same exceptions propagate unchanged.
     */
    public static List<ListenerConfig> loadListenerConfig(String entityType, String opKey) {
        try {
            return safeLoadListenerConfig(entityType, opKey);
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        }
    }

    /**
     * Produces one ListenerConfig per record returned by the manager, in the same order; the size
     * call is used only as the initial list capacity.
     */
    public static List<ListenerConfig> safeLoadListenerConfig(String entityType, String operationKey) {
        DynamicObject[] configObjects = IsvConfigManager.loadListenerConfigs(entityType, operationKey);
        List<ListenerConfig> listenerConfigList = new ArrayList<>(CollectionUtils.size(configObjects));
        for (DynamicObject configObject : configObjects) {
            ListenerConfig listenerConfig = parseListenerConfig(configObject);
            listenerConfigList.add(listenerConfig);
        }
        return listenerConfigList;
    }

    /**
     * Reads the monitored bill number first, because both the filter build and the entry lookup
     * resolve field names against that bill's metadata.
     */
    private static ListenerConfig parseListenerConfig(DynamicObject configObject) {
        String listenerEntityNumber = configObject.getDynamicObject("monitorobj").getString("number");
        String filterJson = configObject.getString("filterjson_tag");
        String filterExpression = configObject.getString("filterformula_tag");
        // Stays null when the filter JSON is blank, so the serialized QFilter string is then never
        // set and the listener carries only its formula expression.
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(listenerEntityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }
        ListenerConfig listenerConfig = new ListenerConfig();
        listenerConfig.setName(configObject.getString("name"));
        listenerConfig.setNumber(configObject.getString("number"));
        listenerConfig.setOperateKey(configObject.getString("monitoroperation"));
        listenerConfig.setOperateName(configObject.getString("operationname"));
        // The entry name comes from the fields used in the filter JSON: the first filter field
        // that lives on an entry decides it, and a blank filter or a filter on header fields only
        // gives a null entry.
        listenerConfig.setListenerBizObjectConfig(new BizObjectConfig(listenerEntityNumber, parseEntryNumber(listenerEntityNumber, filterJson, false)));
        listenerConfig.setFilterExpression(filterExpression);
        listenerConfig.setSync(configObject.getBoolean("issync"));
        if (null != qFilter) {
            listenerConfig.setQfilterStr(qFilter.toSerializedString());
        }
        listenerConfig.setPipelineConfigs(parsePipelineConfigs(listenerEntityNumber, configObject.getDynamicObjectCollection("actionentry")));
        return listenerConfig;
    }

    /**
     * 构建业务单据配置
     *
     * @param entityNumber      单据标识
     * @param masterQtyPropName 主数量字段
     * @param chargeOffKey      已被冲销标识字段标识
     * @return 业务单据配置
     */
    private static BizObjectConfig buildBizObjectConfig(String entityNumber, String masterQtyPropName, String chargeOffKey) {
        // Wraps the one master-quantity field in a list so the shared lookup decides the entry; a
        // field on an entry gives that entry's name, and a header field or an unknown or null name
        // gives null.
        String entryNumber = parseEntryNumber(entityNumber, Collections.singletonList(masterQtyPropName));
        return new BizObjectConfig(entityNumber, entryNumber, chargeOffKey);
    }

    /**
     * Returns the parent name of the first listed property whose parent is an EntryType, skipping
     * names the metadata cannot resolve and header fields. For a list of a header field, a field
     * on entry E1 and a field on entry E2, the result is E1; if no field sits on an entry, the
     * result is null.
     */
    private static String parseEntryNumber(String entityNumber, List<String> propNameList) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (String propName : propNameList) {
            IDataEntityProperty dataEntityProperty = RowDataModel.findProperty(mainEntityType, propName);
            if (dataEntityProperty == null || !(dataEntityProperty.getParent() instanceof EntryType)) {
                continue;
            }
            return dataEntityProperty.getParent().getName();
        }
        return null;
    }

    /**
     * The flag picks the JSON shape: true means a CRCondition wrapper whose inner FilterCondition
     * is used, as for a push source-bill filter; false means a bare FilterCondition, as for a
     * listener filter. Blank JSON, a null condition or a condition with no rows all return null
     * before any metadata lookup.
     */
    private static String parseEntryNumber(String entityNumber, String jsonCondition, boolean isCRCondition) {
        if (StringUtils.isBlank(jsonCondition)) {
            return null;
        }

        FilterCondition filterCondition;
        if (isCRCondition) {
            CRCondition crCondition = SerializationUtils.fromJsonString(jsonCondition, CRCondition.class);
            filterCondition = crCondition.getFilterCondition();
        } else {
            filterCondition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        }
        if (filterCondition == null || CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
            return null;
        }
        return parseEntryNumber(entityNumber,
                filterCondition.getFilterRow().stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList()));
    }

    private static List<PipelineConfig> parsePipelineConfigs(String listenerEntityNumber, DynamicObjectCollection pipelineList) {
        if (CollectionUtils.isEmpty(pipelineList)) {
            return Collections.emptyList();
        }
        List<PipelineConfig> pipelineConfigList = new ArrayList<>(pipelineList.size());
        for (DynamicObject pipeline : pipelineList) {
            // Type codes are A for a push, B for a relation update and C for a service invoke; any
            // other code leaves pipelineConfig null, and addIgnoreNull then drops that row.
            String type = pipeline.getString("type");
            PipelineConfig pipelineConfig = null;
            switch (type) {
                case "A":
                    //解析关联推送流水线，暂时不解析配置内容
                    pipelineConfig = initPipelineConfig(new PushPipelineConfig(), pipeline.getDynamicObject("pushaction"));
                    break;
                case "B":
                    //解析关联更新流水线，暂时不解析配置内容
                    pipelineConfig = initPipelineConfig(new RelationUpdatePipelineConfig(), pipeline.getDynamicObject("updateaction"));
                    break;
                case "C":
                    // A service invoke is complete after this deserialization and needs no second
                    // pass; its id and number are taken from the action row's own primary key
                    // rather than from a referenced record.
                    pipelineConfig = SerializationUtils.fromJsonString(pipeline.getString("serviceactionjson_tag"), ServiceInvokePipelineConfig.class);
                    // 设置流水线name/number
                    pipelineConfig.setPipeline(ServiceInvokePipeline.INSTANCE.getClass().getName());
                    pipelineConfig.setPipelineId((Long) pipeline.getPkValue());
                    pipelineConfig.setPipeNumber(String.valueOf(pipeline.getPkValue()));
                    pipelineConfig.setPipeName("ServiceInvoker");
                    break;
                default:
                    break;
            }
            if (pipelineConfig != null) {
                // Every kept config gets its type here, which the groupingBy below needs, since
                // Collectors.groupingBy rejects a null key.
                pipelineConfig.setPipeType(type);
            }
            CollectionUtils.addIgnoreNull(pipelineConfigList, pipelineConfig);
        }
        // 处理上面未处理完成的，可优化
        Map<String, List<Long>> typeMap = pipelineConfigList.stream()
                .collect(Collectors.groupingBy(PipelineConfig::getPipeType, Collectors.mapping(PipelineConfig::getPipelineId, Collectors.toList())));
        // Results from both forms are merged into one map keyed only by primary key, and both
        // later lookups use the placeholder's Long id against it.
        Map<Object, DynamicObject> dynamicObjectMap = new HashMap<>(pipelineConfigList.size());
        typeMap.forEach((key, value) -> {
            Map<Object, DynamicObject> configObjectMap = null;
            switch (key) {
                case "A":
                    configObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), "msisv_unionpush");
                    break;
                case "B":
                    configObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), "msisv_relateupdate");
                    break;
                // Service invoke configs reference no record, so nothing is loaded for them.
                case "C":
                default:
                    break;
            }
            if (ObjectUtils.isNotEmpty(configObjectMap)) {
                dynamicObjectMap.putAll(configObjectMap);
            }
        });

        // 查询流水线中所有实体，用于查询是否被冲销标识字段
        Set<String> entityKeySet = getAllEntityFromPipeline(pipelineConfigList, dynamicObjectMap);
        // 获取所有实体的是否被冲销标识字段
        Map<String, String> entityChargeOffedKeyMap = getIsChargeOffedKeyFromFieldMapping(entityKeySet);
        // Second pass: service invoke configs pass through as they are; a push or update whose
        // record was not loaded is logged and dropped; a disabled record makes the builder return
        // null, and the nonNull filter drops it too, so the result can be shorter than the action
        // rows.
        return pipelineConfigList.stream().map(pipelineConfig -> {
            if (pipelineConfig instanceof ServiceInvokePipelineConfig) {
                return pipelineConfig;
            }
            DynamicObject configObject = dynamicObjectMap.get(pipelineConfig.getPipelineId());
            if (Objects.isNull(configObject)) {
                log.info("无法找到流水线配置:{}", pipelineConfig.getPipeNumber());
                return null;
            }
            PipelineConfig newPipelineConfig = null;
            if (pipelineConfig instanceof PushPipelineConfig) {
                newPipelineConfig = buildPushPipeConfig(listenerEntityNumber, configObject, entityChargeOffedKeyMap);
            } else if (pipelineConfig instanceof RelationUpdatePipelineConfig) {
                newPipelineConfig = buildRelationUpdatePipeConfig(configObject, entityChargeOffedKeyMap);
            }
            // The builders create fresh configs without identity fields, so id, number, name and
            // type are copied over from the placeholder.
            if (newPipelineConfig != null && pipelineConfig != null) {
                newPipelineConfig.setPipelineId(pipelineConfig.getPipelineId());
                newPipelineConfig.setPipeNumber(pipelineConfig.getPipeNumber());
                newPipelineConfig.setPipeName(pipelineConfig.getPipeName());
                newPipelineConfig.setPipeType(pipelineConfig.getPipeType());
            }
            return newPipelineConfig;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Fills the identity fields from the referenced record and returns the same instance, typed as
     * the caller's subclass, so the call can be assigned directly.
     */
    private static <T extends PipelineConfig> T initPipelineConfig(T pipelineConfig, DynamicObject dynamicObject) {
        pipelineConfig.setPipelineId((Long) dynamicObject.getPkValue());
        pipelineConfig.setPipeName(dynamicObject.getString("name"));
        pipelineConfig.setPipeNumber(dynamicObject.getString("number"));
        return pipelineConfig;
    }

    /**
     * Returns null when the push record is not enabled, which removes it from the listener's
     * pipelines. Source and target charge-off keys come from the prefetched map, so a bill without
     * a mapping gets a null key.
     */
    private static PipelineConfig buildPushPipeConfig(String listenerEntityNumber, DynamicObject dynamicObject, Map<String, String> entityChargeOffedKeyMap) {
        if (!dynamicObject.getBoolean("enable")) {
            return null;
        }

        PushPipelineConfig pipelineConfig = new PushPipelineConfig();
        String sourceEntityNumber = dynamicObject.getDynamicObject("srcbill").getString("number");
        String targetEntityNumber = dynamicObject.getDynamicObject("tarbill").getString("number");

        // 解析关联关系配置
        BotpConfig botpConfig = new BotpConfig();
        botpConfig.setSourceFilterCondition(dynamicObject.getString("srcbillfilterformula_tag"));
        botpConfig.setBotpRuleId(dynamicObject.getDynamicObject("botprule").getString("number"));
        botpConfig.setTargetBillFilterExpression(dynamicObject.getString("tarbillfilterformula_tag"));
        pipelineConfig.setBotpConfig(botpConfig);
        String sourceChargeOffKey = entityChargeOffedKeyMap.get(sourceEntityNumber);
        String targetChargeOffKey = entityChargeOffedKeyMap.get(targetEntityNumber);
        // 解析当前流水线是否启用了关联对象，然后根据那种流程选择执行器
        // 1. 源单和监听对象相同，并且勾选了关联对象，那么使用监听推送流水线
        // 2. 如果勾选了关联对象，不会监听对象和源单相同，那么选择关联对象流水线
        // 3. 最后一种，不勾选关联对象，那么使用最简单的推送流水线
        boolean isinvorelateobj = dynamicObject.getBoolean("isinvorelateobj");
        // 如果勾选启用了关联对象，解析关联对象配置
        if (isinvorelateobj) {
            // The relation object config is built with a null charge-off key, so the key for the
            // related bill is filled in right after it.
            RelationObjectConfig relationObjectConfig = buildRelationObjectConfig(dynamicObject, true);
            BizObjectConfig relationBizObjectConfig = relationObjectConfig.getRelationBizObjectConfig();
            relationBizObjectConfig.setChargeOffKey(entityChargeOffedKeyMap.get(relationBizObjectConfig.getBillNumber()));
            pipelineConfig.setRelationObjectConfig(relationObjectConfig);
            // With a related object, the source and target entries come from the entries that hold
            // their master-quantity fields, not from any filter.
            botpConfig.setSourceBizObjectConfig(
                    buildBizObjectConfig(sourceEntityNumber, relationObjectConfig.getMasterQtyPropConfig().getSourceBillMasterQtyPropName(), sourceChargeOffKey));
            botpConfig.setTargetBizObjectConfig(
                    buildBizObjectConfig(targetEntityNumber, relationObjectConfig.getMasterQtyPropConfig().getTargetBillMasterQtyPropName(), targetChargeOffKey));
            // The bill number compared here is the sourceEntityNumber set just above, so this is a
            // direct check of the source bill against the monitored bill.
            if (listenerEntityNumber.equals(botpConfig.getSourceBizObjectConfig().getBillNumber())) {
                // 设置使用监听推送单据流水线
                pipelineConfig.setPipeline(ListenerPushPipeline.INSTANCE.getClass().getName());
            } else {
                // 设置使用关联对象配置
                pipelineConfig.setPipeline(RelationPushPipeline.INSTANCE.getClass().getName());
            }
        } else {
            // Without a related object, the source entry is taken from the fields in the source
            // filter's CRCondition JSON, and the target bill gets no entry name.
            String jsonFilter = dynamicObject.getString("srcbillfilterjson_tag");
            botpConfig.setSourceBizObjectConfig(
                    new BizObjectConfig(sourceEntityNumber, parseEntryNumber(sourceEntityNumber, jsonFilter, true), sourceChargeOffKey));
            botpConfig.setTargetBizObjectConfig(
                    new BizObjectConfig(targetEntityNumber, null, targetChargeOffKey));
            pipelineConfig.setPipeline(SimplePushPipeline.INSTANCE.getClass().getName());
        }
        // 解析关联推送流水线操作配置
        pipelineConfig.setOperationConfigList(buildOperationConfigList(dynamicObject.getDynamicObjectCollection("operateentry"), false));
        return pipelineConfig;
    }

    /**
     * Returns null for a disabled record, just as the push builder does. It always uses
     * RelationUpdatePipeline, and it reads the relation object in update mode, so it has no source
     * master-quantity field and no carry, match, link or assign-condition settings.
     */
    private static RelationUpdatePipelineConfig buildRelationUpdatePipeConfig(DynamicObject dynamicObject, Map<String, String> entityChargeOffedKeyMap) {
        if (!dynamicObject.getBoolean("enable")) {
            return null;
        }

        RelationUpdatePipelineConfig pipelineConfig = new RelationUpdatePipelineConfig();
        // 设置使用关联更新流水线
        pipelineConfig.setPipeline(RelationUpdatePipeline.INSTANCE.getClass().getName());

        // 解析关联对象配置
        RelationObjectConfig relationObjectConfig = buildRelationObjectConfig(dynamicObject, false);
        BizObjectConfig relationBizObjectConfig = relationObjectConfig.getRelationBizObjectConfig();
        relationBizObjectConfig.setChargeOffKey(entityChargeOffedKeyMap.get(relationBizObjectConfig.getBillNumber()));
        pipelineConfig.setRelationObjectConfig(relationObjectConfig);

        // 解析目标单据配置
        DynamicObject tarbill = dynamicObject.getDynamicObject("tarbill");
        String tarBillEntityNumber = tarbill.getString("number");
        // The target entry is resolved from the target master-quantity field, and the target
        // charge-off key comes from the prefetched map.
        String tarChargeOffKey = entityChargeOffedKeyMap.get(tarBillEntityNumber);
        pipelineConfig.setTargetBizObjectConfig(
                buildBizObjectConfig(tarBillEntityNumber, relationObjectConfig.getMasterQtyPropConfig().getTargetBillMasterQtyPropName(), tarChargeOffKey));
        pipelineConfig.setTargetBillFilterExpression(dynamicObject.getString("tarbillfilterformula_tag"));

        // 解析单据操作
        pipelineConfig.setOperationConfigList(buildOperationConfigList(dynamicObject.getDynamicObjectCollection("operateentry"), true));
        return pipelineConfig;
    }

    /**
     * The source master-quantity field is read only for a push; for a relation update it stays
     * null. The constructor order is relation field, target field, then source field.
     */
    private static MasterQtyPropConfig buildMasterQtyPropConfig(DynamicObject dynamicObject, boolean isUnionPush) {
        String relateobjmainfieldkey = dynamicObject.getString("relateobjmainfieldkey");
        String tarbillmainfieldkey = dynamicObject.getString("tarbillmainfieldkey");
        String sourceobjmainfieldkey = null;
        if (isUnionPush) {
            sourceobjmainfieldkey = dynamicObject.getString("srcbillmainfieldkey");
        }
        return new MasterQtyPropConfig(relateobjmainfieldkey, tarbillmainfieldkey, sourceobjmainfieldkey);
    }

    private static RelationObjectConfig buildRelationObjectConfig(DynamicObject dynamicObject, boolean isUnionPush) {
        RelationObjectConfig relationObjectConfig = new RelationObjectConfig();
        MasterQtyPropConfig masterQtyPropConfig = buildMasterQtyPropConfig(dynamicObject, isUnionPush);
        relationObjectConfig.setMasterQtyPropConfig(masterQtyPropConfig);
        DynamicObject relationObject = dynamicObject.getDynamicObject("relateobj");
        String relationEntityNumber = relationObject.getString("number");
        // The relation bill's entry is derived from the relation master-quantity field; its
        // charge-off key is left null here and set by the caller.
        relationObjectConfig.setRelationBizObjectConfig(buildBizObjectConfig(relationEntityNumber, masterQtyPropConfig.getRelationBillMasterQtyPropName(), null));
        relationObjectConfig.setRelationBillFilterExpression(dynamicObject.getString("relateobjfilterformula_tag"));
        if (isUnionPush) {
            boolean iscarrysn = dynamicObject.getBoolean("iscarrysn");
            relationObjectConfig.setCarrySn(iscarrysn);
            String matchMethod = dynamicObject.getString("matchmethod");
            relationObjectConfig.setMatchMethod(matchMethod);
            boolean islink = dynamicObject.getBoolean("islink");
            relationObjectConfig.setLink(islink);
            String linkType = dynamicObject.getString("linktype");
            relationObjectConfig.setLinkType(linkType);
        }
        DynamicObjectCollection matchCollection = dynamicObject.getDynamicObjectCollection("matchentry");
        List<MatcherPropConfig> matcherPropConfigList = matchCollection.stream().map(item -> {
            MatcherPropConfig matcherPropConfig = new MatcherPropConfig();
            // For a push, a pair matches the source bill field against the related-object field.
            if (isUnionPush) {
                String sourcePropName = item.getString("srcbillmatchfieldkey");
                matcherPropConfig.setSourcePropName(sourcePropName);
                String relationPropName = item.getString("relateobjmatchfieldkey");
                matcherPropConfig.setRelationPropName(relationPropName);
            } else {
                String relationPropName = item.getString("tarbillmatchfieldkey");
                matcherPropConfig.setRelationPropName(relationPropName);
                String sourcePropName = item.getString("relateobjmatchfieldkey");
                matcherPropConfig.setSourcePropName(sourcePropName);
            }
            return matcherPropConfig;
        }).collect(Collectors.toList());
        relationObjectConfig.setMatcherPropConfigList(matcherPropConfigList);
        DynamicObjectCollection assignCollection = dynamicObject.getDynamicObjectCollection("assignentry");
        // The assign method column is written to both valueAssigner and assignMethod, and the
        // assignment condition JSON is read only for a push.
        List<BillAssignConfig> assignConfigList = assignCollection.stream().map(item -> {
            BillAssignConfig assignConfig = new BillAssignConfig();
            assignConfig.setRelationPropName(item.getString("relateobjassignfieldkey"));
            assignConfig.setValueAssigner(item.getString("assignmethod"));
            assignConfig.setTargetPropName(item.getString("tarbillassignfieldkey"));
            assignConfig.setNegative(item.getBoolean("isnegate"));
            assignConfig.setAssignMethod(item.getString("assignmethod"));
            if (isUnionPush) {
                assignConfig.setConditionJson(item.getString("assignformulajson_tag"));
            }
            return assignConfig;
        }).collect(Collectors.toList());
        relationObjectConfig.setBillAssignConfigList(assignConfigList);
        return relationObjectConfig;
    }

    /**
     * Maps each operation row in order, then makes sure the list starts with a save. [audit]
     * becomes [save, audit]; [submit, save] becomes [save, submit, save]; [save] stays unchanged;
     * an empty collection stays empty. The inserted save has no condition.
     */
    private static List<OperationConfig> buildOperationConfigList(DynamicObjectCollection operationConfigs, boolean hasCondition) {
        List<OperationConfig> operationConfigList = operationConfigs.stream().map(item -> {
            OperationConfig operationConfig = new OperationConfig();
            if (hasCondition) {
                operationConfig.setConditionExpression(item.getString("conditionformula_tag"));
            }
            operationConfig.setOperationKey(item.getString("operation"));
            return operationConfig;
        }).collect(Collectors.toList());
        if (ObjectUtils.isNotEmpty(operationConfigList)) {
            OperationConfig operationConfig = operationConfigList.get(0);
            if (!operationConfig.getOperationKey().startsWith(SAVE)) {
                OperationConfig saveOperator = new OperationConfig();
                saveOperator.setOperationKey(SAVE);
                operationConfigList.add(0, saveOperator);
            }
        }
        return operationConfigList;
    }

    /**
     * Collects every bill number whose charge-off key may be needed: the target bill of each
     * loaded push or update record, the source bill of each push, and the related object of each
     * update and of each push that uses one. Service invokes are skipped. Missing records are
     * logged here and logged again in the second pass.
     */
    private static Set<String> getAllEntityFromPipeline(List<PipelineConfig> pipelineConfigList, Map<Object, DynamicObject> dynamicObjectConfigMap) {
        Set<String> entityKeySet = new HashSet<>(16);
        for (PipelineConfig pipelineConfig : pipelineConfigList) {
            if (pipelineConfig instanceof ServiceInvokePipelineConfig) {
                continue;
            }
            DynamicObject configObject = dynamicObjectConfigMap.get(pipelineConfig.getPipelineId());
            if (Objects.isNull(configObject)) {
                log.info("无法找到流水线配置:{}", pipelineConfig.getPipeNumber());
                continue;
            }
            String targetEntityNumber = configObject.getDynamicObject("tarbill").getString("number");
            entityKeySet.add(targetEntityNumber);
            if (pipelineConfig instanceof PushPipelineConfig) {
                String sourceEntityNumber = configObject.getDynamicObject("srcbill").getString("number");
                entityKeySet.add(sourceEntityNumber);
                boolean isinvorelateobj = configObject.getBoolean("isinvorelateobj");
                if (isinvorelateobj) {
                    DynamicObject relationObject = configObject.getDynamicObject("relateobj");
                    String relationEntityNumber = relationObject.getString("number");
                    entityKeySet.add(relationEntityNumber);
                }
            } else if (pipelineConfig instanceof RelationUpdatePipelineConfig) {
                DynamicObject relationObject = configObject.getDynamicObject("relateobj");
                String relationEntityNumber = relationObject.getString("number");
                entityKeySet.add(relationEntityNumber);
            }
        }
        return entityKeySet;
    }

    /**
     * Looks up, for each given bill, the source column mapped to "ischargeoffed" in the bill field
     * mappings that target the charge-against model. A query failure is logged and handled like an
     * empty result, so every charge-off key then resolves to null instead of failing the load.
     */
    private static Map<String, String> getIsChargeOffedKeyFromFieldMapping(Set<String> entityTypeSet) {
        //1.获取冲销对应的业务字段映射
        String fieldMappingEntity = "sbs_billfieldmapping";
        QFilter billFieldMappingQf = new QFilter("targetobj", "=", "im_chargeagainst_model");
        billFieldMappingQf.and("sourcebill", "in", entityTypeSet);
        billFieldMappingQf.and("colsmap.targetobjcol", "=", "ischargeoffed");
        DynamicObjectCollection collection = null;
        try {
            collection = QueryServiceHelper.query(fieldMappingEntity, "id,sourcebill.number as entitynumber,colsmap.targetobjcol,colsmap.sourcebillcol", billFieldMappingQf.toArray());
        } catch (Exception e) {
            log.error("获取“已被冲销”字段标识失败", e);
        }
        if (collection == null || collection.isEmpty()) {
            // The empty map is immutable, which is enough here because callers only call get on
            // it.
            return Collections.emptyMap();
        }
        Map<String, String> entityChargeOffMap = new HashMap<>(collection.size());
        // If a bill has more than one matching mapping row, the row read last wins, since put
        // overwrites the earlier column.
        for (DynamicObject config : collection) {
            String settingIsChargeOffedField = config.getString("colsmap.sourcebillcol");
            String entityNumber = config.getString("entitynumber");
            entityChargeOffMap.put(entityNumber, settingIsChargeOffedField);
        }
        return entityChargeOffMap;
    }
}
