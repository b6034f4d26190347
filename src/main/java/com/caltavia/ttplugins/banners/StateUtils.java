/*
 * Converts a one-based value to zero-based: 3 gives 2, and zero throws NullPointerException.
 */
package com.caltavia.ttplugins.banners;

public final class StateUtils {

    public static int ordinal(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }
}
