/*
 * Declares the search and catalog operations: paged search and category counts taking a
 * SearchPara, toolbar settings read and written as JSON text, list and count lookups for each
 * catalog kind keyed by a search string, index updates, and status and version queries.
 */
package bdna.ux.service;

import bdna.ux.model.SearchPara;

public abstract interface IJobService
{
  /**
   * In JobService, the result is a JSON object holding the page index, the total and the records.
   */
  public abstract String search (SearchPara model)
    throws Exception;
  
  public abstract String countCategory(SearchPara model)
    throws Exception;
  
  public abstract String countOverview()
    throws Exception;
  
  public abstract String readToolbarSettings()
    throws Exception;
  
  public abstract void updateToolbarSettings(String json)
    throws Exception;
  
  public abstract String GetManuList(String searchStr) throws Exception;
  
  public abstract String GetTaxoList(String searchStr) throws Exception;
  
  public abstract String GetProdList(String searchStr) throws Exception;
  
  public abstract String GetEditionList(String searchStr) throws Exception;
  
  public abstract String GetVersionList(String searchStr) throws Exception;
  
  public abstract String GetReleaseList(String searchStr) throws Exception;
  
  public abstract String GetHwModelList(String searchStr) throws Exception;
  
  public abstract String GetCPUModelList(String searchStr) throws Exception;

  /**
   * Counts come back as a boxed Long, whereas UpdateIndex4TPCData below returns a primitive long.
   */
  public abstract Long GetManuCount(String searchStr) throws Exception;
  
  public abstract Long GetTaxoCount(String searchStr) throws Exception;
  
  public abstract Long GetProdCount(String searchStr) throws Exception;
  
  public abstract Long GetEditionCount(String searchStr) throws Exception;
  
  public abstract Long GetVersionCount(String searchStr) throws Exception;
  
  public abstract Long GetReleaseCount(String searchStr) throws Exception;
  
  public abstract Long GetHwModelCount(String searchStr) throws Exception;
  
  public abstract Long GetCPUModelCount(String searchStr) throws Exception;

  public abstract String UpdateIndex4TPC(String searchStr) throws Exception;
  
  public abstract long UpdateIndex4TPCData(String actionType, String searchStr) throws Exception;

  public abstract String GetNormInfo(String searchStr) throws Exception;
  
  /**
   * The last three declare no checked exception. JobService handles failure in them by returning
   * [] for status, logging index failures and returning an empty version.
   */
  public abstract String getSearchEngineStatus();
  
  public abstract void updateSearchIndex(String searchString);
  
  public abstract String getUserConsoleVersion();
}
