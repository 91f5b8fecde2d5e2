/* Stand-in for the Kingdee Cosmic platform: listens to tree node clicks, written from the callers. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) { }
}
