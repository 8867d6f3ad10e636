/*
 * Stream.Distinct and Stream.Contains call Equals with the element first and the value second.
 */
package com.belravan.utils;

import com.belravan.sys.tools.Delegate;

/**
 * Decides equality with the given function.
 */
public class FuncEqualityComparer<T> {

	private final Delegate.Func2<T, T, Boolean> equals;

	public FuncEqualityComparer(Delegate.Func2<T, T, Boolean> equals) {
		this.equals = equals;
	}

	public boolean Equals(T x, T y) throws Exception {
		// If the function returns null, unboxing to boolean throws NullPointerException.
		return equals.apply(x, y);
	}
}
