/* Stand-in for the Kingdee Cosmic platform: builds the field tree of an entity, written from the callers. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /** The entity with its fields, entries under their own node; only fields of the matched kind when one is given. */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), caption(type.getDisplayName() == null ? null : type.getDisplayName().toString(), type.getName()));
        addFields(root, type, option == null ? new PropTreeBuildOption() : option);
        return root;
    }

    public static TreeNode buildRefEntityTree(String entityNumber, PropTreeBuildOption option) {
        return buildDynamicPropertyTree(EntityMetadataCache.getDataEntityType(entityNumber), option);
    }

    private static void addFields(TreeNode node, DynamicObjectType type, PropTreeBuildOption option) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                TreeNode entry = new TreeNode(node.getId(), prop.getName(), caption(prop, prop.getName()));
                addFields(entry, ((EntryProp) prop).getItemType(), option);
                if (entry.getChildren() != null) {
                    node.addChild(entry);
                }
            } else if ((prop == type.getPrimaryKey() || MainEntityType.isField(prop)) && matches(prop, type, option)) {
                node.addChild(new TreeNode(node.getId(), prop.getName(), caption(prop, prop.getName())));
            }
        }
    }

    private static boolean matches(IDataEntityProperty prop, DynamicObjectType type, PropTreeBuildOption option) {
        if (prop == type.getPrimaryKey()) {
            return option.isIncludePKField() && type instanceof MainEntityType;
        }
        if ("seq".equals(prop.getName())) {
            return false;
        }
        IDataEntityProperty matched = option.getMatchedProperty();
        if (matched == null) {
            return true;
        }
        if (matched instanceof BasedataProp) {
            return prop instanceof BasedataProp
                    && ((BasedataProp) prop).getBaseEntityId().equals(((BasedataProp) matched).getBaseEntityId());
        }
        return !(prop instanceof BasedataProp) && prop.getPropertyType() == matched.getPropertyType();
    }

    private static String caption(IDataEntityProperty prop, String key) {
        return caption(prop.getDisplayName() == null ? null : prop.getDisplayName().toString(), key);
    }

    private static String caption(String name, String key) {
        return name == null || name.isEmpty() ? key : name;
    }
}
