package game.scheduling;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker threads behind a SchedulerDispatcher: keeps corePoolSize workers, starts more up to
 * maxPoolSize while every worker is busy, queues tasks beyond that, and lets the extra workers go
 * after idleKeepAliveNs. Workers are daemon threads named after the scheduler.
 */
public final class Scheduler extends ThreadPoolExecutor {

    public Scheduler(int corePoolSize, int maxPoolSize, long idleKeepAliveNs, String schedulerName) {
        super(corePoolSize, maxPoolSize, idleKeepAliveNs, TimeUnit.NANOSECONDS, new LinkedTransferQueue<Runnable>() {
            @Override
            public boolean offer(Runnable task) {
                // Only an idle worker takes a task straight away; otherwise the pool starts a worker.
                return tryTransfer(task);
            }
        }, new WorkerFactory(schedulerName), (task, pool) -> ((LinkedTransferQueue<Runnable>) pool.getQueue()).put(task));
    }

    public void dispatch(Runnable block, TaskContext taskContext, boolean tailDispatch) {
        // tailDispatch only hints that the caller is about to finish; every task goes to the pool.
        execute(new DispatchTask(block, System.nanoTime(), taskContext));
    }

    /**
     * dispatch with defaults for the arguments whose bit is set in mask: 2 = taskContext
     * (non-blocking), 4 = tailDispatch (false).
     */
    public static void dispatchWithDefaults(Scheduler scheduler, Runnable block, TaskContext taskContext, boolean tailDispatch, int mask, Object marker) {
        if ((mask & 2) != 0)
            taskContext = SchedulerSettings.NON_BLOCKING_CONTEXT;
        if ((mask & 4) != 0)
            tailDispatch = false;
        scheduler.dispatch(block, taskContext, tailDispatch);
    }

    private static final class WorkerFactory implements java.util.concurrent.ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        WorkerFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
