/* Stand-in for the Kingdee Cosmic platform: a code rule of an entity, written from the callers. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String bizObjectId;
    private String prefix;
    private int serialLength;

    public String getBizObjectId() { return bizObjectId; }
    public void setBizObjectId(String bizObjectId) { this.bizObjectId = bizObjectId; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public int getSerialLength() { return serialLength; }
    public void setSerialLength(int serialLength) { this.serialLength = serialLength; }
}
