/* Stand-in for the Kingdee Cosmic platform: the shared (distributed) cache of a region, kept in memory and reset with the store, written from the callers. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mvc.Recorder;

public class DistributeSessionlessCache {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    private final String region;

    public DistributeSessionlessCache(String region) { this.region = region; }

    public static void clear() { VALUES.clear(); }

    public void put(String key, String value) {
        VALUES.put(region + "." + key, value);
        Recorder.print("cache " + region + "." + key + " = " + Recorder.show(value));
    }
    public String get(String key) { return VALUES.get(region + "." + key); }
    public void remove(String key) {
        VALUES.remove(region + "." + key);
        Recorder.print("cache " + region + "." + key + " removed");
    }
}
