// Stand-in for the host platform's serialiser of data objects: JSON of their values, references as their ids.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objs, DynamicObjectType type) {
        return JSON.toJSONString(plain(Arrays.asList(objs)));
    }

    /** Data objects as maps of their values by name (references as their ids), within maps and lists too. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new TreeMap<>();
            ((DynamicObject) value).values().forEach((name, v) -> map.put(name,
                    v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v)));
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
