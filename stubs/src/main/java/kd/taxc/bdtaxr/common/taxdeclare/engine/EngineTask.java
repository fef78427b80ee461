// Replacement for the sibling tax module's engine task helper: gathers the rows of pooled tasks.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;

public class EngineTask {

    /** Waits on every future and joins their row lists; a failed batch throws its ExecutionException. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> getFutureList(List<Future<Object>> futures)
            throws InterruptedException, ExecutionException {
        List<DynamicObject> rows = new ArrayList<>();
        for (Future<Object> future : futures) {
            Object value = future.get();
            if (value != null) {
                rows.addAll((List<DynamicObject>) value);
            }
        }
        return rows;
    }
}
