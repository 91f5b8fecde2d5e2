/* Stand-in for the Kingdee Cosmic platform: data entities to JSON text (fields, base data by id, entry rows), written from the callers. */
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;

public class DynamicObjectSerializeUtil {

    public static String serialize(DynamicObject[] objs, MainEntityType type) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject obj : objs) {
            list.add(toMap(obj));
        }
        return JSON.toJSONString(list, SerializerFeature.WriteDateUseDateFormat);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(toMap(row));
                }
                map.put(p.getName(), rows);
            } else if (!(p instanceof DynamicComplexProperty)) {
                map.put(p.getName(), obj.get(p.getName()));
            }
        }
        return map;
    }
}
