/*
 * Loads the "ux" resource bundle once, for the default locale, and looks up strings in it.
 */
package bdna.ux.config;

import java.util.Locale;
import java.util.ResourceBundle;

public class Resource
{
	private static ResourceBundle resb = ResourceBundle.getBundle("ux", Locale.getDefault());  
	
	public static String getString(String key)
	{
		// An unknown key throws MissingResourceException.
		return resb.getString(key);
	}
}
