package com.belravan.utils;

import java.util.Map;

public class EnvironmentUtil {

	/**
	 * The environment variables of this process.
	 */
	public static Map<String, String> getWindowsEnvs() {
		return System.getenv();
	}
}
