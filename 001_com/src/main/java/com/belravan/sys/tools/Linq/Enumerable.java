/*
 * Static counterparts of Stream members: each copies the iterable through StreamHelper, so null
 * counts as empty.
 */
package com.belravan.sys.tools.Linq;

import com.belravan.sys.tools.JREHelper.StreamHelper;

public class Enumerable {

	public static <T> int Count(Iterable<T> items) {
		return StreamHelper.AsStream(items)._items.size();
	}

	/**
	 * Throws when there is no element.
	 */
	public static <T> T First(Iterable<T> items) {
		return StreamHelper.AsStream(items).First();
	}
}
