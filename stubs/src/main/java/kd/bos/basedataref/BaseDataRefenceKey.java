/* Stand-in for the Kingdee Cosmic platform: where a base-data record is referenced, written from the callers. */
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }
    public String getRefEntityKey() { return refEntityKey; }
    public String getRefPropKey() { return refPropKey; }
}
