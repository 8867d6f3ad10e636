/*
 * Command-line entry that runs one of two Reduce calls, chosen by args[0], and prints the result;
 * any other first argument does nothing.
 */
package com.belravan.UX;

import com.belravan.UX.inter.Reduce;

public class Main
{
	public static void main(String[] args) throws Exception
	{
		if(args[0].compareTo("jsonAPIRequest") == 0)
		{
			Reduce reduce = new Reduce(0);
			Object[] objs = reduce.jsonAPIRequest(args[1]);
			System.out.println(objs[1]);
		}
		if(args[0].compareTo("jsonStorageOperateSync") == 0)
		{
			// Loads the class named by args[1] so its static initializer runs before Reduce is
			// used.
			Class.forName(args[1]);
			
			Reduce reduce = new Reduce(0);
			String json = reduce.jsonStorageOperateSync(args[2], args[3]);
			System.out.println(json);
		}
	}
}
