package com.belravan.utils;

import java.util.regex.Pattern;

public class EncodingHelper {

	/**
	 * Whether the whole text matches the pattern, where "*" stands for any run of characters
	 * and "?" for one character.
	 */
	public static boolean IsWildcardMatch(String pattern, String text) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
	}
}
