/* Stand-in for the Kingdee Cosmic platform: the base-data control cache, written from the callers. */
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {
    public static String getType4BaseDataFilter() { return "basedatafilter"; }

    /** Base-data control answers are read from the store each time here, so there is nothing kept to drop. */
    public static void clearCache(String type, String key) { }
}
