// Replacement for the sibling tax module's pooled task: a job split into batches.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

public abstract class Task<T> {

    /** The batches that the pool runs, one executor call each. */
    public abstract List<T> getValue();

    /** Works one batch on a pool thread; the result is the value of that batch's future. */
    public abstract Object executor(T batch);
}
