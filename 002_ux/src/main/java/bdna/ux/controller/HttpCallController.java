/*
 * Relays JSON request bodies to backend services and copies each service's status code and body
 * back to the client. Each handler parses the body into an HttpDataModel with getHttpDataModel,
 * calls one service method, and writes the "code" and "body" entries of the returned map to the
 * response. Any exception is logged and passed to handlerError from BaseController. Most handlers
 * first call updateSessionTimeout, which re-issues the JSESSIONID cookie with a Max-Age and resets
 * the session's inactive interval. When a post, put or delete returns a code starting with "20",
 * the search index is updated and the analyze sync status is reset.
 */
package bdna.ux.controller;

import bdna.ux.common.JsonUtils;
import bdna.ux.model.HttpDataModel;
import bdna.ux.service.IAdminConsoleService;
import bdna.ux.service.IJobService;
import bdna.ux.service.ITAPIService;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class HttpCallController extends BaseController {

	private static Logger logger = Logger.getLogger("UX");
	/**
	 * Type values that processDeltaIndex compares case-insensitively against the model's type to
	 * choose which delta load to request, if any.
	 */
	private static String INDEX_REPORT = "REPORT";
	private static String INDEX_PRIVATE_MAPPING = "PRIVATE_MAPPING";
	private static String INDEX_CONTENT_PACK="CONTENT_PACK";
	/**
	 * Used as the header name when the caller is flagged with is_uc "1", and also passed to the
	 * service as its own argument.
	 */
	private static final String UC_KEY = "UC_JSON";
	/**
	 * Injected through the setters below and read through the getters. A missing injection shows
	 * up as an exception inside a handler's try block, which handlerError then reports.
	 */
	private ITAPIService tapiService;
	private IAdminConsoleService adminConsoleService;
	private IJobService jobService;

	public ITAPIService getTapiService() {
		return tapiService;
	}

	public void setTapiService(ITAPIService value) {
		this.tapiService = value;
	}

	public IAdminConsoleService getAdminConsoleService() {
		return adminConsoleService;
	}

	public void setAdminConsoleService(IAdminConsoleService value) {
		this.adminConsoleService = value;
	}

	public IJobService getJobService() {
		return jobService;
	}

	public void setJobService(IJobService value) {
		this.jobService = value;
	}

	/**
	 * Reads the whole body line by line and deserializes it as JSON. Line breaks are dropped while
	 * joining, and JSON allows them only between tokens, so parsing is unaffected. The reader is
	 * closed afterwards, so the body can be parsed only once per request.
	 */
	private HttpDataModel getHttpDataModel(HttpServletRequest req)
			throws Exception {

		BufferedReader reader = req.getReader();
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return JsonUtils.deserialize(sb.toString(),
				HttpDataModel.class);
	}

	@RequestMapping(value = "/getDataFromTAPI", method = RequestMethod.POST)
	public void getDataFromTAPI(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// Only this handler sets UTF-8 explicitly, and it does not refresh the session timeout.
		resp.setCharacterEncoding("UTF-8");

		try {

			HttpDataModel httpDataModel = getHttpDataModel(req);

			Map<String, String> map = getTapiService().getDataFromTAPI(
					httpDataModel);
			// "code" must be a decimal string. A missing or non-numeric code makes parseInt throw
			// NumberFormatException, which the catch block reports through handlerError.
			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Call TAPI Error", e, resp);
		}
	}

	@RequestMapping(value = "/postDataToTAPI", method = RequestMethod.POST)
	public void postDataToTAPI(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		
		try {

			updateSessionTimeout(req, resp, "postDataToTAPI");
			HttpDataModel httpDataModel = getHttpDataModel(req);

			Map<String, String> map = getTapiService().postDataToTAPI(
					httpDataModel);
			// Actions containing LOG_RECENT_REPORT skip index maintenance even on success. The
			// "20" prefix matches codes such as "200", "201" or "204", but not "226".
			if (httpDataModel.getAction().indexOf("LOG_RECENT_REPORT") < 0) {
				// A missing code becomes "", so no index work runs. The parseInt below then
				// throws, and the catch block handles the error.
				String code = map.get("code") != null ? map.get("code") : "";
				if (code.startsWith("20")) {
					processDeltaIndex(httpDataModel, map);
				}
			}

			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Call TAPI Error", e, resp);
		}

	}

	@RequestMapping(value = "/putDataToTAPI", method = RequestMethod.POST)
	public void putDataToTAPI(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		try {
			updateSessionTimeout(req, resp, "putDataToTAPI");
			HttpDataModel httpDataModel = getHttpDataModel(req);
			Map<String, String> map = getTapiService().putDataToTAPI(
					httpDataModel);
			String code = map.get("code") != null ? map.get("code") : "";
			if (code.startsWith("20")) {
				processDeltaIndex(httpDataModel, map);
			}
			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Call TAPI Error", e, resp);
		}
	}

	@RequestMapping(value = "/deleteDataFromTAPI", method = RequestMethod.POST)
	public void deleteDataFromTAPI(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		
		try {
			updateSessionTimeout(req, resp, "deleteDataFromTAPI");
			HttpDataModel httpDataModel = getHttpDataModel(req);

			Map<String, String> map = getTapiService().deleteDataFromTAPI(
					httpDataModel);	
			String code = map.get("code") != null ? map.get("code") : "";
			if (code.startsWith("20")) {
				// A successful delete removes the data from the index instead of loading a delta.
				processDeleteIndexData(httpDataModel, map);
			}
			

			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Call TAPI Error", e, resp);
		}
	}

	@RequestMapping(value = "/getDataFromDataPlatform", method = RequestMethod.POST)
	public void getDataFromDataPlatform(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		
		try {
			updateSessionTimeout(req, resp, "getDataFromDataPlatform");
			HttpDataModel httpDataModel = getHttpDataModel(req);

			Map<String, String> map = getAdminConsoleService()
					.getDataFromConsole(httpDataModel);
			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Call Data Platform Error", e, resp);
		}
	}

	@RequestMapping("/getGroupFromConsole")
	public void getGroupFromConsole(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		try {
			updateSessionTimeout(req, resp, "getGroupFromConsole");
			// The query parameters are defaults. If the body's data matches
			// "username:<name>,is_uc:<c>", the values from the body replace them. For example,
			// "username:u1,is_uc:1" gives username "u1" and isUC "1". The greedy group runs up to
			// the last ",is_uc:" followed by one character.
			String username = req.getParameter("username");
			String isUC = req.getParameter("is_uc");

			HttpDataModel httpDataModel = getHttpDataModel(req);
			String data = httpDataModel.getData();
			Pattern pattern = Pattern
					.compile("username:(.+),is_uc:(.)");
			Matcher matcher = pattern.matcher(data);
			if (matcher.find()) {
				username = matcher.group(1);
				isUC = matcher.group(2);
			}
			
			Map<String, String> headers = new HashMap<String, String>();
			// The header map stays empty unless isUC is exactly "1".
			if ("1".equals(isUC)) {
				headers.put(UC_KEY, isUC);
			}
			Map<String, String> map = getAdminConsoleService()
					.getGroupFromConsole(username, headers,
							UC_KEY);

			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Get group error", e, resp);
		}
	}

	/**
	 * Builds the same UC header map from the query parameter alone. The is_uc parameter must be
	 * present, because a null value makes equals throw NullPointerException.
	 */
	private Map<String, String> getUCHeaderVerify(HttpServletRequest req) {
		String isUC = req.getParameter("is_uc");
		Map<String, String> headers = new HashMap<String, String>();
		if (isUC.equals("1")) {
			headers.put(UC_KEY, isUC);
		}
		return headers;
	}

	

	@RequestMapping(value = "/getUsersForTechadmin", method = RequestMethod.GET)
	public void getUsersForTechadmin(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		try {
			updateSessionTimeout(req, resp, "getUsersForTechadmin");
			Map<String, String> map = getAdminConsoleService()
					.getUsersForTechadmin();
			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Get users error", e, resp);
		}
	}

	@RequestMapping(value = "/getRoles", method = RequestMethod.GET)
	public void getRoles(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {

		try {

			updateSessionTimeout(req, resp, "getRoles");
			String username = req.getParameter("username");
			Map<String, String> map = getAdminConsoleService().getRoles(
					username);
			resp.setStatus(Integer.parseInt(map.get("code")));
			resp.getWriter().print(map.get("body"));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Get user role error", e, resp);
		}
	}

	/**
	 * A REPORT type requests a REPORT delta load. PRIVATE_MAPPING and CONTENT_PACK request
	 * nothing. Any other type, including null, requests a TPC delta load. Each load is followed by
	 * resetAnalyzeSyncStatus. Failures are only logged, so the client still receives the backend's
	 * response.
	 */
	private void processDeltaIndex(HttpDataModel httpDataModel,
			Map<String, String> resMap) throws Exception {

		try {

			if (httpDataModel.getType() != null
					&& httpDataModel.getType().equalsIgnoreCase(INDEX_REPORT)) {

				getJobService().updateSearchIndex(
						"{\"OPT\":\"LOAD.GLOBAL.DELTA\",\"TYPE\":\"REPORT\"}");

				getAdminConsoleService().resetAnalyzeSyncStatus();

			} else if (!INDEX_PRIVATE_MAPPING.equalsIgnoreCase(
					httpDataModel.getType()) && !INDEX_CONTENT_PACK.equalsIgnoreCase(httpDataModel.getType())) {
				
				getJobService().updateSearchIndex(
						"{\"OPT\":\"LOAD.GLOBAL.DELTA\",\"TYPE\":\"TPC\"}");

				getAdminConsoleService().resetAnalyzeSyncStatus();

			} 

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Sends the request's data field to the index as a "delete" update, then resets the sync
	 * status. Errors are logged and not rethrown.
	 */
	private void processDeleteIndexData(HttpDataModel httpDataModel,
			Map<String, String> resMap) throws Exception {

		try {

			getJobService().UpdateIndex4TPCData("delete",
					httpDataModel.getData());
			getAdminConsoleService().resetAnalyzeSyncStatus();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	


	/**
	 * TimeoutSetting is read as minutes. For example, 30 gives Max-Age=1800 and an 1800-second
	 * inactive interval. If the value is zero or less, Max-Age is left out and the session never
	 * times out. A missing or non-numeric parameter throws inside the try, is only logged, and
	 * leaves the cookie and session unchanged.
	 */
	public void updateSessionTimeout(HttpServletRequest req,HttpServletResponse resp, String callingMethod) {

		try {

			logger.debug("Refresh cookie. Triggered by method: [" + callingMethod + "]");
			String timeoutSettingStr = req.getServletContext().getInitParameter("TimeoutSetting");			
			int timeoutSetting = Integer.parseInt(timeoutSettingStr);

			Cookie[] cookies = req.getCookies();

			if (cookies != null && cookies.length > 0) { 
				for (int i = 0; i < cookies.length; i++) {
					// Works on a clone, so the request's own Cookie object keeps its value.
					Cookie cookie = (Cookie) cookies[i].clone();

					if (cookie.getName().equals("JSESSIONID")) {
						logger.debug("Refresh MaxAge for session cookie by method: [" + callingMethod + "]");

						// Re-issue the session cookie by hand so SameSite and Max-Age can be set
						String cookieStr = cookie.getName() + "="+ cookie.getValue() + "; Path=/bdna; HttpOnly; SameSite=Strict";
						if (timeoutSetting > 0) {
							cookieStr += "; Max-Age=" + String.valueOf(timeoutSetting * 60);
						}

						// Masks the cookie value and logs only the attributes after the first ';'.
						// Secure is appended after this line, so it never appears in the log.
						logger.debug("Updated cookie string by [" + callingMethod + "]: " + cookie.getName() + "=***" + cookieStr.substring(cookieStr.indexOf(';')));
						if (req.getScheme().toLowerCase().equals("https")) {
							cookieStr = cookieStr + "; Secure";
						}

						// setHeader replaces any Set-Cookie header already added, including the
						// expiring copy from addCookie. It must therefore come last for the
						// hand-built string to be the one sent.
						cookie.setValue(null);
						cookie.setMaxAge(0);
						resp.addCookie(cookie);
						resp.setHeader("Set-Cookie", cookieStr);

						// getSession creates a session if none exists, so the interval is always
						// applied to a live session.
						req.getSession().setMaxInactiveInterval(timeoutSetting * 60);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
