package coroutines;

/**
 * Stands for the debug-string helpers of kotlinx-coroutines (DebugStringsKt: classSimpleName,
 * hexAddress), which the library keeps internal.
 */
public final class DebugStrings {
    private DebugStrings() {
    }

    public static String classSimpleName(Object value) {
        return value.getClass().getSimpleName();
    }

    public static String hexAddress(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }
}
