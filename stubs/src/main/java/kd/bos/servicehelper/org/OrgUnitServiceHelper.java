// Stand-in for the host platform's org unit service: org hierarchy read from the stored bos_org rows (field parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class OrgUnitServiceHelper {

    /** The orgs below the given ones in the view, at any depth, with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>(includeSelf ? orgIds : List.of());
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : MemoryStore.rows("bos_org")) {
                long id = org.getLong("id");
                if (level.contains(org.getLong("parent_id")) && !result.contains(id)) {
                    next.add(id);
                    result.add(id);
                }
            }
            level = next;
        }
        return result;
    }
}
