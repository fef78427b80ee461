// Stand-in for the host platform's multi-select base-data value: rows that each hold "fbasedataid".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection() {
        super(new DynamicObjectType("mulbasedata"), null);
    }
}
