/*
 * Holds one setting, MaxJsonLength, an int that starts at zero.
 */
package com.belravan.sys.tools.Web.Script.Serialization;

public class JavaScriptSerializer {

	public int MaxJsonLength;
}
