/*
 * Static helpers that compare values with nulls allowed, turn any value into a string, and convert
 * between boxed and primitive arrays. The private constructor throws, so the class cannot be
 * instantiated.
 */
package com.quarero.dr.utils;

public class ObjectUtil {

    private ObjectUtil() {
        throw new AssertionError();
    }

    /**
     * Nulls sort first: compare(null, "a") is -1 and compare(null, null) is 0. Otherwise lhs is
     * cast to Comparable, so a non-comparable type throws ClassCastException.
     */
    public static <V> int compare(V lhs, V rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        } else {
            return rhs == null ? 1 : ((Comparable<V>) lhs).compareTo(rhs);
        }
    }

    public static boolean isEquals(Object actual, Object expected) {
        // The identity check short-circuits equals; two nulls are equal.
        return actual == expected || (actual == null ? expected == null : actual.equals(expected));
    }

    public static String nullStrToEmpty(Object str) {
        // null becomes "", a String is returned as is, and anything else goes through toString.
        return str == null ? "" : (str instanceof String ? (String) str : str.toString());
    }

    /**
     * Unboxing each element throws NullPointerException on any null element; the length is kept.
     */
    public static int[] transformIntArray(Integer[] from) {
        int[] values = new int[from.length];
        for (int i = 0; i < from.length; i++) values[i] = from[i];
        return values;
    }

    public static Integer[] transformIntArray(int[] from) {
        Integer[] values = new Integer[from.length];
        for (int i = 0; i < from.length; i++) values[i] = from[i];
        return values;
    }

    public static long[] transformLongArray(Long[] from) {
        long[] values = new long[from.length];
        for (int i = 0; i < from.length; i++) values[i] = from[i];
        return values;
    }

    public static Long[] transformLongArray(long[] from) {
        Long[] values = new Long[from.length];
        for (int i = 0; i < from.length; i++) values[i] = from[i];
        return values;
    }
}
