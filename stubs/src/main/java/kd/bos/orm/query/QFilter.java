/* Stand-in for the Kingdee Cosmic platform: query filter (property, operator, value, nested and/or), written from the callers. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.H2Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    private String expr;
    private Object[] exprParams;
    private boolean sqlValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, "expr", null);
        f.expr = expression;
        f.exprParams = params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter sqlExpress(String property, String cp, String sql) {
        QFilter f = new QFilter(property, cp, sql);
        f.sqlValue = true;
        return f;
    }

    public QFilter and(QFilter f) {
        if (f != null) nests.add(new QFilterNest(AND, f));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) nests.add(new QFilterNest(OR, f));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public void addFirstNest(QFilter f, String op) {
        nests.add(0, new QFilterNest(op == null ? AND : op.trim().toUpperCase(), f));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }
    public boolean isExpressValue() { return sqlValue; }
    public void __setProperty(String property) { this.property = property; }
    public void __setCP(String cp) { this.cp = cp; }
    public void __setValue(Object value) { this.value = value; }

    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (includeChildren) list.addAll(n.getFilter().getNests(true));
        }
        return list;
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expr = expr;
        f.exprParams = exprParams;
        f.sqlValue = sqlValue;
        for (QFilterNest n : nests) f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        return f;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, QueryEngine.NO_BINDING);
    }

    public boolean test(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        boolean r = testSelf(obj, bound);
        for (QFilterNest n : nests) {
            if (AND.equalsIgnoreCase(n.getOp())) r = r && n.getFilter().test(obj, bound);
            else r = r || n.getFilter().test(obj, bound);
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        if (expr != null) return new Expr(expr, exprParams).eval(obj, bound);
        String op = op(cp);
        if (sqlValue) {
            for (Object v : operand(obj, property, bound))
                if (!H2Store.select("SELECT 1 FROM DUAL WHERE ? " + op + " " + value, QueryEngine.norm(v)).isEmpty()) return true;
            return false;
        }
        return matchAny(operand(obj, property, bound), op, value);
    }

    static boolean matchAny(List<Object> vals, String op, Object value) {
        boolean negative = "!=".equals(op) || "not in".equals(op) || "not like".equals(op);
        for (Object raw : vals) {
            Object v = QueryEngine.norm(raw);
            if (negative ? v != null && !compareOne(v, op, value) : compareOne(v, op, value)) return true;
        }
        return false;
    }

    static List<Object> operand(DynamicObject obj, String property, Map<DynamicObjectType, DynamicObject> bound) {
        String p = property == null ? "" : property.trim();
        if (p.matches("-?\\d+(\\.\\d+)?") || p.startsWith("'")) {
            List<Object> l = new ArrayList<>();
            l.add(p.startsWith("'") ? p.substring(1, p.length() - 1) : new java.math.BigDecimal(p));
            return l;
        }
        return QueryEngine.values(obj, p, bound);
    }

    static String op(String cp) {
        String c = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        return "==".equals(c) ? "=" : "<>".equals(c) ? "!=" : c;
    }

    /** For negative operators returns the positive result (e.g. "!=" returns whether equal). */
    static boolean compareOne(Object v, String op, Object value) {
        switch (op) {
            case "is null": return v == null || "".equals(v);
            case "is not null": return v != null && !"".equals(v);
            case "=": case "!=":
                if (value == null) return v == null;
                return v != null && QueryEngine.looseEquals(v, value);
            case "in": case "not in":
                if (v == null) return false;
                for (Object x : items(value)) if (QueryEngine.looseEquals(v, x)) return true;
                return false;
            case ">": case ">=": case "<": case "<=": {
                Integer c = QueryEngine.compare(v, value);
                if (c == null) return false;
                return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
            }
            case "like": case "not like":
                return v != null && value != null && like(v.toString(), value.toString());
            case "ftlike": case "match":
                if (v == null || value == null) return false;
                for (String w : value.toString().split(",")) if (!w.isEmpty() && v.toString().contains(w)) return true;
                return false;
            default:
                throw new IllegalArgumentException("QFilter: unsupported operator " + op);
        }
    }

    static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') re.append(".*");
            else if (ch == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    static List<Object> items(Object value) {
        List<Object> l = new ArrayList<>();
        if (value == null) return l;
        if (value instanceof Collection) l.addAll((Collection<?>) value);
        else if (value.getClass().isArray()) for (int i = 0; i < Array.getLength(value); i++) l.add(Array.get(value, i));
        else l.add(value);
        return l;
    }

    static String literal(Object v) {
        v = QueryEngine.norm(v);
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Date) return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        if (v instanceof Collection || v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (Object x : items(v)) sb.append(sb.length() > 1 ? ", " : "").append(literal(x));
            return sb.append(')').toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expr != null) {
            String s = expr;
            if (exprParams != null) for (Object p : exprParams) s = s.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal(p)));
            sb.append(s);
        } else {
            String op = op(cp);
            sb.append(property).append(' ').append(cp.trim());
            if (sqlValue) sb.append(' ').append(value);
            else if (!op.startsWith("is ")) sb.append(' ').append(("in".equals(op) || "not in".equals(op)) && !(value instanceof Collection || value != null && value.getClass().isArray()) ? "(" + literal(value) + ")" : literal(value));
        }
        for (QFilterNest n : nests) {
            String inner = n.getFilter().toString();
            sb.append(' ').append(n.getOp().toUpperCase()).append(' ').append(n.getFilter().nests.isEmpty() ? inner : "(" + inner + ")");
        }
        return sb.toString();
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("property", property);
        j.put("cp", cp);
        j.put("value", value instanceof Collection || value != null && value.getClass().isArray() ? new JSONArray(items(value)) : QueryEngine.norm(value));
        j.put("expr", expr);
        if (exprParams != null) j.put("exprParams", new JSONArray(java.util.Arrays.asList(exprParams)));
        j.put("sqlValue", sqlValue);
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject nj = new JSONObject();
            nj.put("op", n.getOp());
            nj.put("filter", n.getFilter().toJson());
            ns.add(nj);
        }
        j.put("nests", ns);
        return j;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject j) {
        QFilter f = new QFilter(j.getString("property"), j.getString("cp"), j.get("value"));
        f.expr = j.getString("expr");
        JSONArray ps = j.getJSONArray("exprParams");
        if (ps != null) f.exprParams = ps.toArray();
        f.sqlValue = j.getBooleanValue("sqlValue");
        JSONArray ns = j.getJSONArray("nests");
        if (ns != null) for (int i = 0; i < ns.size(); i++) {
            JSONObject nj = ns.getJSONObject(i);
            f.nests.add(new QFilterNest(nj.getString("op"), fromJson(nj.getJSONObject("filter"))));
        }
        return f;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() { return op; }
        public QFilter getFilter() { return filter; }
        public boolean isAnd() { return AND.equalsIgnoreCase(op); }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    /** Small evaluator for QFilter.of expressions: atoms "a op b" joined by and/or, parentheses, ? parameters. */
    private static final class Expr {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Expr(String s, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = Pattern.compile("'(?:[^']|'')*'|\\(|\\)|,|==|!=|<>|>=|<=|=|>|<|\\?|[^\\s(),=!<>?']+").matcher(s);
            while (m.find()) tokens.add(m.group());
        }

        boolean eval(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
            pos = 0;
            param = 0;
            boolean r = or(obj, bound);
            if (pos < tokens.size()) throw new IllegalArgumentException("QFilter.of: cannot parse near " + tokens.get(pos));
            return r;
        }

        private String peek() { return pos < tokens.size() ? tokens.get(pos) : ""; }

        private boolean or(DynamicObject o, Map<DynamicObjectType, DynamicObject> b) {
            boolean r = and(o, b);
            while (peek().equalsIgnoreCase("or")) {
                pos++;
                boolean x = and(o, b);
                r = r || x;
            }
            return r;
        }

        private boolean and(DynamicObject o, Map<DynamicObjectType, DynamicObject> b) {
            boolean r = atom(o, b);
            while (peek().equalsIgnoreCase("and")) {
                pos++;
                boolean x = atom(o, b);
                r = r && x;
            }
            return r;
        }

        private Object operandValue(String tok) {
            if ("?".equals(tok)) return params[param++];
            if (tok.startsWith("'")) return tok.substring(1, tok.length() - 1).replace("''", "'");
            return new java.math.BigDecimal(tok);
        }

        private boolean atom(DynamicObject o, Map<DynamicObjectType, DynamicObject> b) {
            if (peek().equals("(")) {
                pos++;
                boolean r = or(o, b);
                pos++;
                return r;
            }
            String lhs = tokens.get(pos++);
            String op = tokens.get(pos++).toLowerCase();
            if ("not".equals(op) || "is".equals(op)) {
                String next = tokens.get(pos++).toLowerCase();
                if ("is".equals(op) && "not".equals(next)) { pos++; op = "is not null"; }
                else if ("is".equals(op)) op = "is null";
                else op = "not " + next;
            }
            Object rhs = null;
            if ("in".equals(op) || "not in".equals(op)) {
                List<Object> l = new ArrayList<>();
                pos++;
                while (!peek().equals(")")) {
                    if (!peek().equals(",")) {
                        Object v = operandValue(tokens.get(pos));
                        l.addAll(items(v));
                    }
                    pos++;
                }
                pos++;
                rhs = l;
            } else if (!op.startsWith("is ")) {
                rhs = operandValue(tokens.get(pos++));
            }
            op = op(op);
            List<Object> vals = lhs.matches("-?\\d+(\\.\\d+)?") || lhs.startsWith("'") ? operandList(lhs) : QueryEngine.values(o, lhs, b);
            return matchAny(vals, op, rhs);
        }

        private List<Object> operandList(String tok) {
            List<Object> l = new ArrayList<>();
            l.add(operandValue(tok));
            return l;
        }
    }
}
