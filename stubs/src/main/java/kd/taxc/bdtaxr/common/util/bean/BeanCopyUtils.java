// Replacement for the sibling tax module's copier of data objects.
package kd.taxc.bdtaxr.common.util.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeanCopyUtils {

    /** Copies the source's header values, its id included, onto the target; entries are left out. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        source.values().forEach((name, value) -> {
            if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            }
        });
    }
}
