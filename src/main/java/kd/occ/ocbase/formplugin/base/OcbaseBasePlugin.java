package kd.occ.ocbase.formplugin.base;

/**
 * 基础资料插件基类
 */
public class OcbaseBasePlugin extends OcbaseBillPlugin {
}
