package app.util;

import java.lang.reflect.Array;

/**
 * Utility class for implementing hashcode() methods by accumulating values
 * with a multiplier of 31.
 */
public final class HashUtil {

    /**
     * Accumulate hashcode. Returns the accumulated value multiplied by 31
     * plus the given value.
     */
    public static int accumulate(int accum, int value) {
        // Overflow wraps silently, as int arithmetic does. For example, accumulate(1, 2) is 1 * 31
        // + 2 = 33.
        return times31(accum) + value;
    }

    /**
     * Calculate the hashcode for an object. An object can be a simple Object or an
     * array, whose elements are accumulated one by one.
     * 
     * @param obj - can be null.
     */
    public static int accumulateObject(int accum, Object obj) {
        // Null counts as 0 so its position still changes the total. Arrays, nested or primitive,
        // are flattened element by element. An empty array leaves accum unchanged.
        if (obj == null) {
            accum = accumulate(accum, 0);
        } else if (!isArray(obj)) {
            accum = accumulate(accum, obj.hashCode());
        } else {
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object elem = Array.get(obj, i);
                accum = accumulateObject(accum, elem);
            }
        }
        return accum;
    }

    private static boolean isArray(Object obj) {
        return obj.getClass().isArray();
    }

    /**
     * Multiply by 31.
     */
    private static int times31(int accum) {
        return (accum * 31);
    }

}
