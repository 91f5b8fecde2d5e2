package kd.occ.ocbase.formplugin.base;

import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * 树形列表插件基类
 */
public class OcbaseTreeListPlugin extends StandardTreeListPlugin {
}
