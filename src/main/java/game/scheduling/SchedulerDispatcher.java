/*
 * Abstract dispatcher that owns a CoroutineScheduler built from its core and maximum pool sizes,
 * idle keep-alive time and name. Plain dispatch marks tasks as non-blocking, while
 * dispatchWithContext lets the caller pick the task context and the tail-dispatch flag. The
 * scheduler also serves as the dispatcher's Executor.
 */
package game.scheduling;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;
import kotlinx.coroutines.scheduling.TaskContext;
import kotlinx.coroutines.scheduling.TasksKt;

import java.util.concurrent.Executor;

public abstract class SchedulerDispatcher extends ExecutorCoroutineDispatcher {
    private final int corePoolSize;
    private final long idleKeepAliveNs;
    private final int maxPoolSize;
    private final String schedulerName;
    private CoroutineScheduler scheduler;

    public SchedulerDispatcher(int corePoolSize, int maxPoolSize, long idleKeepAliveNs, String schedulerName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleKeepAliveNs = idleKeepAliveNs;
        this.schedulerName = schedulerName;
        // Created only after all four settings are assigned, because createScheduler reads them.
        this.scheduler = createScheduler();
    }

    private final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.corePoolSize, this.maxPoolSize, this.idleKeepAliveNs, this.schedulerName);
    }

    @Override
    public Executor getExecutor() {
        return this.scheduler;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        // The coroutine context is not used; each task from here is non-blocking and not a tail
        // dispatch.
        this.scheduler.dispatch(runnable, TasksKt.NonBlockingContext, false);
    }

    public final void dispatchWithContext(Runnable runnable, TaskContext taskContext, boolean tailDispatch) {
        this.scheduler.dispatch(runnable, taskContext, tailDispatch);
    }
}
