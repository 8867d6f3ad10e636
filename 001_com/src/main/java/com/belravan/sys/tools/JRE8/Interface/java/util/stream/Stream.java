package com.belravan.sys.tools.JRE8.Interface.java.util.stream;

import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.Linq.IGrouping;
import com.belravan.sys.tools.coll.generic.IComparer;
import com.belravan.utils.FuncEqualityComparer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A LINQ-style sequence over a list of elements. Every operation runs at once and returns a new
 * Stream, so a Stream can be read any number of times.
 */
public class Stream<T> {

	public Collection<T> _items;

	public Stream(Collection<T> items) {
		_items = items;
	}

	public Stream<T> Where(Delegate.Func1<? super T, Boolean> predicate) throws Exception {
		List<T> result = new ArrayList<T>();
		for (T item : _items)
			if (predicate.apply(item))
				result.add(item);
		return new Stream<T>(result);
	}

	public <R> Stream<R> Select(Delegate.Func1<? super T, ? extends R> selector) throws Exception {
		List<R> result = new ArrayList<R>();
		for (T item : _items)
			result.add(selector.apply(item));
		return new Stream<R>(result);
	}

	/**
	 * Joins the Streams that the selector returns. A failure of the selector is thrown unchecked.
	 */
	public <R> Stream<R> SelectMany(Delegate.Func1<? super T, ? extends Stream<? extends R>> selector) {
		List<R> result = new ArrayList<R>();
		try {
			for (T item : _items)
				result.addAll(selector.apply(item)._items);
		} catch (Exception ex) {
			throw unchecked(ex);
		}
		return new Stream<R>(result);
	}

	public Stream<T> Concat(Stream<? extends T> other) {
		List<T> result = new ArrayList<T>(_items);
		result.addAll(other._items);
		return new Stream<T>(result);
	}

	/**
	 * Keeps the first of the elements that the comparer finds equal, in input order. Every element
	 * is compared with each one kept so far, as the comparer gives no hash.
	 */
	@SuppressWarnings("unchecked")
	public Stream<T> Distinct(FuncEqualityComparer<?> comparer) throws Exception {
		Stream<T> result = new Stream<T>(new ArrayList<T>());
		for (T item : _items)
			if (!result.Contains(item, (FuncEqualityComparer<T>) comparer))
				result._items.add(item);
		return result;
	}

	/**
	 * The distinct elements that are also in other, by equals, in this Stream's order.
	 */
	public Stream<T> Intersect(Iterable<? extends T> other) {
		Set<T> others = new HashSet<T>();
		for (T item : other)
			others.add(item);
		Set<T> result = new LinkedHashSet<T>(_items);
		result.retainAll(others);
		return new Stream<T>(new ArrayList<T>(result));
	}

	/**
	 * Groups by key, with groups and their elements in the order first met.
	 */
	public <K> Stream<IGrouping<K, T>> GroupBy(Delegate.Func1<? super T, ? extends K> keySelector) throws Exception {
		Map<K, List<T>> groups = new LinkedHashMap<K, List<T>>();
		for (T item : _items) {
			K key = keySelector.apply(item);
			if (!groups.containsKey(key))
				groups.put(key, new ArrayList<T>());
			groups.get(key).add(item);
		}
		List<IGrouping<K, T>> result = new ArrayList<IGrouping<K, T>>();
		for (final Map.Entry<K, List<T>> group : groups.entrySet()) {
			result.add(new IGrouping<K, T>() {
				public K Key() {
					return group.getKey();
				}

				public Iterator<T> iterator() {
					return group.getValue().iterator();
				}
			});
		}
		return new Stream<IGrouping<K, T>>(result);
	}

	/**
	 * The same elements, with an unchecked element type for the caller to name.
	 */
	@SuppressWarnings("rawtypes")
	public Stream Cast() {
		return this;
	}

	/**
	 * Sorts ascending by the natural order of the keys; equal keys keep their order.
	 */
	public <K> Stream<T> OrderBy(Delegate.Func1<? super T, ? extends K> keySelector, IntFunction<T[]> generator) throws Exception {
		return OrderBy(keySelector, new IComparer<K>() {
			@SuppressWarnings("unchecked")
			public int Compare(K x, K y) {
				return ((Comparable<K>) x).compareTo(y);
			}
		}, generator);
	}

