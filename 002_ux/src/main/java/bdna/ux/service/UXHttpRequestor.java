/*
 * Sends requests to the API endpoint configured in UXConfig. Each response comes back as a map
 * with two entries: "code" holds the numeric status as text and "body" holds the response text.
 * Every public request method goes through openConnection. It adds the Accept, Accept-Charset and
 * Authorization-Token headers, switches to an HTTPS connection when the configured protocol is
 * https, and installs a JVM-wide Authenticator when the admin WA flag is set. Responses with
 * status 400 or above are read from the error stream, the rest from the input stream. Connection
 * settings and credentials are static fields read once when the class is initialized.
 */
package bdna.ux.service;

import com.belravan.nbi.util.Cryptography;
import bdna.ux.config.UXConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Sends HTTP requests to the TAPI server with java.net.HttpURLConnection.
 */
public class UXHttpRequestor {
	protected static Logger logger = Logger.getLogger("UX");

	/**
	 * These values are captured once at class initialization, so later changes to what UXConfig
	 * returns are not seen here. TAPI_TOKEN goes out as the Authorization-Token header on every
	 * request, and TAPI_PROTOCOL alone decides the HTTPS branch.
	 */
	private static String TAPI_TOKEN = UXConfig.getInstance().getUxApp().getBdnaAPI().getToken();
	private static String TAPI_PROTOCOL = UXConfig.getInstance().getUxApp().getBdnaAPI().getProtocol();
	private static int TAPI_PORT = UXConfig.getInstance().getUxApp().getBdnaAPI().getPort();
	private static String HOST = UXConfig.getInstance().getUxApp().getBdnaAPI().getHost();

	/**
	 * Admin credentials used only by WAAuthenticator. The password is stored after passing through
	 * Cryptography.decrypt, so any exception thrown there fails initialization of this class.
	 */
	private static String DOMAIN = UXConfig.getInstance().getUxApp().getBdnaAdmin().getDomain();
	private static String USER_NAME = UXConfig.getInstance().getUxApp().getBdnaAdmin().getUsername();
	private static String PASSWORD = Cryptography.decrypt(UXConfig.getInstance().getUxApp().getBdnaAdmin().getPassword());

	/**
	 * Encoding used for request bodies and the Accept-Charset header. Responses are read with the
	 * platform default charset, because the readers are created without one.
	 */
	private static String charset = "utf-8";

