/*
 * Finds the neighbour before or after a value in an array, optionally wrapping around the ends.
 * The generic getLast and getNext do the work. The int and long overloads box their arrays through
 * ObjectUtil and delegate to them, and the shorter overloads pass null as the default.
 */
package com.quarero.dr.utils;

/**
 * 数组操作辅助类
 */
public class ArrayUtil {

	/**
	 * Throwing keeps the class from being instantiated, even through reflection.
	 */
	private ArrayUtil() {
		throw new AssertionError();
	}

	/**
	 * 判断数组是否为空
	 */
	public static <V> boolean isEmpty(V[] values) {
		return values == null || values.length == 0;
	}
    
    /**
	 * 获取给定值的上一个
	 */
	public static <V> V getLast(V[] values, V current, boolean isCycle) {
		return getLast(values, current, null, isCycle);
	}

	/**
	 * 获取给定值的上一个，如果没有上一个则返回默认值
	 */
	public static <V> V getLast(V[] values, V current, V defaultValue, boolean isCycle) {
		if (!isEmpty(values)) {
			// Holds the index of the first element equal to current by ObjectUtil.isEquals, or -1
			// when there is none, in which case defaultValue comes back unchanged.
			int lastIndex = -1;
			for (int i = 0; i < values.length; i++) {
				if (ObjectUtil.isEquals(current, values[i])) {
					lastIndex = i;
					break;
				}
			}
			if (lastIndex != -1) {
				if (lastIndex == 0) {
					// At index 0 with wrapping, the last element is returned: for [a, b, c] and
					// current a the result is c, or defaultValue without wrapping.
					defaultValue = isCycle ? values[values.length - 1] : defaultValue;
				} else {
					defaultValue = values[lastIndex - 1];
				}
			}
		}
		return defaultValue;
	}

	/**
	 * 获取给定值的上一个，如果没有上一个则返回默认值
	 */
	public static int getLast(int[] values, int current, int defaultValue, boolean isCycle) {
		// A null array throws NullPointerException here, and an empty one is rejected rather than
		// falling back to defaultValue.
		if (values.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		else {
			return getLast(ObjectUtil.transformIntArray(values), current, defaultValue, isCycle);
		}
	}

	/**
	 * 获取给定值的上一个，如果没有上一个则返回默认值
	 */
	public static long getLast(long[] values, long current, long defaultValue, boolean isCycle) {
		if (values.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		else {
			return getLast(ObjectUtil.transformLongArray(values), current, defaultValue, isCycle);
		}
	}

	/**
	 * 获取给定值的下一个
	 */
	public static <V> V getNext(V[] values, V current, boolean isCycle) {
		return getNext(values, current, null, isCycle);
	}

	/**
	 * 获取给定值的下一个如果没有下一个则返回默认值
	 */
	public static <V> V getNext(V[] values, V current, V defaultValue, boolean isCycle) {
		if (!isEmpty(values)) {
			int nextIndex = -1;
			for (int i = 0; i < values.length; i++) {
				if (ObjectUtil.isEquals(current, values[i])) {
					nextIndex = i;
					break;
				}
			}
			if (nextIndex != -1) {
				if (nextIndex == values.length - 1) {
					// For [a, b, c] and current c, wrapping gives a; otherwise the result is
					// defaultValue.
					defaultValue = isCycle ? values[0] : defaultValue;
				} else {
					defaultValue = values[nextIndex + 1];
				}
			}
		}
		return defaultValue;
	}

	/**
	 * 获取给定值的下一个如果没有下一个则返回默认值
	 */
	public static int getNext(int[] values, int current, int defaultValue, boolean isCycle) {
		if (values.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		else {
			return getNext(ObjectUtil.transformIntArray(values), current, defaultValue, isCycle);
		}
	}

	/**
	 * 获取给定值的下一个如果没有下一个则返回默认值
	 */
	public static long getNext(long[] values, long current, long defaultValue, boolean isCycle) {
		if (values.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		else {
			return getNext(ObjectUtil.transformLongArray(values), current, defaultValue, isCycle);
		}
	}
}
