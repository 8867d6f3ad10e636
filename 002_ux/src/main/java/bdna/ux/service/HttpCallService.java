/*
 * Runs a single HTTP GET, POST, PUT or DELETE and returns the status code and body as strings
 * under the keys code and body, whatever the status. Each call takes the same path: a create
 * method builds the request and copies the headers, the client executes it, getHttpResponse reads
 * and closes the response, and a finally block closes the client. The plain methods open a new
 * client per call, picking SSLClient for https URLs. The ForWA methods use a client the caller
 * supplies, such as one from createHttpClientForWA, and serialize their calls on one static lock;
 * because they also close that client, it is spent after one call.
 */
package bdna.ux.service;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpCallService {
	protected static Logger logger = Logger.getLogger("UX");
	/**
	 * Shared by every ForWA method across all threads, so at most one of those calls runs at a
	 * time; the plain methods never take it.
	 */
	private static Lock lock = new ReentrantLock();

	private static CloseableHttpClient createHttpClient(String url) throws Exception {
		if (url != null && url.toLowerCase().startsWith("https")) {
			
			URL urlEntry = new URL(url);
			
			return new SSLClient(urlEntry.getPort());
		}
		return HttpClients.createDefault();
	}

	/**
	 * setHeader replaces any earlier header of the same name, and a null map adds none. The body
	 * is sent as a UTF-8 string entity.
	 */
	private static HttpPost createHttpPost(String url, String data, Map<String, String> mapHeader) {
		HttpPost httpPost = new HttpPost(url);
		if (null != mapHeader) {
			for (String key : mapHeader.keySet()) {
				String value = mapHeader.get(key);
				httpPost.setHeader(key, value);
			}
		}
		StringEntity params = new StringEntity(data, "UTF-8");
		httpPost.setEntity(params);
		return httpPost;
	}

	private static HttpGet createHttpGet(String url, Map<String, String> mapHeader) {
		HttpGet httpGet = new HttpGet(url);
		if (null != mapHeader) {
			for (String key : mapHeader.keySet()) {
				String value = mapHeader.get(key);
				httpGet.setHeader(key, value);
			}
		}
		return httpGet;
	}

	/**
	 * Built like createHttpPost, with the same header copying and a UTF-8 body.
	 */
	private static HttpPut createHttpPut(String url, String data, Map<String, String> mapHeader) {
		HttpPut httpPut = new HttpPut(url);
		if (null != mapHeader) {
			for (String key : mapHeader.keySet()) {
				String value = mapHeader.get(key);
				httpPut.setHeader(key, value);
			}
		}
		StringEntity params = new StringEntity(data, "UTF-8");
		httpPut.setEntity(params);
		return httpPut;
	}

	/**
	 * Like createHttpGet, this carries headers but no body.
	 */
	private static HttpDelete createHttpDelete(String url, Map<String, String> mapHeader) {
		HttpDelete httpDelete = new HttpDelete(url);
		if (null != mapHeader) {
			for (String key : mapHeader.keySet()) {
				String value = mapHeader.get(key);
				httpDelete.setHeader(key, value);
			}
		}
		return httpDelete;
	}

	/**
	 * The body is read in full, or is empty when there is no entity, and the response is closed in
	 * the finally block whether reading succeeds or not. A 500, 400 or 404 logs the body as an
	 * error. Any other status, such as 401 or 503, is returned without a log, so the caller has to
	 * check code to tell failure from success.
	 */
	private static Map<String, String> getHttpResponse(CloseableHttpResponse res) throws Exception, IOException {
		Map<String, String> map = null;

		try {
			map = new HashMap<String, String>();
			int code = res.getStatusLine().getStatusCode();
			String body = res.getEntity() == null ? "" : EntityUtils.toString(res.getEntity());
			if (code == 500 || code == 400 || code == 404) {
				logger.error(body);
			}

			map.put("code", String.valueOf(code));
			map.put("body", body);
		} catch (Exception e) {
			// The exception is logged here and rethrown, and the finally block still closes the
			// response first.
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			res.close();
		}
		return map;
	}

	/**
	 * The client is closed even when execute throws, while the response is closed inside
	 * getHttpResponse.
	 */
	private static Map<String, String> getData(String url, CloseableHttpClient httpclient, Map<String, String> mapHeader)
			throws Exception {
		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpGet httpGet = createHttpGet(url, mapHeader);
			res = httpclient.execute(httpGet);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
		}
		return map;
	}

	/**
	 * The lock is taken before the try and released only in the finally, after the client is
	 * closed, so a slow or hanging call blocks every other ForWA call.
	 */
	private static Map<String, String> getDataForWA(String url, CloseableHttpClient httpclient,
			Map<String, String> mapHeader) throws Exception {
		lock.lock();

		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpGet httpGet = createHttpGet(url, mapHeader);
			res = httpclient.execute(httpGet);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
			lock.unlock();
		}
		return map;
	}

	/**
	 * The argument order differs from getDataForWA, and the supplied client is closed by the time
	 * this returns.
	 */
	public static Map<String, String> getForWA(String url, Map<String, String> mapHeader, CloseableHttpClient client)
			throws Exception {
		return getDataForWA(url, client, mapHeader);
	}

	public static Map<String, String> get(String url, Map<String, String> mapHeader) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return getData(url, httpclient, mapHeader);
	}

	public static Map<String, String> get(String url) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return getData(url, httpclient, null);
	}

	private static Map<String, String> postData(String url, String data, Map<String, String> mapHeader,
			CloseableHttpClient httpclient) throws Exception {
		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpPost httpPost = createHttpPost(url, data, mapHeader);
			res = httpclient.execute(httpPost);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
		}
		return map;
	}

	/**
	 * Same locking and closing as getDataForWA, but with a POST body.
	 */
	private static Map<String, String> postDataForWA(String url, String data, Map<String, String> mapHeader,
			CloseableHttpClient httpclient) throws Exception {
		lock.lock();
		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpPost httpPost = createHttpPost(url, data, mapHeader);
			res = httpclient.execute(httpPost);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
			lock.unlock();
		}
		return map;
	}

	public static Map<String, String> postForWA(String url, String data, Map<String, String> mapHeader,
			CloseableHttpClient client) throws Exception {
		return postDataForWA(url, data, mapHeader, client);
	}

	/**
	 * A new client is made per call and closed by postData, so nothing is shared between calls.
	 */
	public static Map<String, String> post(String url, String data, Map<String, String> mapHeader) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return postData(url, data, mapHeader, httpclient);
	}

	public static Map<String, String> post(String url, String data) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return postData(url, data, null, httpclient);
	}

	private static Map<String, String> putData(String url, String data, Map<String, String> mapHeader,
			CloseableHttpClient httpclient) throws Exception {
		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpPut httpPut = createHttpPut(url, data, mapHeader);
			res = httpclient.execute(httpPut);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
		}
		return map;
	}

	private static Map<String, String> putDataForWA(String url, String data, Map<String, String> mapHeader,
			CloseableHttpClient httpclient) throws Exception {
		lock.lock();
		
		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpPut httpPut = createHttpPut(url, data, mapHeader);
			res = httpclient.execute(httpPut);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
			lock.unlock();
		}
		return map;
	}

	public static Map<String, String> putForWA(String url, String data, Map<String, String> mapHeader,
			CloseableHttpClient client) throws Exception {
		return putDataForWA(url, data, mapHeader, client);
	}

	public static Map<String, String> put(String url, String data, Map<String, String> mapHeader) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return putData(url, data, mapHeader, httpclient);
	}

	public static Map<String, String> put(String url, String data) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return putData(url, data, null, httpclient);
	}

	private static Map<String, String> deleteData(String url, Map<String, String> mapHeader, CloseableHttpClient httpclient)
			throws Exception {
		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpDelete httpDelete = createHttpDelete(url, mapHeader);
			res = httpclient.execute(httpDelete);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
		}
		return map;
	}

	private static Map<String, String> deleteDataForWA(String url, Map<String, String> mapHeader,
			CloseableHttpClient httpclient) throws Exception {
		lock.lock();
		CloseableHttpResponse res = null;
		Map<String, String> map = null;

		try {
			HttpDelete httpDelete = createHttpDelete(url, mapHeader);
			res = httpclient.execute(httpDelete);
			map = getHttpResponse(res);
		} finally {
			httpclient.close();
			lock.unlock();
		}
		return map;
	}

	public static Map<String, String> deleteForWA(String url, Map<String, String> mapHeader, CloseableHttpClient client)
			throws Exception {
		return deleteDataForWA(url, mapHeader, client);
	}

	/**
	 * A DELETE sends headers only, and the header-less overload below passes null for them.
	 */
	public static Map<String, String> delete(String url, Map<String, String> mapHeader) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return deleteData(url, mapHeader, httpclient);
	}

	public static Map<String, String> delete(String url) throws Exception {
		CloseableHttpClient httpclient = createHttpClient(url);
		return deleteData(url, null, httpclient);
	}

	/**
	 * NTCredentials pairs the user and password with the host as workstation and with the domain,
	 * and AuthScope.ANY offers them to any host, port and realm. For https, the credentials are
	 * set on the SSLClient's own provider for the given port; for http, the built client takes
	 * credsProvider. A null isHttps throws NullPointerException when it is unboxed.
	 */
	public static CloseableHttpClient createHttpClientForWA(String userName, String password, String host,
			String domain, int port, Boolean isHttps) throws Exception {
		NTCredentials creds = new NTCredentials(userName, password, host, domain);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(AuthScope.ANY, creds);
		if (isHttps) {

			final DefaultHttpClient httpclient = new SSLClient(port);

			httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
			return httpclient;
		} else {
	
			return HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
		}
	}
}
