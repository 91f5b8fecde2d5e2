package kd.occ.ocbase.formplugin.base;

/**
 * 单据插件基类
 */
public class OcbaseBillPlugin extends OcbaseFormPlugin {
}
