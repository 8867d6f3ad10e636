package com.belravan.sys.tools.Linq;

/**
 * The elements that share one key, in input order.
 */
public interface IGrouping<K, T> extends Iterable<T> {

	public K Key();
}
