package com.belravan.sys.tools.JRE8.Interface.java.util.function;

/**
 * Makes a result from an int, typically an array of that length: new String[value].
 */
public interface IntFunction<R> {

	public R apply(int value);
}
