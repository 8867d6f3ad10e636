package com.belravan.sys.tools.Net;

import com.belravan.sys.tools.Text.Encoding;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Sends JSON text over HTTP and returns the reply text.
 */
public class WebClient {

	public Encoding _Encoding = Encoding.UTF8;

	public String UploadString(String address, String data) throws Exception {
		return UploadString(address, "POST", data);
	}

	/**
	 * Throws when the server answers with an error status; the message holds that status.
	 */
	public String UploadString(String address, String method, String data) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setRequestProperty("Content-Type", "application/json; charset=" + _Encoding.charset.name());
			connection.setDoOutput(true);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(data.getBytes(_Encoding.charset));
			}
			int status = connection.getResponseCode();
			if (status >= 400)
				throw new Exception("The remote server returned an error: (" + status + ") " + connection.getResponseMessage());
			try (InputStream input = connection.getInputStream()) {
				return IOUtils.toString(input, _Encoding.charset);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Nothing is held between calls: each UploadString closes its own connection.
	 */
	public void Dispose() {
	}
}
