// Stand-in for the host platform's form data model: the bill being edited, its entries and its change events.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    /** A header value; for an entry field, the value on the entry's current row. References read as objects. */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a value and, when it really changed and the model is not initialising, fires propertyChanged. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a value on a row of a sub-entry, below the given row of its parent entry. */
    void setValue(String key, Object value, int row, int parentRow);

    /** Sets a reference field to the referenced row with this number (cleared when there is none). */
    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    /** Marks the data as changed or unchanged since it was loaded. */
    void setDataChanged(boolean dataChanged);

    void beginInit();

    void endInit();

    Object getContextVariable(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int start, int end);

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
