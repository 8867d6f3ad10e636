/*
 * Declares the admin console calls. Four of them forward a caller-built HttpDataModel by HTTP
 * method, and the named lookups return the raw response map; there is also a status reset and a
 * license check that returns text.
 */
package bdna.ux.service;

import bdna.ux.model.HttpDataModel;

import java.util.Map;

public abstract interface IAdminConsoleService
{
  public abstract Map<String, String> getDataFromConsole(HttpDataModel httpDataModel)
    throws Exception;
  
  public abstract Map<String, String> postDataToConsole(HttpDataModel httpDataModel)
    throws Exception;
  
  public abstract Map<String, String> putDataToConsole(HttpDataModel httpDataModel)
    throws Exception;
  
  public abstract Map<String, String> deleteDataFromConsole(HttpDataModel httpDataModel)
    throws Exception;
  
  public abstract Map<String, String> getGroupFromConsole(String username)
    throws Exception;
  
  /**
   * In AdminConsoleService, this overload sends the same lookup, with the extra headers and ucKey
   * passed to the HTTP layer.
   */
  public abstract Map<String, String> getGroupFromConsole(String username, Map<String, String> headers, String ucKey)
	  throws Exception;
  
  public abstract Map<String, String> getUsersForTechadmin()
    throws Exception;
  
  public abstract Map<String, String> getRoles(String username)
    throws Exception;
  
  public abstract void resetAnalyzeSyncStatus()
    throws Exception;
  
  public abstract String getAnalyzeLicenseInfo()
    throws Exception;
}
