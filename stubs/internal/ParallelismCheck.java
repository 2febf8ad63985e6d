package internal;

/**
 * Stands for the parallelism check of kotlinx-coroutines (LimitedDispatcherKt.checkParallelism),
 * which the library keeps internal.
 */
public final class ParallelismCheck {
    private ParallelismCheck() {
    }

    public static void check(int parallelism) {
        if (parallelism < 1)
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
    }
}
