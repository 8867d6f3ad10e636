/*
 * Sends requests to the admin console by appending a relative path to the admin base URL from
 * UXConfig and handing it to UXHttpRequestor, returning that call's string map unchanged. The four
 * HttpDataModel methods pass the model's path and data straight through, while the named lookups
 * build fixed service paths with a URL-encoded username. getAnalyzeLicenseInfo alone reads the
 * response: it parses the body as XML and answers with the root element's text.
 */
package bdna.ux.service;

import bdna.ux.config.UXConfig;
import bdna.ux.model.HttpDataModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AdminConsoleService implements IAdminConsoleService {

	protected static Logger logger = Logger.getLogger("UX");

	@Override
	public Map<String, String> getDataFromConsole(HttpDataModel httpDataModel) throws Exception {
		return getData(httpDataModel.getUrl());
	}

	@Override
	public Map<String, String> postDataToConsole(HttpDataModel httpDataModel) throws Exception {
		return postData(httpDataModel.getUrl(), httpDataModel.getData());
	}

	@Override
	public Map<String, String> putDataToConsole(HttpDataModel httpDataModel) throws Exception {
		return putData(httpDataModel.getUrl(), httpDataModel.getData());
	}

	@Override
	public Map<String, String> deleteDataFromConsole(HttpDataModel httpDataModel) throws Exception {
		return deleteData(httpDataModel.getUrl());
	}

	@Override
	public Map<String, String> getGroupFromConsole(String username) throws Exception {
		// The one-argument URLEncoder.encode uses the platform default charset, so a username such
		// as a b&c is sent as a+b%26c.
		String url = "Services/AdminConsoleService.asmx/GetGroupsForUser?username=" + URLEncoder.encode(username);
		return getData(url);
	}

	@Override
	public Map<String, String> getGroupFromConsole(String username, Map<String,String> headers,String ucKey)
			throws Exception {
		String url = "Services/AdminConsoleService.asmx/GetGroupsForUser?username=" + URLEncoder.encode(username);
		// Same path as the overload above, but the caller's headers and ucKey go to
		// UXHttpRequestor.doGet unchanged.
		return getData(url,headers,ucKey);
	}

	@Override
	public Map<String, String> getUsersForTechadmin() throws Exception {
		String url = "Services/AdminConsoleService.asmx/GetUsersForTechadmin";
		return getData(url);
	}

	@Override
	public Map<String, String> getRoles(String username) throws Exception {
		String url = "Services/AdminConsoleService.asmx/GetRoles?username=" + URLEncoder.encode(username);
		return getData(url);
	}

	@Override
	public void resetAnalyzeSyncStatus() throws Exception {
		String url = "Services/AdminConsoleService.asmx/ResetAnalyzeSync";
		// The response map is dropped, so only a thrown exception tells the caller the reset
		// failed.
		getData(url);
	}

	@Override
	public String getAnalyzeLicenseInfo() throws Exception
	{
		String url = "Services/AdminConsoleService.asmx/HasBDNAAnalyze";
		try
		{
			Map<String, String> map = getData(url);
			String body = (String) map.get("body");
			
			SAXReader saxReader = new SAXReader();
			// With this feature set, a body carrying a DOCTYPE declaration makes read throw, and
			// the catch below turns that into false.
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			
			InputStream in = new ByteArrayInputStream(body.getBytes());
			Document document = saxReader.read(in);
			Element root = document.getRootElement();
			// getText gives the root's own text, so a body of <boolean>true</boolean> yields true.
			String result = root.getText();

			return result;
		}
		catch (Exception e)
		{
			// any failure is treated as "no license"
		}

		return "false";
	}

	private String formatConsoleUrl(String url) {
		// No separator is added, so a base ending in /admin/ and the path Services/X give
		// .../admin/Services/X.
		return UXConfig.getInstance().getUxApp().getBdnaAdmin().getUrl() + url;
	}

	private Map<String, String> getData(String url) throws Exception {
		return UXHttpRequestor.doGet(formatConsoleUrl(url));
	}

	private Map<String, String> getData(String url, Map<String,String> headers, String ucKey) throws Exception {
		return UXHttpRequestor.doGet(formatConsoleUrl(url),headers,ucKey);
	}
	

	private Map<String, String> postData(String url, String json) throws Exception {
		return UXHttpRequestor.doPost(formatConsoleUrl(url), json);
	}

	private Map<String, String> deleteData(String url) throws Exception {
		return UXHttpRequestor.doDelete(formatConsoleUrl(url));
	}

	private Map<String, String> putData(String url, String json) throws Exception {
		return UXHttpRequestor.doPut(formatConsoleUrl(url), json);
	}

}
