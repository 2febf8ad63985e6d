package game.scheduling;

import context.ExecutionContext;
import coroutines.Dispatcher;
import internal.ParallelismCheck;

final class IoScheduler extends Dispatcher {
    public static final IoScheduler instance;

    private IoScheduler() {
    }

    @Override
    public void dispatch(ExecutionContext context, Runnable runnable) {
        // Every task goes to the shared scheduler, marked with the blocking context.
        SharedScheduler.instance.dispatchWithContext(runnable, SchedulerSettings.BLOCKING_CONTEXT, false);
    }

    @Override
    public Dispatcher limitParallelism(int i) {
        ParallelismCheck.check(i);
        // A limit at or above MAX_POOL_SIZE returns this unwrapped. Smaller limits get a limited
        // view.
        return i >= SchedulerSettings.MAX_POOL_SIZE ? this : super.limitParallelism(i);
    }

    static {
        instance = new IoScheduler();
    }
}
