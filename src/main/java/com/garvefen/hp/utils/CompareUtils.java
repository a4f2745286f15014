/*
 * Static helpers for identity lookup in a list, equality that tolerates null, and a runtime-class
 * test that matches only the exact class and not subclasses.
 */
package com.garvefen.hp.utils;

public class CompareUtils {
	/**
	 * Compares with ==, not equals, so an equal but distinct object is not found.
	 */
	public static boolean isOneOf(Object obj, Object... comparObj) {
		for (Object o : comparObj) {
			if (o == obj)
				return true;
		}
		return false;
	}

	public static boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) {
			if (obj2 == null)
				return true;
			else
				return false;
		}
		if (obj1 == obj2 || obj1.equals(obj2))
			return true;
		else
			return false;
	}

	/*
	 * 返回true代表是自己
	 */
	public static boolean is(Object obj, Class<?> cls) {
		if (obj == null) {
			return false;
		}
		if (null == cls) {
			return false;
		}
		if (obj.getClass() == cls) {
			return true;
		}
		return false;
	}
}
