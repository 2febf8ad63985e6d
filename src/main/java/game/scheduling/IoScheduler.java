/*
 * Dispatcher for blocking work that sends each Runnable to SharedScheduler's instance under the
 * blocking task context, without tail dispatch.
 */
package game.scheduling;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlinx.coroutines.scheduling.TasksKt;

final class IoScheduler extends CoroutineDispatcher {
    public static final IoScheduler instance;

    private IoScheduler() {
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        SharedScheduler.instance.dispatchWithContext(runnable, TasksKt.BlockingContext, false);
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism) {
        LimitedDispatcherKt.checkParallelism(parallelism);
        // A limit at or above MAX_POOL_SIZE cannot restrict anything, so the dispatcher itself is
        // returned; smaller limits get a limited wrapper.
        return parallelism >= TasksKt.MAX_POOL_SIZE ? this : super.limitedParallelism(parallelism);
    }

    static {
        instance = new IoScheduler();
    }
}
