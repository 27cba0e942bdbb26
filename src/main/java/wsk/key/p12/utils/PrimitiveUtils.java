/*
 * Unboxes a Boolean and reads null as false, so callers need no null check.
 */
package wsk.key.p12.utils;

/**
 * Helpers for boxed primitives.
 */
public final class PrimitiveUtils {

	private PrimitiveUtils() {
	}

	/**
	 * @return the value of the Boolean, or false when it is null
	 */
	public static boolean safeAssign(Boolean value) {
		return value != null && value.booleanValue();
	}
}
