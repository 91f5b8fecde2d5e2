package kd.occ.ocbase.formplugin.base;

import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * 移动端列表插件基类
 */
public class OcbaseListMobPlugin extends AbstractMobListPlugin {
}
