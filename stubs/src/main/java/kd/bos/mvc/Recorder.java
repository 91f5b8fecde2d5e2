/* Stand-in for the Kingdee Cosmic platform: what the user sees, one line per effect, for the runner to print, written from the callers. */
package kd.bos.mvc;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public final class Recorder {
    private static final List<String> LINES = new ArrayList<>();
    private static boolean echo = true;

    private Recorder() { }

    public static void print(String line) {
        line = line.replace("\r\n", "\n");
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }
    public static List<String> lines() { return LINES; }
    public static void reset(boolean echoLines) {
        LINES.clear();
        echo = echoLines;
    }

    /** A value as the user reads it: a base-data object by its number (or name, or id). */
    public static String show(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (obj.getDataEntityType().getProperties().containsKey("fbasedataid")) {
                return show(obj.get("fbasedataid"));
            }
            for (String key : new String[] {"number", "name", "billno"}) {
                if (obj.getDataEntityType().getProperties().containsKey(key) && obj.get(key) != null
                        && !obj.getString(key).isEmpty()) {
                    return obj.getString(key);
                }
            }
            return String.valueOf(obj.getPkValue());
        }
        if (value instanceof BigDecimal) {
            BigDecimal dec = ((BigDecimal) value).stripTrailingZeros();
            return dec.scale() < 0 ? dec.setScale(0).toPlainString() : dec.toPlainString();
        }
        if (value instanceof Date) {
            String day = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            String shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            // the current day reads as "today" so that what a form sets from the clock prints the same on any day
            return day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) ? "today" + shown.substring(10) : shown;
        }
        if (value instanceof Object[]) {
            return show(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Recorder::show).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        String text = String.valueOf(value);
        return text.length() > 300 ? text.substring(0, 300) + "...(" + text.length() + " chars)" : text;
    }
}
