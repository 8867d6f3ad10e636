package com.belravan.sys.tools.JREHelper;

/**
 * Holds a value that a called method sets for its caller, like an out parameter.
 */
public class Changeable<T> {

	public T Value;
}
