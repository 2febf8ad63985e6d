package game.scheduling;

import internal.ParallelismCheck;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

final class IoScheduler extends CoroutineDispatcher {
    public static final IoScheduler instance;

    private IoScheduler() {
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        // Every task goes to the shared scheduler, marked with the blocking context.
        SharedScheduler.instance.dispatchWithContext(runnable, SchedulerSettings.BLOCKING_CONTEXT, false);
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int i) {
        ParallelismCheck.check(i);
        // A limit at or above MAX_POOL_SIZE returns this unwrapped. Smaller limits get a limited
        // view.
        return i >= SchedulerSettings.MAX_POOL_SIZE ? this : super.limitedParallelism(i);
    }

    static {
        instance = new IoScheduler();
    }
}
