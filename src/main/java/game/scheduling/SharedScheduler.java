/*
 * Sets up the single process-wide dispatcher with kotlinx-coroutines' default core and maximum
 * pool sizes, idle keep-alive and scheduler name. close always throws, so no caller can shut down
 * the pool that others share.
 */
package game.scheduling;

import kotlinx.coroutines.scheduling.TasksKt;

/**
 * The one shared scheduler (Dispatchers.Default); IoScheduler hands its blocking tasks to it too.
 * It stands for kotlinx-coroutines' DefaultScheduler, whose dispatchWithContext the library keeps
 * internal (compiled as dispatchWithContext$kotlinx_coroutines_core).
 */
final class SharedScheduler extends SchedulerDispatcher {
    /**
     * Created once when the class loads; every caller gets this same object.
     */
    static final SharedScheduler instance = new SharedScheduler();

    private SharedScheduler() {
        super(TasksKt.CORE_POOL_SIZE, TasksKt.MAX_POOL_SIZE, TasksKt.IDLE_WORKER_KEEP_ALIVE_NS, TasksKt.DEFAULT_SCHEDULER_NAME);
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}
