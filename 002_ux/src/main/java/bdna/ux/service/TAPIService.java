/*
 * Sends requests to the API service by appending the caller's relative path to the API base URL
 * from UXConfig and passing it, with any JSON body, to UXHttpRequestor. Each public method only
 * unpacks an HttpDataModel and returns UXHttpRequestor's string map unchanged.
 */
package bdna.ux.service;

import bdna.ux.config.UXConfig;
import bdna.ux.model.HttpDataModel;

import java.util.Map;

import org.apache.log4j.Logger;

public class TAPIService implements ITAPIService {

	protected static Logger logger = Logger.getLogger("UX");

	private String formatTAPIUrl(String url) {
		
		// The base URL is looked up through UXConfig on every call and no separator is added, so a
		// base ending in /api/ and the path items give .../api/items.
		return UXConfig.getInstance().getUxApp().getBdnaAPI().getUrl() + url;
	}

	@Override
	public Map<String, String> getDataFromTAPI(HttpDataModel httpDataModel) throws Exception {
		
		return getData(httpDataModel.getUrl());
		
	}

	@Override
	public Map<String, String> postDataToTAPI(HttpDataModel httpDataModel) throws Exception {
		
		return postData(httpDataModel.getUrl(), httpDataModel.getData());		
	}
	
	@Override
	public Map<String, String> putDataToTAPI(HttpDataModel httpDataModel) throws Exception {
		return putData(httpDataModel.getUrl(), httpDataModel.getData());
	}

	@Override
	public Map<String, String> deleteDataFromTAPI(HttpDataModel httpDataModel) throws Exception {
		return deleteData(httpDataModel.getUrl());
	}

	private Map<String, String> getData(String url) throws Exception {
		
		return UXHttpRequestor.doGet(formatTAPIUrl(url));
	}

	private Map<String, String> postData(String url, String json) throws Exception {
		return UXHttpRequestor.doPost(formatTAPIUrl(url), json);
	}

	private Map<String, String> deleteData(String url) throws Exception {
		return UXHttpRequestor.doDelete(formatTAPIUrl(url));
	}

	private Map<String, String> putData(String url, String json) throws Exception {
		return UXHttpRequestor.doPut(formatTAPIUrl(url), json);
	}

}
