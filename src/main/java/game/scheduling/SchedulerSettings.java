package game.scheduling;

import internal.SystemProps;

import java.util.concurrent.TimeUnit;

/**
 * Sizes and task contexts of the shared scheduler, each size overridable by a system property.
 */
final class SchedulerSettings {
    /** Context of CPU-bound tasks; nothing is held for a task, so nothing is released after it. */
    static final TaskContext NON_BLOCKING_CONTEXT = () -> { };
    /** Context of tasks that may block; nothing is held for a task, so nothing is released after it. */
    static final TaskContext BLOCKING_CONTEXT = () -> { };

    static final int MAX_SUPPORTED_POOL_SIZE = (1 << 21) - 2;
    static final int CORE_POOL_SIZE = SystemProps.intPropertyWithDefaults("kotlinx.coroutines.scheduler.core.pool.size", Math.max(SystemProps.availableProcessors(), 2), 1, Integer.MAX_VALUE, 0, null);
    static final int MAX_POOL_SIZE = SystemProps.intPropertyWithDefaults("kotlinx.coroutines.scheduler.max.pool.size", MAX_SUPPORTED_POOL_SIZE, 1, MAX_SUPPORTED_POOL_SIZE, 0, null);
    static final long IDLE_WORKER_KEEP_ALIVE_NS = TimeUnit.SECONDS.toNanos(SystemProps.intPropertyWithDefaults("kotlinx.coroutines.scheduler.keep.alive.sec", 60, 1, Integer.MAX_VALUE, 0, null));
    static final String DEFAULT_SCHEDULER_NAME = "DefaultDispatcher";

    private SchedulerSettings() {
    }
}
