/* Stand-in for the Kingdee Cosmic platform: loads the children of an expanded tree node, written from the callers. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
