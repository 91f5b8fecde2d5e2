/* Stand-in for the Kingdee Cosmic platform: the temporary-file cache that keeps saved files for a time and serves them by URL, written from the callers. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private static final String PREFIX = "tempfile/download.do?id=";
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** Keeps the file for the timeout (seconds) and answers the URL it is downloaded from; the id is made from the content. */
    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        byte[] bytes = out.toByteArray();
        String id = "tempfile-" + UUID.nameUUIDFromBytes(bytes);
        files.put(id, new Object[] {name, bytes, System.currentTimeMillis() + timeout * 1000L});
        return PREFIX + id;
    }

    private Object[] file(String url) {
        Object[] file = files.get(url.substring(url.indexOf(PREFIX) + PREFIX.length()));
        return file == null || (Long) file[2] < System.currentTimeMillis() ? null : file;
    }

    /** The content saved under the URL, or null when it is unknown or expired. */
    public InputStream getInputStream(String url) {
        Object[] file = file(url);
        return file == null ? null : new ByteArrayInputStream((byte[]) file[1]);
    }

    public String getFileName(String url) {
        Object[] file = file(url);
        return file == null ? null : (String) file[0];
    }
}
