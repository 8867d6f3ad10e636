package com.belravan.sys.tools.Threading.Tasks;

public class ParallelOptions {

	/**
	 * -1 sets no limit.
	 */
	public int MaxDegreeOfParallelism = -1;
}
