/* Stand-in for the Kingdee Cosmic platform: the function library of the formula editor (none here), written from the callers. */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<Object> functionGroups = new ArrayList<>();
    private final List<Object> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() { return new FunctionTypes(); }
    public List<Object> getFunctionGroups() { return functionGroups; }
    public List<Object> getFunctionTypes() { return functionTypes; }

    /** The library as the formula editor reads it: its groups and functions in one XML text. */
    public static String serializeToXML(FunctionTypes funcs) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        funcs.functionGroups.forEach(group -> xml.append("<FunctionGroup>").append(group).append("</FunctionGroup>"));
        funcs.functionTypes.forEach(type -> xml.append("<FunctionType>").append(type).append("</FunctionType>"));
        return xml.append("</FunctionTypes>").toString();
    }
}
