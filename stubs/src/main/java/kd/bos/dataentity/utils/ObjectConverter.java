/* Stand-in for the Kingdee Cosmic platform: value conversion to a property's Java type, written from the callers. */
package kd.bos.dataentity.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class ObjectConverter {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private ObjectConverter() {
    }

    public static Object convert(Object v, Class<?> type) {
        return convert(v, type, false);
    }

    public static Object convert(Object v, Class<?> type, boolean throwOnError) {
        if (v == null || type == null || type == Object.class || type.isInstance(v) && !(v instanceof Timestamp)) return v;
        try {
            if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
            if (v instanceof LocaleString) v = v.toString();
            if (type == String.class) return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            if (type == Long.class || type == long.class) return v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : Long.valueOf(toDecimal(v).longValue());
            if (type == Integer.class || type == int.class) return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : Integer.valueOf(toDecimal(v).intValue());
            if (type == BigDecimal.class) return toDecimal(v);
            if (type == Boolean.class || type == boolean.class) return toBoolean(v);
            if (type == Double.class || type == double.class) return toDecimal(v).doubleValue();
            if (type == Date.class) return toDate(v);
        } catch (RuntimeException e) {
            if (throwOnError) throw e;
            return null;
        }
        return v;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof DynamicObject) return toDecimal(((DynamicObject) v).getPkValue());
        if (v instanceof Date) return BigDecimal.valueOf(((Date) v).getTime());
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) return null;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null) return null;
        if (v instanceof Timestamp) return new Date(((Timestamp) v).getTime());
        if (v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        if (v instanceof LocalDateTime) return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        if (v instanceof LocalDate) return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        for (String p : DATE_PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ignored) {
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }
}
