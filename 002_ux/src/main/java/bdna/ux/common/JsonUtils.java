/*
 * Serializes and deserializes JSON through one shared Jackson ObjectMapper. It reads into a plain
 * class, or into a TypeReference for generic targets such as a list of maps.
 */
package bdna.ux.common;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JsonUtils
{
	/**
	 * Nothing here configures the mapper, so every call uses Jackson's default settings.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	public static String serialize(Object value) throws Exception
	{
		return mapper.writeValueAsString(value);
	}

	public static <T> T deserialize(String json, Class<T> type) throws Exception
	{
		return mapper.readValue(json, type);
	}

	public static <T> T deserialize(String json, TypeReference<T> type) throws Exception
	{
		return mapper.readValue(json, type);
	}
}
