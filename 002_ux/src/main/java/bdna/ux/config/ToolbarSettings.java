/*
 * Singleton that keeps toolbar settings as a JSON list in a file. An update parses the incoming
 * JSON, stores the list and writes it back out re-serialized. A read reloads the file on every
 * call and returns the list serialized again. Both methods lock on the class.
 */
package bdna.ux.config;

import bdna.ux.common.FileUtils;
import bdna.ux.common.JsonUtils;
import bdna.ux.model.ToolBarSetting;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class ToolbarSettings
{
	private static volatile ToolbarSettings instance = null; 

	private static String filePath = "/WEB-INF/conf/ToolbarSettings.json";
	
	/**
	 * The list is static, so it is shared no matter which instance is used.
	 */
	private static List<ToolBarSetting> toolbarSettingList = new ArrayList<ToolBarSetting>();
	
	private ToolbarSettings()
	{
		
	}
	
	public static ToolbarSettings getInstance()
	{
		if (instance == null)
		{
			synchronized (ToolbarSettings.class)
			{
				if (instance == null)
				{
					instance = new ToolbarSettings();
				}
			}
		}
		return instance;
	}
	
	public void updateToolbarSettings(String jsonToolbarSettings) throws Exception
	{
		synchronized (ToolbarSettings.class)
		{
			try
			{
				// If parsing throws, the list and the file stay unchanged. If the write fails, the
				// new list is already in memory.
				toolbarSettingList = JsonUtils.deserialize(jsonToolbarSettings,
						new TypeReference<List<ToolBarSetting>>(){});
				
				FileUtils.writeFile(filePath, JsonUtils.serialize(toolbarSettingList));
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}
	
	
	
	public String readToolbarSettings() throws Exception
	{
		synchronized (ToolbarSettings.class)
		{
			try
			{
				String json = FileUtils.readFile(filePath);
				toolbarSettingList = JsonUtils.deserialize(json, 
						new TypeReference<List<ToolBarSetting>>(){});
			}
			catch (Exception e)
			{
				throw e;
			}
		}

		// Re-serializing normalizes the file's formatting, for example by removing extra
		// whitespace.
		return JsonUtils.serialize(toolbarSettingList);
	}
}
