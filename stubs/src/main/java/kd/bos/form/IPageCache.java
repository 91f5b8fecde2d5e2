/* Stand-in for the Kingdee Cosmic platform: the page cache, written from the callers. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
    void remove(String key);
}
