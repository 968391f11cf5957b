/*
 * Builds a tree of a bill's fields from its entity metadata, with the bill at the root,
 * first-level entries beneath it and second-level entries beneath those, and can serialize the
 * tree to JSON. A pluggable column strategy decides which entries and fields qualify and builds
 * the field nodes; a default strategy is used when none is given. buildTree lists every qualifying
 * field, while buildTreeFilterField can also leave out named fields, keep only chosen data types,
 * skip link entries and add primary key nodes. getProDataType gives the type text that the data
 * type filter compares.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.PropertyDataType;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.DefaultSelectStrategy;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.IColsSelectStrategy;

/**
 * 元数据帮助类
 *
 */
public class MetaHelper {

    /**
     * 树选择过滤策略
     */
    private IColsSelectStrategy strategy;

    /**
     * 单据的实体对象
     */
    private MainEntityType meta;

    /**
     * 基础查询
     *
     * @param strategy 查询策略实例
     * @param meta 业务实体
     */
    public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta) {
        // A null entity is rejected with a localized business error; a null strategy becomes
        // DefaultSelectStrategy, so strategy is never null after construction.
        if (meta == null) {
            throw new KDBizException(getMsgMetaHelperError());
        }

        this.meta = meta;
        this.strategy = strategy == null ? new DefaultSelectStrategy() : strategy;
    }

    /**
     * 基础查询
     *
     * @param strategy 查询策略实例
     * @param metaNo   业务实体编码
     */
    public MetaHelper(IColsSelectStrategy strategy, String metaNo) {
        // The entity is looked up by number; a null result is rejected by the main constructor.
        this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
    }

    /**
     * 默认查询
     *
     * @param metaNo 业务实体编码
     */
    public MetaHelper(String metaNo) {
        this(null, metaNo);
    }

    /**
     * 默认查询
     */
    public MetaHelper(MainEntityType meta) {
        this(null, meta);
    }

    /**
     * 树形节点ID
     *
     * @return 树形节点ID
     */
    private String getRootId() {
        // Fixed id of the root node, also the key under which the root is stored in the node map.
        return "0";
    }

    /**
     * 将树类型对象转换为字符串
     */
    public String buildTree2JSON() {
        return SerializationUtils.toJsonString(buildTree());
    }

    /**
     * 将树类型对象转换为字符串
     */
    public String buildTree2JSON(List<String> filterFields, boolean includePkField,
        PropertyDataType... showDataTypes) {
        // Filter names are shortened first so they can be compared with property names and with
        // prefixed key names such as billentry.id.
        List<String> strings = buildFilterField(filterFields);
        return SerializationUtils.toJsonString(buildTreeFilterField(strings, includePkField, showDataTypes));
    }

    /**
     * 生成单据元数据树
     */
    public TreeNode buildTree() {
        // Each field is placed by its parent's type: header fields go to the root, first-level
        // entry fields to their entry node, second-level fields to a sub-entry node under their
        // entry; fields nested deeper match no branch and are left out.
        Map<String, IDataEntityProperty> allFields = meta.getAllFields();
        Map<String, TreeNode> nodeMap = new HashMap<>();
        String rootId = getRootId();
        TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());

        nodeMap.put(rootId, root);
        root.setIsOpened(true);

        IDataEntityType parent = null;
        for (IDataEntityProperty pro : allFields.values()) {

            parent = pro.getParent();
            // 父类型为头信息
            if (parent instanceof MainEntityType) {
                // 构造字段节点信息
                strategy.buildNode4Head(root, pro);
            }
            // 1层分录
            else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
                // 过滤掉不需要的字段
                if (!strategy.filterEntryPro((EntryType) parent)) {
                    continue;
                }

                // The containsKey check below attaches a node with a given id to the root only the
                // first time, so later fields of the same entry do not add it again.
                TreeNode entryNode = getEntryNode(nodeMap, parent);

                // 构造分录字段信息
                strategy.buildNode4Entry(entryNode, pro);

                // 添加分录节点
                if (!nodeMap.containsKey(entryNode.getId())) {
                    nodeMap.put(entryNode.getId(), entryNode);
                    root.addChild(entryNode);
                }

            }
            // 2级分录
            else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
                // Both the sub-entry and its parent entry are fetched or created; the sub-entry is
                // attached to the entry and the entry to the root, each only once per id.
                EntryType grandParent = (EntryType) parent.getParent();
                // 过滤掉不需要的字段
                if (!strategy.filterEntryPro((EntryType) parent)) {
                    continue;
                }

                TreeNode subEntryNode = getEntryNode(nodeMap, parent);
                TreeNode entryNode = getEntryNode(nodeMap, grandParent);

                // 构造分录字段信息
                strategy.buildNode4Entry(entryNode, subEntryNode, pro);

                // 添加2级分录
                if (!nodeMap.containsKey(subEntryNode.getId())) {
                    nodeMap.put(subEntryNode.getId(), subEntryNode);
                    entryNode.addChild(subEntryNode);
                }
                if (!nodeMap.containsKey(entryNode.getId())) {
                    nodeMap.put(entryNode.getId(), entryNode);
                    root.addChild(entryNode);
                }
            }
        }
        return root;
    }
    
    /**
     * 获取节点，如果没有，则创建
     */
    private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
        // Looks the node up by entry name and, when absent, asks the strategy for a new opened
        // node; registering and attaching it is left to the caller.
        String entryName = entryPro.getName();
        TreeNode entryNode = nodeMap.get(entryName);
        if (entryNode == null) {
            entryNode = strategy.getTreeNode(getRootId(), entryName, entryPro.getDisplayName().toString());
            entryNode.setIsOpened(true);
        }
        return entryNode;
    }

    /**
     * 实体对象不能为空
     */
    private String getMsgMetaHelperError() {
        // Loads the localized message by its resource key and project name.
        return ResManager.loadKDString("MetaHelper:传入的实体对象不能为空。",
                "MetaHelper_0", "mpscmm-msisv-isomorphism");
    }

    /**
     * 构建需要过滤的字段
     */
    private List<String> buildFilterField(List<String> filterFields) {
        // Normalizes filter names: nulls are dropped, a dotted path ending in id is kept whole,
        // other dotted paths keep only the last segment; billentry.id stays billentry.id,
        // billentry.qty becomes qty and name stays name.
        List<String> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(filterFields)) {
            return list;
        }
        for (String field : filterFields) {
            if (field == null) {
                continue;
            }
            String[] fields = field.split("\\.");
            if (fields.length > 1) {
                String endField = fields[fields.length - 1];
                if ("id".equals(endField)) {
                    list.add(field);
                } else {
                    list.add(endField);
                }
            } else {
                list.add(field);
            }
        }
        return list;
    }

    /**
     * 生成单据元数据树
     */
    public TreeNode buildTreeFilterField(List<String> filterFields, boolean includePkField,
        PropertyDataType... showDataTypes) {
        // includeMainPk and entrySet ensure the header key and each entry's key are added at most
        // once per build.
        boolean includeMainPk = true;
        Set<String> entrySet = new HashSet<>(4);
        Map<String, IDataEntityProperty> allFields = meta.getAllFields();
        Map<String, TreeNode> nodeMap = new HashMap<>();
        String rootId = getRootId();
        TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());

        nodeMap.put(rootId, root);
        root.setIsOpened(true);

        IDataEntityType parent = null;
        for (IDataEntityProperty pro : allFields.values()) {
            // filterFields names properties to leave out, matched on the plain name, so after
            // normalization qty hides every field named qty in any entry.
            if (!CollectionUtils.isEmpty(filterFields) && filterFields.contains(pro.getName())) {
                continue;
            }

            // With no data types given every type passes; otherwise the property's type text from
            // getProDataType must equal one of the listed types.
            if (showDataTypes.length != 0) {
                boolean isShow = false;
                String proDataType = getProDataType(pro);
                for (PropertyDataType dataTypeEnum : showDataTypes) {
                    String dataType = dataTypeEnum.getDataType();
                    if (dataType.equals(proDataType)) {
                        isShow = true;
                        break;
                    }
                }
                if (!isShow) {
                    continue;
                }
            }

            parent = pro.getParent();
            // Fields of link entries are never shown.
            if (parent instanceof LinkEntryType) {
                continue;
            }

            // 父类型为头信息
            if (parent instanceof MainEntityType) {
                // The header key node is added just before the first header field that passes the
                // filters, so if no header field passes, no header key node appears either.
                if (includePkField && includeMainPk) {
                    buildPkTreeNode(parent, root, "", filterFields);
                    includeMainPk = false;
                }

                // 构造字段节点信息
                strategy.buildNode4Head(root, pro);
            }
            // 1层分录
            else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
                // 过滤掉不需要的字段
                if (!strategy.filterEntryPro((EntryType) parent)) {
                    continue;
                }

                TreeNode entryNode = getEntryNode(nodeMap, parent);

                // 分录内码
                if (includePkField && !entrySet.contains(parent.getName())) {
                    // An entry's key node, e.g. billentry.id, is added the first time one of its
                    // fields passes the filters.
                    buildPkTreeNode(parent, entryNode, parent.getName(), filterFields);
                    entrySet.add(parent.getName());
                }

                // 构造分录字段信息
                strategy.buildNode4Entry(entryNode, pro);

                // 添加分录节点
                if (!nodeMap.containsKey(entryNode.getId()) && entryNode.getChildren() != null) {
                    // Reached only once the entry node's children list is non-null, so an entry
                    // with no child node yet stays off the tree and may be attached by a later
                    // field.
                    nodeMap.put(entryNode.getId(), entryNode);
                    root.addChild(entryNode);
                }

            }
            // 2级分录
            else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
                EntryType grandParent = (EntryType) parent.getParent();
                // 过滤掉不需要的字段
                if (!strategy.filterEntryPro((EntryType) parent)) {
                    continue;
                }

                TreeNode subEntryNode = getEntryNode(nodeMap, parent);
                TreeNode entryNode = getEntryNode(nodeMap, grandParent);

                // Second-level key nodes are prefixed with the sub-entry name only, not with the
                // parent entry's name.
                if (includePkField && !entrySet.contains(parent.getName())) {
                    buildPkTreeNode(parent, subEntryNode, parent.getName(), filterFields);
                    entrySet.add(parent.getName());
                }

                // 构造分录字段信息
                strategy.buildNode4Entry(entryNode, subEntryNode, pro);

                // 添加2级分录
                if (!nodeMap.containsKey(subEntryNode.getId()) && subEntryNode.getChildren() != null) {
                    nodeMap.put(subEntryNode.getId(), subEntryNode);
                    entryNode.addChild(subEntryNode);
                }
                if (!nodeMap.containsKey(entryNode.getId()) && entryNode.getChildren() != null) {
                    nodeMap.put(entryNode.getId(), entryNode);
                    root.addChild(entryNode);
                }
            }
        }
        return root;
    }

    /**
     * The first instanceof test that matches decides the result, so a property that is an instance
     * of several listed classes gets the earlier text; large text, date, organization, user and
     * combo properties take the text from their own client or filter control type, and any other
     * property yields unknown.
     */
    public static String getProDataType(IDataEntityProperty property) {
        if (property instanceof BooleanProp) {
            return "boolean";
        }
        // 大文本
        else if (property instanceof LargeTextProp) {
            return ((LargeTextProp) property).getClientType();
        }
        // 文本
        else if (property instanceof TextProp) {
            return "simpleText";
        }
        // 金额
        else if (property instanceof AmountProp) {
            return "amount";
        }
        // 长整型
        else if (property instanceof BigIntProp) {
            return "long";
        }
        // 整型
        else if (property instanceof IntegerProp) {
            return "int";
        }
        // 数量
        else if (property instanceof QtyProp) {
            return "qty";
        }
        // 小数
        else if (property instanceof DecimalProp) {
            return "othernumber";
        }
        // 日期型
        else if (property instanceof DateProp) {
            return ((DateProp) property).getFilterControlType();
        }
        // 物料属性
        else if (property instanceof MaterielProp) {
            return "material";
        }
        // 组织属性
        else if (property instanceof OrgProp) {
            return ((OrgProp) property).getFilterControlType();
        }
        // 人员属性
        else if (property instanceof UserProp) {
            return ((UserProp) property).getFilterControlType();
        }
        // 分类属性
        else if (property instanceof ItemClassProp) {
            return "multibasedata";
        }
        // 枚举属性
        else if (property instanceof ComboProp) {
            return ((ComboProp) property).getFilterControlType();
        }
        // 辅助属性
        else if (property instanceof FlexProp) {
            return "flex";
        }
        // 基础资料属性
        else if (property instanceof BasedataProp) {
            return "otherbasedata";
        }
        // unknown
        else {
            return "unknown";
        }
    }

    private void buildPkTreeNode(IDataEntityType entityType, TreeNode parentNode, String prefix,
        List<String> filterFields) {
        // No node is added when the entity has no primary key, the strategy rejects the key, or
        // the prefixed key name is in filterFields.
        IDataEntityProperty fIdProperty = entityType.getPrimaryKey();
        TreeNode idNode = null;
        if (fIdProperty != null) {
            if (!strategy.filterPro(entityType.getPrimaryKey())) {
                return;
            }
            // A blank prefix gives the plain key name for the header; an entry prefix gives, for
            // example, billentry.id.
            String fIdPropName =
                StringUtils.isBlank(prefix) ? fIdProperty.getName() : prefix + "." + fIdProperty.getName();
            if (!CollectionUtils.isEmpty(filterFields) && filterFields.contains(fIdPropName)) {
                return;
            }
            String fIdNodeName =
                fIdProperty.getDisplayName() == null ? fIdProperty.getName() : fIdProperty.getDisplayName().toString();
            idNode = new TreeNode(parentNode.getId(), fIdPropName, fIdNodeName);
            idNode.setIsOpened(false);
        }
        if (idNode != null) {
            // The text is replaced by the localized key label formatted with the entity's display
            // name, so the name chosen at construction is not what is shown.
            idNode.setText(String.format(
                ResManager.loadKDString("%s.内码", "MetaHelper_1", "mpscmm-msisv-isomorphism"),
                entityType.getDisplayName().toString()));
            parentNode.addChild(idNode);
        }
    }
}
