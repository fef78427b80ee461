// Replacement for the sibling tax module's id source: ids come from the store's sequence.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.orm.MemoryStore;

public class DBUtils {

    public static long getLongId(String entity) {
        return MemoryStore.nextId();
    }
}
