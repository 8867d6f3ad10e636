/*
 * Declares the four HTTP-method calls to the API service, each taking a path and an optional body
 * in an HttpDataModel and returning the response as a string map.
 */
package bdna.ux.service;

import bdna.ux.model.HttpDataModel;

import java.util.Map;

public abstract interface ITAPIService
{
  public abstract Map<String, String> getDataFromTAPI(HttpDataModel httpDataModel)
    throws Exception;
  
  public abstract Map<String, String> postDataToTAPI(HttpDataModel httpDataModel)
    throws Exception;
  
  public abstract Map<String, String> putDataToTAPI(HttpDataModel httpDataModel)
    throws Exception;
  
  public abstract Map<String, String> deleteDataFromTAPI(HttpDataModel httpDataModel)
    throws Exception;
}
