// Stand-in for the host platform's form data model: a data object of the form's entity whose changes reach the plug-ins.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {

    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private int initDepth;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;

    FormModel(FormView view, String entity) {
        this.view = view;
        this.type = EntityMetadataCache.getDataEntityType(entity);
        this.dataEntity = new DynamicObject(type);
    }

    /** A new bill: id 0, the fields declared decimal at zero, those declared currentorg at the request's org. */
    void createNewData() {
        dataEntity = new DynamicObject(type);
        dataEntity.set("id", 0L);
        FormMetadata.fields(type.getName(), "decimal").forEach(field -> dataEntity.set(field, BigDecimal.ZERO));
        FormMetadata.fields(type.getName(), "currentorg").forEach(field -> dataEntity.set(field, RequestContext.get().getOrgId()));
        currentRows.clear();
    }

    /** A stored bill, copied out of the store; false when there is none. */
    boolean load(Object pk) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (row != null) {
            dataEntity = row;
            currentRows.clear();
        }
        return row != null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        String entry = FormMetadata.entryOf(type.getName(), key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject row = getEntryRowEntity(entry, getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        if (row < 0) {
            return getValue(key);
        }
        DynamicObject target = getEntryRowEntity(entryFor(key), row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = FormMetadata.entryOf(type.getName(), key);
        if (entry == null) {
            change(dataEntity, key, value, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    /** Sets a value on a row of a sub-entry, below the given row of its parent entry (which becomes current). */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String parent = FormMetadata.parentEntry(type.getName(), FormMetadata.entryOf(type.getName(), key));
        if (parent != null) {
            setEntryCurrentRowIndex(parent, parentRow);
        }
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (row < 0 && FormMetadata.entryOf(type.getName(), key) == null) {
            setValue(key, value);
            return;
        }
        DynamicObject target = getEntryRowEntity(entryFor(key), row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " holds " + key);
        }
        change(target, key, value, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setValue(key, idByNumber(key, number));
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        setValue(key, idByNumber(key, number), row);
    }

    private Object idByNumber(String key, String number) {
        String entry = FormMetadata.entryOf(type.getName(), key);
        String entity = (entry == null ? type : type.entryType(entry)).getReference(key);
        DynamicObject[] rows = number == null || entity == null ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        return rows.length == 0 ? null : rows[0].getPkValue();
    }

    private void change(DynamicObject target, String key, Object value, int row) {
        String entry = FormMetadata.entryOf(type.getName(), key);
        if (value instanceof Number && !(value instanceof BigDecimal)
                && FormMetadata.isDecimal(type.getName(), entry == null ? key : entry + "." + key)) {
            value = new BigDecimal(value.toString());
        }
        if ("mulbasedata".equals(String.valueOf(FormMetadata.line(type.getName() + "." + key)).trim())) {
            value = mulBasedata(target.getDataEntityType().getReference(key), value);
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initDepth == 0 && !same(old, now)) {
            view.propertyChanged(new PropertyChangedArgs(property(target.getDataEntityType(), key),
                    new ChangeData[]{new ChangeData(row, target, old, now)}));
        }
    }

    /** A multi-basedata value from ids (an array, a collection or one id): one row per id, "fbasedataid" holding the referenced row. */
    private static MulBasedataDynamicObjectCollection mulBasedata(String entity, Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return (MulBasedataDynamicObjectCollection) value;
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        Collection<?> items = value == null ? List.of() : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : List.of(value);
        for (Object item : items) {
            Object id = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            DynamicObject row = rows.addNew();
            row.set("pkid", (long) rows.size());
            row.set("fbasedataid", entity == null ? null : MemoryStore.find(entity, id));
        }
        return rows;
    }

    private static List<Object> baseDataIds(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value != null) {
            ((MulBasedataDynamicObjectCollection) value).forEach(row -> ids.add(row.get("fbasedataid.id")));
        }
        return ids;
    }

    private static boolean same(Object a, Object b) {
        if ((a == null || a instanceof MulBasedataDynamicObjectCollection) && b instanceof MulBasedataDynamicObjectCollection
                || a instanceof MulBasedataDynamicObjectCollection && b == null) {
            return baseDataIds(a).equals(baseDataIds(b));
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The property of a field, known to the type once set; a bare named one before that. */
    public static IDataEntityProperty property(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperty(name);
        return property != null ? property : new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Class<?> getPropertyType() {
                return Object.class;
            }
        };
    }

    private String entryFor(String key) {
        String entry = FormMetadata.entryOf(type.getName(), key);
        entry = entry != null ? entry : lastEntry;
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds field " + key);
        }
        return entry;
    }

    /** Nothing here asks to save changed data on close. */
    @Override
    public void setDataChanged(boolean dataChanged) {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    /** What the host puts here while it switches the main org of an open bill. */
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    /** The rows of an entry; those of a sub-entry are the ones of its parent entry's current row (none without one). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = FormMetadata.parentEntry(type.getName(), entryKey);
        if (parent != null) {
            DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return parentRow != null ? parentRow.getDynamicObjectCollection(entryKey)
                    : new DynamicObjectCollection(entryType(entryKey), null);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The rows of an entry from start up to (not including) end; fewer when the entry ends sooner. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return start < 0 || start >= rows.size() ? new DynamicObject[0]
                : rows.subList(start, Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    /** The type of an entry's rows; a sub-entry's lies below its parent entry's. */
    public DynamicObjectType entryType(String entryKey) {
        String parent = FormMetadata.parentEntry(type.getName(), entryKey);
        return (parent == null ? type : entryType(parent)).entryType(entryKey);
    }

    /**
     * The flag is ignored in this stub, so the whole bill comes back with its entries either way;
     * in the host, passing false can leave out entry rows that are not loaded yet.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        RowDataEntity[] data = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            FormMetadata.fields(type.getName() + "." + entryKey, "decimal").forEach(field -> row.set(field, BigDecimal.ZERO));
            added[i] = rows.size() - 1;
            data[i] = new RowDataEntity(added[i]);
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, added[count - 1]);
            if (initDepth == 0) {
                view.afterAddRow(new AfterAddRowEventArgs(property(type, entryKey), data));
            }
        }
        return added;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        if (initDepth == 0) {
            view.afterDeleteRow(new AfterDeleteRowEventArgs(property(type, entryKey), new int[]{row}));
        }
    }

    /** Deletes these rows of the entry, the last first. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        if (currentRows.containsKey(entryKey) && currentRows.get(entryKey) != row) {
            // Another parent row: its sub-entries start again at their first row.
            currentRows.keySet().removeIf(key -> entryKey.equals(FormMetadata.parentEntry(type.getName(), key)));
        }
        currentRows.put(entryKey, row);
        lastEntry = entryKey;
    }
}
