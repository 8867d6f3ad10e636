package com.belravan.utils;

import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.coll.generic.IComparer;

import java.util.Map;

public class FunctionalComparerHelper {

	/**
	 * Compares two maps by their values under each key in turn; the first key whose values
	 * differ decides.
	 */
	public static <K, V> IComparer<Map<K, V>> FactorKeyComparer(final K[] keys, final Delegate.Func2<V, V, Integer> valueComparer) {
		return new IComparer<Map<K, V>>() {
			@Override
			public int Compare(Map<K, V> x, Map<K, V> y) throws Exception {
				for (K key : keys) {
					int result = valueComparer.apply(x.get(key), y.get(key));
					if (result != 0)
						return result;
				}
				return 0;
			}
		};
	}
}
