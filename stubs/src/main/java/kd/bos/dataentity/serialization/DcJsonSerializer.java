/* Stand-in for the Kingdee Cosmic platform: bean to map serializer (capitalized property names), written from the callers. */
package kd.bos.dataentity.serialization;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DcJsonSerializer {
    private final ListDcxmlBinder binder;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public ListDcxmlBinder getBinder() { return binder; }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object obj, Object baseObj) {
        Object v = convert(obj);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    private Object convert(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date || v instanceof Enum) return v;
        if (v instanceof LocaleString) return v.toString();
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, convert(x)));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) v) l.add(convert(x));
            return l;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        try {
            for (PropertyDescriptor d : Introspector.getBeanInfo(v.getClass(), Object.class).getPropertyDescriptors()) {
                if (d.getReadMethod() == null) continue;
                Object x = convert(d.getReadMethod().invoke(v));
                if (x != null) m.put(Character.toUpperCase(d.getName().charAt(0)) + d.getName().substring(1), x);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot serialize " + v.getClass().getName(), e);
        }
        return m;
    }
}
