package game.scheduling;

import context.EmptyExecutionContext;
import context.ExecutionContext;
import coroutines.Dispatcher;
import coroutines.ExecutorDispatcher;
import internal.SystemProps;
import ranges.Ranges;

import java.util.concurrent.Executor;

/**
 * Shared singleton for blocking work. It also implements Executor, so it can be handed to plain
 * Java APIs.
 */
public final class IoDispatcher extends ExecutorDispatcher implements Executor {
    public static final IoDispatcher instance = new IoDispatcher();
    /**
     * Assigned in the static block after instance is created, so the constructor must not use it.
     */
    private static final Dispatcher dispatcher;

    private IoDispatcher() {
    }

    @Override
    public void dispatch(ExecutionContext context, Runnable runnable) {
        dispatcher.dispatch(context, runnable);
    }

    @Override
    public void close() {
        // Always throws, because the instance is shared.
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO".toString());
    }

    @Override
    public void execute(Runnable runnable) {
        dispatch(EmptyExecutionContext.INSTANCE, runnable);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    static {
        // Parallelism comes from a system property and defaults to the larger of 64 and the processor count.
        dispatcher = IoScheduler.instance.limitParallelism(SystemProps.intPropertyWithDefaults("kotlinx.coroutines.io.parallelism", Ranges.atLeast(64, SystemProps.availableProcessors()), 0, 0, 12, null));
    }
}
