package com.util;

/**
 * Null-safe comparison of fields, used inside the equals() implementations.
 */
public final class EqualUtil {

	/**
	 * Primitive overloads compare by value, without boxing into the Object version.
	 */
	public static boolean areEqual(boolean aThis, boolean aThat) {
		return aThis == aThat;
	}

	public static boolean areEqual(int aThis, int aThat) {
		return aThis == aThat;
	}

	/**
	 * Objects are equal when both are null or when equals() says so
	 */
	public static boolean areEqual(Object aThis, Object aThat) {
		return aThis == null ? aThat == null : aThis.equals(aThat);
	}
}
