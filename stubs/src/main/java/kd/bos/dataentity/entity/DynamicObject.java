// Stand-in for the host platform's data object: schemaless values by property name, in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /**
     * A name that was never set reads as null here, with "_id" and dotted paths worked out from
     * the stored values.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            return idOf(values.get(name.substring(0, name.length() - 3)));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && "id".equals(rest) ? head : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            name = name.substring(0, name.length() - 3);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.register(name, value);
    }

    /**
     * A reference stored as an id is looked up in MemoryStore on every read in this stub, where a
     * loaded platform object holds the referenced object itself.
     */
    private Object resolve(String name, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        String ref = type.getReference(name);
        if (ref == null) {
            return value;
        }
        DynamicObject row = MemoryStore.find(ref, value);
        return row;
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = idOf(get(name));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * A date kept as "yyyy-MM-dd" text (as a declaration sheet's row plug-ins give it) reads as that day, as the
     * host's date field holds it.
     */
    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Date.from(LocalDate.parse(((String) value).trim()).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return value instanceof String ? null : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The value of the property at this position, in the order the properties were set, as a data object. */
    public DynamicObject getDynamicObject(int index) {
        String name = new java.util.ArrayList<>(values.keySet()).get(index);
        return getDynamicObject(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // A missing entry is created empty and stored on first read here.
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
        set(name, rows);
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    /** The names and values this object holds, in the order they were set. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
