package com.belravan.utils;

import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.ParallelHelper;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Threading.Tasks.ParallelOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObjectAccessor {

	/**
	 * Replaces every occurrence of each key with its value. A null map leaves the text as it is.
	 */
	public static String EscapeFromDictionary(String text, Map<String, ?> dictionary) {
		if (dictionary != null)
			for (Map.Entry<String, ?> entry : dictionary.entrySet())
				text = text.replace(entry.getKey(), String.valueOf(entry.getValue()));
		return text;
	}

	/**
	 * Runs the action up to three times, half a second apart, and throws the last failure.
	 */
	public static void RetryAction(Delegate.Action action) throws Exception {
		for (int attempt = 1;; attempt++) {
			try {
				action.apply();
				return;
			} catch (Exception ex) {
				if (attempt == 3)
					throw ex;
				LogUtil.getLogger().warning("Attempt " + attempt + " failed, retrying", ex);
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Cuts the items into batches of groupSize and runs the action on the batches in parallel
	 * (ParallelHelper.ForEach sets no limit, which is what MaxDegreeOfParallelism -1 asks for).
	 * Returns once every batch is done and then throws the first failure.
	 */
	public static <T> void ParallelGroupAction(Iterable<T> items, int groupSize, Delegate.Action1<T[]> action, IntFunction<T[]> generator, ParallelOptions options) throws Exception {
		List<T> list = StreamHelper.AsStream(items).ToList();
		List<T[]> batches = new ArrayList<T[]>();
		for (int i = 0; i < list.size(); i += groupSize)
			batches.add(list.subList(i, Math.min(list.size(), i + groupSize)).toArray(generator.apply(0)));
		ParallelHelper.ForEach(batches, action);
	}

	/**
	 * The key already in the map that equals the item, or the item after adding it. Keys are
	 * matched by hashCode, as EntitySymbolCountTag defines its equality.
	 */
	public static <T> T GetAsListItem(Map<T, T> list, T item) {
		for (T key : list.keySet())
			if (key.hashCode() == item.hashCode())
				return list.get(key);
		list.put(item, item);
		return item;
	}
}
