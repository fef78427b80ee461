// Stand-in for the host platform's query service: flat rows of the selected fields, from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        DynamicObjectType type = DynamicObjectType.flat(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (MemoryStore.Match match : MemoryStore.match(entity, fields.stream().map(f -> f[0]).toList(), filters)) {
            DynamicObject row = new DynamicObject(type);
            for (String[] field : fields) {
                Object value = match.apply(field[0]);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                if (!(value instanceof DynamicObjectCollection)) {
                    row.values().put(field[1], value);
                    type.register(field[1], value);
                }
            }
            result.add(row);
        }
        sort(result, orderBy);
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String key : orderBy.split(",")) {
            String[] parts = key.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(r -> (Comparable) r.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.match(entity, List.of(), filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.find(entity, pk) != null;
    }

    static List<DynamicObject> distinctRows(List<MemoryStore.Match> matches) {
        List<DynamicObject> rows = new ArrayList<>();
        matches.forEach(m -> {
            if (rows.stream().noneMatch(r -> r == m.row)) {
                rows.add(m.row);
            }
        });
        return rows;
    }

    static List<Object> ids(Object[] pks) {
        return pks == null ? List.of() : Arrays.asList(pks);
    }
}