	public static Map<String, String> doGet(String url) throws Exception {
		HttpURLConnection httpURLConnection = openConnection(url);

		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		StringBuffer resultBuffer = new StringBuffer();
		String tempLine = null;

		Map<String, String> map = new HashMap<String, String>();

		try {
			// getResponseCode sends the request and blocks until the status arrives. A status of
			// 404, for example, makes isError true, so the body is taken from the error stream and
			// logged.
			int code = httpURLConnection.getResponseCode();
			boolean isError = (code >= 400);

			inputStream = ((isError) ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
			// getErrorStream can return null when the server sent no body. An empty stream stands
			// in so the loop below still runs, and the body becomes "".
			inputStream = (inputStream == null) ? new ByteArrayInputStream(new byte[0]) : inputStream;
			inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader);

			// readLine strips line terminators, so lines are joined with no separator: a body of
			// "a\nb" is stored as "ab".
			while ((tempLine = reader.readLine()) != null) {
				resultBuffer.append(tempLine);
			}

			String body = resultBuffer.toString();

			map.put("code", String.valueOf(code));
			map.put("body", body);

			if (isError) {
				logger.error(String.format(
						"Error occurred in GET method: [URL: %s] [Code: %s] [Body: %s]", url, code, body));
			}
		} finally {
			// This also runs when getResponseCode or reading throws. In that case the exception
			// propagates and no map is returned.
			if (reader != null) {
				reader.close();
			}

			if (inputStreamReader != null) {
				inputStreamReader.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

		return map;
	}

	/**
	 * A null headers map falls back to doGet(url) and ignores ucKey. The body is parsed as XML
	 * instead of read as text only when ucKey is one of the header keys and the status is 200.
	 * Unlike doGet(url), this variant does not log error responses.
	 */
	public static Map<String, String> doGet(String url, Map<String, String> headers, String ucKey)
			throws Exception {
		if (headers == null) {
			return doGet(url);
		} else {
			HttpURLConnection httpURLConnection = openConnection(url);
			boolean isHasUCSign = false;
			// All headers must be set before getResponseCode, because request properties can no
			// longer be changed once the request has been sent.
			for (String key : headers.keySet()) {
				httpURLConnection.setRequestProperty(key, headers.get(key));
				if (ucKey != null && key.equals(ucKey)) {
					isHasUCSign = true;
				}
			}

			InputStream inputStream = null;
			InputStreamReader inputStreamReader = null;
			BufferedReader reader = null;
			StringBuffer resultBuffer = new StringBuffer();
			String tempLine = null;

			Map<String, String> map = new HashMap<String, String>();

			try {
				int code = httpURLConnection.getResponseCode();
				inputStream = ((code >= 400) ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
				inputStream = (inputStream == null) ? new ByteArrayInputStream(new byte[0]) : inputStream;
				inputStreamReader = new InputStreamReader(inputStream);
				reader = new BufferedReader(inputStreamReader);

				// a 200 response to a request carrying the UC sign header is an XML document
				if (code == HttpURLConnection.HTTP_OK && isHasUCSign) {
					// The finally block still runs after this return, so the streams are closed
					// once parsing ends.
					return getHandle200ErrorMap(reader);
				} else {
					while ((tempLine = reader.readLine()) != null) {
						resultBuffer.append(tempLine);
					}

					map.put("code", String.valueOf(code));
					map.put("body", resultBuffer.toString());
				}
			} finally {
				if (reader != null) {
					reader.close();
				}

				if (inputStreamReader != null) {
					inputStreamReader.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			}

			return map;
		}
	}

	/**
	 * Parses the XML response and returns the text of its root element as the body, with code 200.
	 */
	private static Map<String, String> getHandle200ErrorMap(BufferedReader reader) throws Exception {
		// External general and parameter entities and external DTD loading are turned off, so the
		// parser fetches nothing beyond the response itself.
		SAXReader saxReader = new SAXReader();
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = saxReader.read(reader);
		Element rootElem = document.getRootElement();
		// Only the root element's text becomes the body and the rest of the document is dropped.
		// The code is fixed at "200", which matches the only path that calls this method.
		String xmlVal = rootElem.getText();
		logger.info(xmlVal);
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", "200");
		map.put("body", xmlVal);

		return map;
	}

	public static Map<String, String> doDelete(String url) throws Exception {
		HttpURLConnection httpURLConnection = openConnection(url);
		// The method has to be set before getResponseCode connects; otherwise the request goes out
		// as a GET.
		httpURLConnection.setRequestMethod("DELETE");

		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		StringBuffer resultBuffer = new StringBuffer();
		String tempLine = null;

		Map<String, String> map = new HashMap<String, String>();

		try {
			int code = httpURLConnection.getResponseCode();
			boolean isError = (code >= 400);

			inputStream = ((isError) ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
			inputStream = (inputStream == null) ? new ByteArrayInputStream(new byte[0]) : inputStream;
			inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader);

			while ((tempLine = reader.readLine()) != null) {
				resultBuffer.append(tempLine);
			}

			String body = resultBuffer.toString();

			map.put("code", String.valueOf(code));
			map.put("body", body);

			if (isError) {
				logger.error(String.format(
						"Error occurred in DELETE method: [URL: %s] [Code: %s] [Body: %s]", url,
						code, body));
			}
		} finally {
			if (reader != null) {
				reader.close();
			}

			if (inputStreamReader != null) {
				inputStreamReader.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

		return map;
	}

	/**
	 * json must not be null, because its length is read while setting headers, before any I/O
	 * starts.
	 */
	public static Map<String, String> doPost(String url, String json) throws Exception {
		HttpURLConnection httpURLConnection = openConnection(url);

		// set the connection property.
		httpURLConnection.setDoInput(true);
		httpURLConnection.setDoOutput(true);
		httpURLConnection.setInstanceFollowRedirects(true);
		httpURLConnection.setRequestMethod("POST");
		httpURLConnection.setRequestProperty("Content-Length", String.valueOf(json.length()));
		httpURLConnection.setRequestProperty("Content-Type", "application/json");

		OutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		StringBuffer resultBuffer = new StringBuffer();
		String tempLine = null;

		Map<String, String> map = new HashMap<String, String>();

		try {
			// write parameter to the connection.
			outputStream = httpURLConnection.getOutputStream();
			outputStreamWriter = new OutputStreamWriter(outputStream, charset);
			outputStreamWriter.write(json);
			outputStreamWriter.flush();

			int code = httpURLConnection.getResponseCode();
			boolean isError = (code >= 400);

			inputStream = ((isError) ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
			inputStream = (inputStream == null) ? new ByteArrayInputStream(new byte[0]) : inputStream;
			inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader);

			while ((tempLine = reader.readLine()) != null) {
				resultBuffer.append(tempLine);
			}

			String body = resultBuffer.toString();

			map.put("code", String.valueOf(code));
			map.put("body", body);

			if (isError) {
				logger.error(String.format(
						"Error occurred in POST method: [URL: %s] [Code: %s] [Body: %s]", url, code,
						body));
			}
		} finally {
			// The output side is closed first, followed by the input side. Each close is guarded
			// because a failure can leave any of these still null.
			if (outputStreamWriter != null) {
				outputStreamWriter.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}

			if (reader != null) {
				reader.close();
			}

			if (inputStreamReader != null) {
				inputStreamReader.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}
		return map;
	}

	/**
	 * Same as doPost but with the PUT method; it follows the same order of writing the body before
	 * reading the status.
	 */
	public static Map<String, String> doPut(String url, String json) throws Exception {
		HttpURLConnection httpURLConnection = openConnection(url);

		// set the connection property.
		httpURLConnection.setDoInput(true);
		httpURLConnection.setDoOutput(true);
		httpURLConnection.setInstanceFollowRedirects(true);
		httpURLConnection.setRequestMethod("PUT");
		httpURLConnection.setRequestProperty("Content-Length", String.valueOf(json.length()));
		httpURLConnection.setRequestProperty("Content-Type", "application/json");

		OutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		StringBuffer resultBuffer = new StringBuffer();
		String tempLine = null;

		Map<String, String> map = new HashMap<String, String>();

		try {
			// write parameter to the connection.
			outputStream = httpURLConnection.getOutputStream();
			outputStreamWriter = new OutputStreamWriter(outputStream, charset);
			outputStreamWriter.write(json);
			outputStreamWriter.flush();

			int code = httpURLConnection.getResponseCode();
			boolean isError = (code >= 400);

			inputStream = ((isError) ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream());
			inputStream = (inputStream == null) ? new ByteArrayInputStream(new byte[0]) : inputStream;
			inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader);

			while ((tempLine = reader.readLine()) != null) {
				resultBuffer.append(tempLine);
			}

			String body = resultBuffer.toString();

			map.put("code", String.valueOf(code));
			map.put("body", body);

			if (isError) {
				logger.error(String.format(
						"Error occurred in PUT method: [URL: %s] [Code: %s] [Body: %s]", url, code,
						body));
			}
		} finally {
			if (outputStreamWriter != null) {
				outputStreamWriter.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}

			if (reader != null) {
				reader.close();
			}

			if (inputStreamReader != null) {
				inputStreamReader.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}
		return map;
	}

	/**
	 * Creates the connection without connecting, so callers can still set the method and headers.
	 * The HTTPS choice comes from the configured protocol, not from the URL. When the protocol is
	 * https, url must also use https or the cast to HttpsURLConnection fails. A malformed url
	 * throws MalformedURLException from the URL constructor.
	 */
	private static HttpURLConnection openConnection(String url) throws IOException,
			NoSuchAlgorithmException, KeyManagementException {

		URL localURL = new URL(url);

		// Authenticator.setDefault is JVM-wide, so once WA is on, any later URL connection in the
		// process that receives an authentication challenge uses these admin credentials. The flag
		// is re-read on each call, but turning it off does not remove an authenticator that is
		// already installed.
		if (isWA()) {
			Authenticator.setDefault(new WAAuthenticator());
		}

		HttpURLConnection httpURLConnection = null;

		if (isHttps()) {
			// A new SSLContext is built for every connection. The null arguments select the
			// default key and trust managers, and randomness comes from the given SecureRandom.
			SSLContext sc = SSLContext.getInstance("SSL");
			// the JVM's default trust managers validate the server's certificate chain
			sc.init(null, null, new SecureRandom());

			URLConnection connection = localURL.openConnection();
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;

			httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());
			httpsURLConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

			httpsURLConnection.setRequestProperty("Accept", "application/json");
			httpsURLConnection.setRequestProperty("Accept-Charset", charset);
			httpsURLConnection.setRequestProperty("Authorization-Token", TAPI_TOKEN);
			
			httpURLConnection = httpsURLConnection;
		} else {
			URLConnection connection = localURL.openConnection();
			httpURLConnection = (HttpURLConnection) connection;

			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Accept-Charset", charset);
			httpURLConnection.setRequestProperty("Authorization-Token", TAPI_TOKEN);
		}
		return httpURLConnection;
	}

	/**
	 * Issues a single GET to the configured root URL and discards the result. Any exception is
	 * logged and not rethrown, so the caller carries on.
	 */
	public static void initAuthenticationCache() {
		try {
			String initUrl = UXConfig.getInstance().getUxApp().getBdnaAPI().getUrl();
			doGet(initUrl);
		} catch (Exception e) {
			logger.error("Cache Authentication error: " + e.getLocalizedMessage());
			logger.error(e);
		}
	}

	/**
	 * Starts three threads that each send fixed OData GETs to the root URL and discard the
	 * responses. The method returns without waiting for them. Within one thread the requests run
	 * in order, and an exception in the first request skips the second because both share one try
	 * block. Each thread fails independently of the others.
	 */
	public static void initTapi() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String root = UXConfig.getInstance().getUxApp().getBdnaAPI().getUrl();

					String url = root
							+ "odata/CAT_HW_MODEL(998917)?$expand=CAT_HW_PRODUCT($expand=CAT_HW_PRODUCT_TAG_MAP,CAT_MANUFACTURER($expand=CAT_MFR_TAG_MAP),CAT_TAXONOMY2012($expand=CAT_TAXONOMY2012_TAG_MAP))";

					doGet(url);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}).start();

		new Thread(new Runnable() {
			public void run() {
				try {
					String root = UXConfig.getInstance().getUxApp().getBdnaAPI().getUrl();
					String url = root
							+ "odata/CAT_HW_PRODUCT(998916)?$expand=CAT_HW_PRODUCT_TAG_MAP,CAT_MANUFACTURER($expand=CAT_MFR_TAG_MAP),CAT_TAXONOMY2012($expand=CAT_TAXONOMY2012_TAG_MAP)";
					doGet(url);
					url = root
							+ "odata/CAT_SW_PRODUCT(1279022)?$expand=CAT_SW_PRODUCT_TAG_MAP,CAT_MANUFACTURER($expand=CAT_MFR_TAG_MAP),CAT_TAXONOMY2012($expand=CAT_TAXONOMY2012_TAG_MAP),CAT_SW_PRODUCT_LINK($expand=CAT_SW_PREMISE($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_SW_CLOUD($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_FORMER_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_LATER_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_OLDEST_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_LATEST_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY))";
					doGet(url);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}).start();

		new Thread(new Runnable() {
			public void run() {
				try {
					String root = UXConfig.getInstance().getUxApp().getBdnaAPI().getUrl();
					String url = root
							+ "odata/CAT_SW_RELEASE(1196520)?$expand=CAT_SW_PRODUCT($expand=CAT_SW_PRODUCT_TAG_MAP,CAT_MANUFACTURER($expand=CAT_MFR_TAG_MAP),CAT_TAXONOMY2012($expand=CAT_TAXONOMY2012_TAG_MAP),CAT_SW_PRODUCT_LINK($expand=CAT_SW_PREMISE($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_SW_CLOUD($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_FORMER_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_LATER_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_OLDEST_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_LATEST_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY))),CAT_SW_EDITION,CAT_SW_VERSION_GROUP,CAT_SW_VERSION,CAT_SW_REL_PLATFORM,CAT_SW_RELEASE_LINK,CAT_SW_SUITE($expand=CAT_SW_SUITE_COMPONENT($expand=CAT_SW_PRODUCT,CAT_SW_VERSION,CAT_SW_EDITION,CAT_SW_VERSION_GROUP,CAT_SW_RELEASE)),CAT_SW_SUITE_COMPONENT($expand=CAT_SW_SUITE($expand=CAT_SW_PRODUCT,CAT_SW_VERSION,CAT_SW_EDITION,CAT_SW_VERSION_GROUP,CAT_SW_RELEASE))";
					doGet(url);
					url = root
							+ "odata/CAT_SW_RELEASE(20152315)?$expand=CAT_SW_PRODUCT($expand=CAT_SW_PRODUCT_TAG_MAP,CAT_MANUFACTURER($expand=CAT_MFR_TAG_MAP),CAT_TAXONOMY2012($expand=CAT_TAXONOMY2012_TAG_MAP),CAT_SW_PRODUCT_LINK($expand=CAT_SW_PREMISE($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_SW_CLOUD($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_FORMER_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_LATER_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_OLDEST_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY),CAT_LATEST_SW_PRODUCT($select=CAT_SW_PRODUCT_ID,SOFTWARE,FAMILY))),CAT_SW_EDITION,CAT_SW_VERSION_GROUP,CAT_SW_VERSION,CAT_SW_REL_PLATFORM,CAT_SW_RELEASE_LINK,CAT_SW_SUITE($expand=CAT_SW_SUITE_COMPONENT($expand=CAT_SW_PRODUCT,CAT_SW_VERSION,CAT_SW_EDITION,CAT_SW_VERSION_GROUP,CAT_SW_RELEASE)),CAT_SW_SUITE_COMPONENT($expand=CAT_SW_SUITE($expand=CAT_SW_PRODUCT,CAT_SW_VERSION,CAT_SW_EDITION,CAT_SW_VERSION_GROUP,CAT_SW_RELEASE))";
					doGet(url);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}).start();
	}

	private static Boolean isWA() {
		return UXConfig.getInstance().getUxApp().getBdnaAdmin().isWA();
	}

	private static Boolean isHttps() {
		// Compares only the configured protocol and ignores case, so "HTTPS" also selects the
		// HTTPS branch.
		return TAPI_PROTOCOL.equalsIgnoreCase("https");
	}

	private static class WAAuthenticator extends Authenticator {

		/**
		 * The JDK calls this when a server asks for credentials. The user name is built as domain,
		 * backslash, user, so domain D and user U give "D\U".
		 */
		public PasswordAuthentication getPasswordAuthentication() {
			logger.info("Feeding username and password for " + getRequestingHost());

			return (new PasswordAuthentication(DOMAIN + "\\"+ USER_NAME, PASSWORD.toCharArray()));
		}
	}
}
