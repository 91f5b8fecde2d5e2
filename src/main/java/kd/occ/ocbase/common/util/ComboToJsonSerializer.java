package kd.occ.ocbase.common.util;

import kd.occ.ocdbd.formplugin.rebate.DataFetchRuleColMapEdit;

/**
 * 下拉项转json
 */
public class ComboToJsonSerializer extends DataFetchRuleColMapEdit.ComboToJsonSerializer {
}
