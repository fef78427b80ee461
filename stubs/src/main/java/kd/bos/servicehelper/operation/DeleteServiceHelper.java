// Stand-in for the host platform's delete service, over the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (MemoryStore.Match match : MemoryStore.match(entity, List.of(), filters)) {
            if (MemoryStore.remove(entity, match.row.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
