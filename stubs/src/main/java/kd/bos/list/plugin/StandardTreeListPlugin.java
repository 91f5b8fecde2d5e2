/* Stand-in for the Kingdee Cosmic platform: the standard tree-list plug-in, written from the callers. */
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
