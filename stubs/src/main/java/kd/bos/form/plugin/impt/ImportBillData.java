// Stand-in for the host platform's imported sheet row: its JSON values, its row number and its target entity.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class ImportBillData {

    private final int startIndex;
    private final String entity;
    private final JSONObject data;

    /** Basedata values are nested objects such as {"number": ...}; dates are "yyyy-MM-dd" text. */
    public ImportBillData(int startIndex, String entity, JSONObject data) {
        this.startIndex = startIndex;
        this.entity = entity;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public EntityMapping getEntityMapping() {
        return new EntityMapping();
    }

    /** The mapping of the sheet onto the target entity. */
    public class EntityMapping {

        public DynamicObjectType getEntityType() {
            return EntityMetadataCache.getDataEntityType(entity);
        }
    }
}
