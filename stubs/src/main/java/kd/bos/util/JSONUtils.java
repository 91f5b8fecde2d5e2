/* Stand-in for the Kingdee Cosmic platform: JSON helpers, written from the callers. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
