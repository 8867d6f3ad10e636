package bdna.ux.common;

import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils
{
	/**
	 * Paths are relative to the web root held in system property "web.dir"; text is UTF-8.
	 */
	public static String readFile(String path) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(System.getProperty("web.dir") + path)), "UTF-8");
	}

	public static void writeFile(String path, String content) throws Exception
	{
		Files.write(Paths.get(System.getProperty("web.dir") + path), content.getBytes("UTF-8"));
	}
}
