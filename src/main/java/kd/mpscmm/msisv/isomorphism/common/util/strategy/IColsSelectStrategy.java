package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;

/**
 * 字段树的节点构建策略
 */
public interface IColsSelectStrategy {

    /**
     * 表头字段节点, 挂在根节点下
     */
    void buildNode4Head(TreeNode root, IDataEntityProperty pro);

    /**
     * 分录字段节点, 挂在分录节点下
     */
    void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

    /**
     * 子分录字段节点, 挂在子分录节点下
     */
    void buildNode4Entry(TreeNode entryNode, TreeNode subEntryNode, IDataEntityProperty pro);

    /**
     * 新建节点
     */
    TreeNode getTreeNode(String parentId, String id, String text);

    /**
     * 是否显示该分录
     */
    boolean filterEntryPro(EntryType entry);

    /**
     * 是否显示该字段
     */
    boolean filterPro(IDataEntityProperty pro);
}
