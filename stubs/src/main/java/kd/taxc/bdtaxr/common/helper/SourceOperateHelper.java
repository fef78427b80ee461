// Replacement for the sibling tax module's source mapping: which ledger rows feed which declaration.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SourceOperateHelper {

    /** One row per source row that feeds a declaration: sbbid, entity, sourceid. */
    public static final String MAPPING = "bdtaxr_source_mapping";

    /** Binds the source rows (those with an id) to the declaration: their sbbid becomes it, and a mapping row is kept. */
    public static void saveMappingData(String entity, Long sbbid, List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            Object id = row == null ? null : row.getPkValue();
            DynamicObject source = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
            if (source == null) {
                continue;
            }
            source.set("sbbid", sbbid);
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(MAPPING);
            mapping.set("sbbid", sbbid);
            mapping.set("entity", entity);
            mapping.set("sourceid", source.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{source, mapping});
        }
    }

    /** Releases the source rows of a deleted declaration, as deleteSourceTpEntity does. */
    public static void deleteSourceEntity(String templateType, Long sbbid) {
        deleteSourceTpEntity(templateType, sbbid);
    }

    /** Unbinds every source row mapped to the declaration (sbbid back to 0) and drops the mappings. */
    public static void deleteSourceTpEntity(String templateType, Long sbbid) {
        QFilter[] filters = {new QFilter("sbbid", "=", sbbid)};
        for (DynamicObject mapping : QueryServiceHelper.query(MAPPING, "entity,sourceid", filters)) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(mapping.get("sourceid"), mapping.getString("entity"));
            if (source != null && source.getLong("sbbid") == sbbid) {
                source.set("sbbid", 0L);
                SaveServiceHelper.save(new DynamicObject[]{source});
            }
        }
        DeleteServiceHelper.delete(MAPPING, filters);
    }
}
