/* Stand-in for the Kingdee Cosmic platform: an installed application, written from the callers. */
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }
    public String getId() { return id; }
    public String getNumber() { return number; }
}
