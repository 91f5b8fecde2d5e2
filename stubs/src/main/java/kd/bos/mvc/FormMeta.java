/* Stand-in for the Kingdee Cosmic platform: the form part of a metadata file: operations, control kinds, tree field, written from the callers. */
package kd.bos.mvc;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class FormMeta {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private FormMeta() { }

    public static JSONObject of(String formId) {
        return CACHE.computeIfAbsent(formId == null ? "" : formId, id -> {
            try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                return in == null ? new JSONObject() : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The operation of a key: an object with at least "type"; standard keys are their own type. */
    public static JSONObject operation(String formId, String key) {
        JSONObject ops = of(formId).getJSONObject("operations");
        Object op = ops == null ? null : ops.get(key);
        if (op instanceof JSONObject) {
            return (JSONObject) op;
        }
        JSONObject result = new JSONObject();
        result.put("type", op != null ? op : key);
        return result;
    }

    /** The fields (entry fields included) that give an attribute ("must", "from", ...), with its value. */
    public static Map<String, Object> fieldAttribute(String formId, String attribute) {
        Map<String, Object> values = new java.util.HashMap<>();
        fieldAttribute(of(formId), attribute, values);
        return values;
    }

    private static void fieldAttribute(JSONObject meta, String attribute, Map<String, Object> values) {
        JSONObject fields = meta.getJSONObject("fields");
        for (String key : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
            if (fields.get(key) instanceof JSONObject && fields.getJSONObject(key).get(attribute) != null) {
                values.put(key, fields.getJSONObject(key).get(attribute));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        for (String entry : entries == null ? new java.util.HashSet<String>() : entries.keySet()) {
            fieldAttribute(entries.getJSONObject(entry), attribute, values);
        }
    }

    public static String control(String formId, String key) {
        JSONObject controls = of(formId).getJSONObject("controls");
        Object control = controls == null ? null : controls.get(key);
        return control instanceof JSONObject ? ((JSONObject) control).getString("type") : (String) control;
    }

    /** A control given as an object in the metadata ({"type": ..., more settings}); empty otherwise. */
    public static JSONObject controlSpec(String formId, String key) {
        JSONObject controls = of(formId).getJSONObject("controls");
        Object control = controls == null ? null : controls.get(key);
        return control instanceof JSONObject ? (JSONObject) control : new JSONObject();
    }
}
