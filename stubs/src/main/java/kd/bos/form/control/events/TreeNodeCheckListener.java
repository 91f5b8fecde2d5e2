/* Stand-in for the Kingdee Cosmic platform: listens to tree node checks, written from the callers. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
