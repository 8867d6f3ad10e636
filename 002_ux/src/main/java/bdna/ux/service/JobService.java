/*
 * Answers search, catalog and index requests by delegating to the Reduce singleton, and toolbar
 * requests to the ToolbarSettings singleton, fetching the instance afresh in each method. The
 * list, count and index methods pass their string straight to a Reduce method. search and
 * countCategory serialize the SearchPara to JSON first, and search also checks that Reduce
 * returned exactly two values and wraps them in a paging object. The last three methods catch
 * every exception instead of throwing, each in its own way.
 */
package bdna.ux.service;

import bdna.ux.common.FileUtils;
import bdna.ux.common.JsonUtils;
import bdna.ux.config.Resource;
import bdna.ux.config.ToolbarSettings;
import bdna.ux.model.SearchPara;

import com.belravan.UX.inter.iso.Reduce;

import org.apache.log4j.Logger;

public class JobService implements IJobService {
	protected static Logger logger = Logger.getLogger("UX");

	@Override
	public String search(SearchPara para) throws Exception {
		
		Reduce reduce = Reduce.getInstance();
		
		// Reduce takes the SearchPara as JSON and answers with an array holding the total at index
		// 0 and the records at index 1.
		Object[] result = reduce.jsonAPIRequest(JsonUtils.serialize(para));
		
		// Any other length fails with the localized SearchEnginNotExpect message.
		if(result.length != 2)
			throw new Exception(Resource.getString("SearchEnginNotExpect"));

		// The JSON is built by concatenation, so result[1] must already be JSON array text, and no
		// value is quoted. For example, page 2, total 40 and records "[]" give {"currentPage": 2,
		// "totalItems":40, "records": []}.
		return "{\"currentPage\": "+ para.getPageIndex() + ", \"totalItems\":" + result[0].toString() + ", \"records\": " + result[1].toString() + "}"; 
	}
	
	@Override
	public String countCategory(SearchPara para) throws Exception {
		
		Reduce reduce = Reduce.getInstance();
		
		// This sends the same serialized SearchPara as search, but Reduce's counts come back as
		// its own string, unwrapped.
		return reduce.jsonAPICounts(JsonUtils.serialize(para));
	}
	
	@Override
	public String countOverview() throws Exception {
		
	 	Reduce reduce = Reduce.getInstance();	 		
	 	// Takes no filter; the overview counts come straight from Reduce.
	 	return reduce.jsonCountsView01();
	}
	
	@Override
	public String readToolbarSettings() throws Exception {
		
		// Both toolbar methods delegate to the ToolbarSettings singleton and pass the JSON text
		// through unchanged.
		return ToolbarSettings.getInstance().readToolbarSettings();
	}
	
	@Override
	public void updateToolbarSettings(String json) throws Exception{
		ToolbarSettings.getInstance().updateToolbarSettings(json);
	}
	
	@Override
	public String GetManuList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		
		// This and the list and count methods below pass searchStr unchanged to the Reduce method
		// of the same name.
		return reduce.GetManuList(searchStr); 
	}
	
	@Override
	public String GetTaxoList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetTaxoList(searchStr); 
	}
	
	@Override
	public String GetProdList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetProdList(searchStr); 
	}
	
	@Override
	public String GetEditionList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetEditionList(searchStr); 
	}
	
	@Override
	public String GetVersionList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetVersionList(searchStr); 
	}
	
	@Override
	public String GetReleaseList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetReleaseList(searchStr); 
	}
	
	@Override
	public String GetHwModelList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetHwModelList(searchStr); 
	}
	
	@Override
	public String GetCPUModelList(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetCPUModelList(searchStr); 
	}
	
	@Override
	public Long GetManuCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetManuCount(searchStr); 
	}
	
	@Override
	public Long GetTaxoCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetTaxoCount(searchStr); 
	}
	
	@Override
	public Long GetProdCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetProdCount(searchStr); 
	}
	
	@Override
	public Long GetEditionCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetEditionCount(searchStr); 
	}
	
	@Override
	public Long GetVersionCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetVersionCount(searchStr); 
	}
	
	@Override
	public Long GetReleaseCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetReleaseCount(searchStr); 
	}
	
	@Override
	public Long GetHwModelCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetHwModelCount(searchStr); 
	}
	
	@Override
	public Long GetCPUModelCount(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetCPUModelCount(searchStr); 
	}

	@Override
	public String UpdateIndex4TPC(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		// Calls the same jsonStorageOperate as updateSearchIndex, but returns its result and lets
		// exceptions through.
		return reduce.jsonStorageOperate(searchStr); 
	}
	
	@Override
	public long UpdateIndex4TPCData(String actionType, String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		// The returned number goes through intValue, so only its int value reaches the caller,
		// widened to long, and a null result throws NullPointerException.
		return reduce.UpdateIndex4TPCData(actionType, searchStr).intValue();
	}

	@Override
	public String GetNormInfo(String searchStr) throws Exception {
		Reduce reduce = Reduce.getInstance();
		return reduce.GetNormInfo(searchStr); 
	}
	
	@Override
	public String getSearchEngineStatus() {
		try {
			Reduce reduce = Reduce.getInstance();
			// Any failure, including one from getInstance, is swallowed and reported as an empty
			// JSON array, with nothing logged.
			return reduce.jsonStorageOperateMonitor();
		}
		catch(Exception e) {
			return "[]";
		}
		
	}
	
	@Override
	public void updateSearchIndex(String searchString) {
		try {
			Reduce reduce = Reduce.getInstance();
			// The result is discarded and failures are only logged, so callers never learn whether
			// the index changed.
			reduce.jsonStorageOperate(searchString);
		}
		catch(Exception e) {
			logger.error(e);
		}
		
	}
	
	@Override
	public String getUserConsoleVersion()
	{
		try
		{
			return FileUtils.readFile("/WEB-INF/conf/UXVersion.txt");
		}
		catch(Exception e)
		{
			// missing or unreadable version file yields an empty version
		}
		
		return "";
	}
}
