// Stand-in for the host platform's serialiser of data objects: JSON of their values, references as their ids.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Object> plain = new ArrayList<>();
        for (Object obj : objs) {
            plain.add(plain(obj));
        }
        return JSON.toJSONString(plain);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new TreeMap<>();
            ((DynamicObject) value).values().forEach((name, v) -> map.put(name,
                    v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(plain(row)));
            return rows;
        }
        return value;
    }
}
