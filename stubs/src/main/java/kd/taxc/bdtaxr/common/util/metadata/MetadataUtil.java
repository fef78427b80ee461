// Replacement for the sibling tax module's metadata utilities.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    /** The entity's fields known so far, comma-separated, "id" first. */
    public static String getAllFieldToQuery(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            fields.add(property.getName());
        }
        return String.join(",", fields);
    }
}
