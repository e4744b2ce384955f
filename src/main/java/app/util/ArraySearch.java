/*
 * Binary search over the first size entries of sorted int or long arrays, plus shared empty arrays
 * and a helper that throws IllegalArgumentException with a message.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArraySearch {
    public static final int[] emptyInts = new int[0];
    public static final Object[] emptyObjects = new Object[0];

    /**
     * Searches only indices 0..size-1, which must be ascending. Returns the match's index, or
     * ~insertionPoint when absent: searching 5 in [1,3,7] ends with low 2 and returns -3. A size
     * of 0 returns -1.
     */
    public static final int binarySearchInt(int size, int value, int[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }

    /**
     * Same contract as binarySearchInt, with the arguments in a different order.
     */
    public static final int binarySearchLong(long[] array, int size, long value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }

    public static final void failWithMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        throw new IllegalArgumentException(message);
    }
}
