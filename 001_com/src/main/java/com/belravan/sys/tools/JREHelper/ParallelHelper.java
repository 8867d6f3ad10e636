package com.belravan.sys.tools.JREHelper;

import com.belravan.sys.tools.Delegate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelHelper {

	/**
	 * Runs the action for every item, each on its own thread, and returns once all have ended.
	 * The first failure, in item order, is then thrown.
	 */
	public static <T> void ForEach(Iterable<T> items, final Delegate.Action1<T> action) throws Exception {
		ExecutorService pool = Executors.newCachedThreadPool();
		List<Future<Void>> futures = new ArrayList<Future<Void>>();
		try {
			for (final T item : items) {
				futures.add(pool.submit(new Callable<Void>() {
					public Void call() throws Exception {
						action.apply(item);
						return null;
					}
				}));
			}
		} finally {
			pool.shutdown();
		}
		Exception failure = null;
		for (Future<Void> future : futures) {
			try {
				future.get();
			} catch (ExecutionException ex) {
				if (failure == null)
					failure = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
			}
		}
		if (failure != null)
			throw failure;
	}
}
