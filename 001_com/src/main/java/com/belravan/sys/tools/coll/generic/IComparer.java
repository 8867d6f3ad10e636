package com.belravan.sys.tools.coll.generic;

/**
 * Compare is negative when x sorts before y, zero when they tie and positive otherwise.
 */
public interface IComparer<T> {

	public int Compare(T x, T y) throws Exception;
}
