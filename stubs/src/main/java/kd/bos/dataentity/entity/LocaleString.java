/* Stand-in for the Kingdee Cosmic platform: multi-language string, written from the callers. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(DEFAULT_LANG, value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString s = new LocaleString();
        if (map != null) map.forEach((k, v) -> s.put(k, v == null ? null : v.toString()));
        return s;
    }

    /**
     * The lookup order is always zh_CN, then GLang, then any stored value, whereas the platform
     * first reads the value for the current request's language.
     */
    public String getLocaleValue() {
        String v = get(DEFAULT_LANG);
        if (v == null && !isEmpty()) v = get("GLang");
        if (v == null && !isEmpty()) v = values().iterator().next();
        return v;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    public String getLocaleValue_zh_CN() { return get(DEFAULT_LANG); }
    public void setLocaleValue_zh_CN(String value) { put(DEFAULT_LANG, value); }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
