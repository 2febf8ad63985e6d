/*
 * Singleton dispatcher that reports itself as Dispatchers.IO and forwards every Runnable to a
 * parallelism-limited view of IoScheduler. It is also its own Executor: execute dispatches under
 * an empty coroutine context. Closing it throws IllegalStateException.
 */
package game.scheduling;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.internal.SystemPropsKt;

import java.util.concurrent.Executor;

public final class IoDispatcher extends ExecutorCoroutineDispatcher implements Executor {
    public static final IoDispatcher instance = new IoDispatcher();
    /**
     * Built once in the static block, and the property value has to fall between 1 and
     * Integer.MAX_VALUE.
     */
    private static final CoroutineDispatcher dispatcher;

    private IoDispatcher() {
    }

    @Override
    public Executor getExecutor() {
        return this;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        // The caller's context is handed on unchanged to the limited dispatcher.
        dispatcher.dispatch(context, runnable);
    }

    @Override
    public void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO".toString());
    }

    @Override
    public void execute(Runnable runnable) {
        dispatch(EmptyCoroutineContext.INSTANCE, runnable);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    static {
        // Parallelism comes from a system property and defaults to the larger of 64 and the processor count.
        dispatcher = IoScheduler.instance.limitedParallelism(SystemPropsKt.systemProp("kotlinx.coroutines.io.parallelism", RangesKt.coerceAtLeast(64, SystemPropsKt.getAVAILABLE_PROCESSORS()), 1, Integer.MAX_VALUE));
    }
}
