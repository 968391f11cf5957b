/*
 * Default tree-building strategy that adds a node for every header, entry and subentry field, with
 * each node id built from the entity names along its path.
 */
package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;

/**
 * 默认策略: 显示全部分录和字段。节点id与 RowDataModel.findProperty 的字段路径一致:
 * 表头 "field", 分录 "entry.field", 子分录 "entry.subentry.field"。
 */
public class DefaultSelectStrategy implements IColsSelectStrategy {

    @Override
    public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {
        if (filterPro(pro)) {
            // A header field id is the bare property name, and the node's parent id is the root's
            // id.
            root.addChild(getTreeNode(root.getId(), pro.getName(), getText(pro)));
        }
    }

    @Override
    public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
        if (filterPro(pro)) {
            // For example, field qty on entry billentry gives the id billentry.qty.
            String id = pro.getParent().getName() + "." + pro.getName();
            entryNode.addChild(getTreeNode(entryNode.getId(), id, getText(pro)));
        }
    }

    @Override
    public void buildNode4Entry(TreeNode entryNode, TreeNode subEntryNode, IDataEntityProperty pro) {
        if (filterPro(pro)) {
            String subEntry = pro.getParent().getName();
            // Two parent hops reach the entry that holds the subentry, e.g. qty on subentry sub of
            // entry billentry gives billentry.sub.qty; the node goes under subEntryNode.
            String id = pro.getParent().getParent().getName() + "." + subEntry + "." + pro.getName();
            subEntryNode.addChild(getTreeNode(subEntryNode.getId(), id, getText(pro)));
        }
    }

    @Override
    public TreeNode getTreeNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }

    @Override
    public boolean filterEntryPro(EntryType entry) {
        // Both filters return true, which keeps every entry and field; a subclass narrows the tree
        // by overriding them.
        return true;
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        return true;
    }

    private static String getText(IDataEntityProperty pro) {
        // Falls back to the property name when no display name is set, so no node gets a null
        // text.
        return pro.getDisplayName() == null ? pro.getName() : pro.getDisplayName().toString();
    }
}
