package internal;

/**
 * Stands for the system-property helpers of kotlinx-coroutines (SystemPropsKt: systemProp and
 * AVAILABLE_PROCESSORS), which the library keeps internal.
 */
public final class SystemProps {
    private SystemProps() {
    }

    /**
     * The int system property name, or defaultValue when it is not set; it must lie in
     * minValue..maxValue. Bits in mask give a parameter its default instead: 4 = minValue (1),
     * 8 = maxValue (Integer.MAX_VALUE).
     */
    public static int intPropertyWithDefaults(String name, int defaultValue, int minValue, int maxValue, int mask, Object marker) {
        if ((mask & 4) != 0)
            minValue = 1;
        if ((mask & 8) != 0)
            maxValue = Integer.MAX_VALUE;
        String text = System.getProperty(name);
        if (text == null)
            return defaultValue;
        int value;
        try {
            value = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + text + "'");
        }
        if (value < minValue || value > maxValue)
            throw new IllegalStateException("System property '" + name + "' should be in range " + minValue + ".." + maxValue + ", but is '" + value + "'");
        return value;
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
