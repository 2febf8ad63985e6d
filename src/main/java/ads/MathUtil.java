/*
 * Holds one helper giving the absolute difference of two ints.
 */
package ads;

public class MathUtil {
    /**
     * Distance between two values on the number line.
     */
    public static int distance(int a, int b) {
        return Math.abs(a - b);
    }
}