	/**
	 * Sorts ascending by the keys as the comparer orders them; equal keys keep their order. A
	 * failure of the comparer is thrown unchecked.
	 */
	public <K> Stream<T> OrderBy(Delegate.Func1<? super T, ? extends K> keySelector, final IComparer<K> comparer, IntFunction<T[]> generator) throws Exception {
		T[] items = _items.toArray(generator.apply(_items.size()));
		final List<K> keys = new ArrayList<K>();
		Integer[] order = new Integer[items.length];
		for (int i = 0; i < items.length; i++) {
			keys.add(keySelector.apply(items[i]));
			order[i] = i;
		}
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer x, Integer y) {
				try {
					return comparer.Compare(keys.get(x), keys.get(y));
				} catch (Exception ex) {
					throw unchecked(ex);
				}
			}
		});
		List<T> result = new ArrayList<T>();
		for (int i : order)
			result.add(items[i]);
		return new Stream<T>(result);
	}

	/**
	 * The first element with the smallest key. Throws when there is none.
	 */
	public <K> T Min(Delegate.Func1<? super T, ? extends K> keySelector, IComparer<K> comparer, IntFunction<T[]> generator) throws Exception {
		return OrderBy(keySelector, comparer, generator).First();
	}

	public Stream<T> Reverse() {
		List<T> result = new ArrayList<T>(_items);
		Collections.reverse(result);
		return new Stream<T>(result);
	}

	/**
	 * Throws when there is no element.
	 */
	public T First() {
		if (_items.isEmpty())
			throw new IllegalStateException("Sequence contains no elements");
		return _items.iterator().next();
	}

	public T FirstOrDefault() {
		return _items.isEmpty() ? null : First();
	}

	/**
	 * Throws unless there is exactly one element.
	 */
	public T Single() {
		if (_items.size() != 1)
			throw new IllegalStateException("Sequence contains " + _items.size() + " elements, not one");
		return First();
	}

	/**
	 * null when there is no element; throws when there are several.
	 */
	public T SingleOrDefault() {
		return _items.isEmpty() ? null : Single();
	}

	public boolean Any(Delegate.Func1<? super T, Boolean> predicate) throws Exception {
		return !Where(predicate)._items.isEmpty();
	}

	/**
	 * Whether the comparer, given an element and the value in that order, finds any equal. A
	 * failure of the comparer is thrown unchecked.
	 */
	public boolean Contains(T value, FuncEqualityComparer<T> comparer) {
		try {
			for (T item : _items)
				if (comparer.Equals(item, value))
					return true;
		} catch (Exception ex) {
			throw unchecked(ex);
		}
		return false;
	}

	public <A> A[] ToArray(IntFunction<A[]> generator) {
		return _items.toArray(generator.apply(_items.size()));
	}

	public List<T> ToList() {
		return new ArrayList<T>(_items);
	}

	public <K, V> Map<K, V> ToDictionary(Delegate.Func1<? super T, ? extends K> keySelector, Delegate.Func1<? super T, ? extends V> valueSelector) throws Exception {
		return ToDictionary(keySelector, valueSelector, new LinkedHashMap<K, V>());
	}

	/**
	 * Puts the entries into the given map and returns it.
	 */
	public <K, V> Map<K, V> ToDictionary(Delegate.Func1<? super T, ? extends K> keySelector, Delegate.Func1<? super T, ? extends V> valueSelector, Map<K, V> map) throws Exception {
		for (T item : _items)
			map.put(keySelector.apply(item), valueSelector.apply(item));
		return map;
	}

	/**
	 * For a Stream of map entries: the entries as a map.
	 */
	public <K, V> Map<K, V> ToDictionary() {
		return ToDictionaryEquivalent(false);
	}

	/**
	 * For a Stream of map entries: the entries as a map, or with isInverse each value mapped to
	 * its key.
	 */
	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> ToDictionaryEquivalent(boolean isInverse) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (T item : _items) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
			map.put((K) (isInverse ? entry.getValue() : entry.getKey()), (V) (isInverse ? entry.getKey() : entry.getValue()));
		}
		return map;
	}

	private static RuntimeException unchecked(Exception ex) {
		return ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
	}
}
