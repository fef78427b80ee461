// Replacement for the sibling tax module's thread pool: runs each batch of a task on pool threads.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService pool = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "bdtaxr-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** One future per batch of the task; a batch's error surfaces when its future is read. */
    public List<Future<Object>> submitReturnFuture(Task<?> task) {
        return submit(task);
    }

    private <T> List<Future<Object>> submit(Task<T> task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (T batch : task.getValue()) {
            futures.add(pool.submit(() -> task.executor(batch)));
        }
        return futures;
    }
}
