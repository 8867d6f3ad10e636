/*
 * Four overloads turn iterables, arrays, maps and DOM node lists into Streams backed by a fresh
 * ArrayList, so later changes to the source do not reach the Stream's _items. The map overload
 * delegates to the Iterable overload with the entry set.
 */
package com.belravan.sys.tools.JREHelper;

import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Starts a Stream over a copy of the given elements. null gives an empty Stream.
 */
public class StreamHelper {

	public static <T> Stream<T> AsStream(Iterable<T> items) {
		List<T> list = new ArrayList<T>();
		if (items != null)
			for (T item : items)
				list.add(item);
		return new Stream<T>(list);
	}

	public static <T> Stream<T> AsStream(T[] items) {
		// Wrapping Arrays.asList in a new ArrayList gives a resizable list that is not backed by
		// the caller's array.
		return new Stream<T>(items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items)));
	}

	/**
	 * A map streams its entries.
	 */
	public static <K, V> Stream<Map.Entry<K, V>> AsStream(Map<K, V> map) {
		return AsStream(map == null ? null : map.entrySet());
	}

	public static Stream<Node> AsStream(NodeList nodes) {
		List<Node> list = new ArrayList<Node>();
		// A null NodeList fails the condition at once, so the loop runs zero times and the Stream
		// is empty.
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			list.add(nodes.item(i));
		return new Stream<Node>(list);
	}
}
