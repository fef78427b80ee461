// Stand-in for the host platform's data entity as a validator sees it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The field's value: a data object for a reference, a date for a date. */
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** Sets a value on the data entity itself, so it is part of what the operation writes. */
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }
}
