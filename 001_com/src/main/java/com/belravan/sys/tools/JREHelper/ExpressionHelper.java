package com.belravan.sys.tools.JREHelper;

public class ExpressionHelper {

	/**
	 * The object as a T, or null when it is not one.
	 */
	public static <T> T as(Object value, Class<T> type) {
		return type.isInstance(value) ? type.cast(value) : null;
	}
}
