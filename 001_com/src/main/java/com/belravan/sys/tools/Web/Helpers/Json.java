package com.belravan.sys.tools.Web.Helpers;

import com.belravan.sys.tools.Delegate;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class Json {

	/**
	 * A JSON object as a map: numbers become Integer, Long or Double, arrays ArrayList.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> Decode(String value) throws Exception {
		return new ObjectMapper().readValue(value, Map.class);
	}

	/**
	 * A Delegate.Func gives the JSON text it returns; anything else is serialized.
	 */
	public static String Encode(Object value) throws Exception {
		if (value instanceof Delegate.Func)
			return (String) ((Delegate.Func<?>) value).apply();
		return new ObjectMapper().writeValueAsString(value);
	}
}
