package com.belravan.sys.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers named and behaving as their .NET counterparts.
 */
public class StringHelper {

	public static boolean IsNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrWhitespace(String value) {
		return value == null || value.chars().allMatch(Character::isWhitespace);
	}

	public static String Join(String separator, Iterable<String> values) {
		return String.join(separator, values);
	}

	public static String Join(String separator, String... values) {
		return String.join(separator, values);
	}

	/**
	 * Adds spaces on the left up to totalWidth characters; a longer value is returned as it is.
	 */
	public static String PadLeft(String value, int totalWidth) {
		StringBuilder padded = new StringBuilder();
		for (int i = value.length(); i < totalWidth; i++)
			padded.append(' ');
		return padded.append(value).toString();
	}

	/**
	 * Splits at every white-space character, keeping empty pieces.
	 */
	public static String[] Split(String value) {
		return value.split("\\p{javaWhitespace}", -1);
	}

	public static String[] Split(String value, char separator) {
		return value.split(Pattern.quote(String.valueOf(separator)), -1);
	}

	/**
	 * Splits at the separators as plain text; where several match, the first given wins.
	 * RemoveEmptyEntries drops empty pieces.
	 */
	public static String[] Split(String value, String[] separators, StringSplitOptions options) {
		StringBuilder regex = new StringBuilder();
		for (String separator : separators)
			regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(separator));
		List<String> parts = new ArrayList<String>(Arrays.asList(value.split(regex.toString(), -1)));
		if (options == StringSplitOptions.RemoveEmptyEntries)
			parts.removeAll(Collections.singleton(""));
		return parts.toArray(new String[0]);
	}

	/**
	 * Up to length characters from start; a shorter value gives what there is.
	 */
	public static String SubString(String value, int start, int length) {
		int begin = Math.min(start, value.length());
		return value.substring(begin, Math.min(value.length(), begin + length));
	}

	public static String ToUpperInvariant(String value) {
		return value.toUpperCase(Locale.ROOT);
	}
}
