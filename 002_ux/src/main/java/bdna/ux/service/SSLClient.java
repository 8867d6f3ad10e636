package bdna.ux.service;

import java.security.cert.X509Certificate;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A DefaultHttpClient that accepts any certificate and host name on the given https port.
 */
public class SSLClient extends DefaultHttpClient
{
	public SSLClient(int port) throws Exception
	{
		super();
		SSLSocketFactory ssf = new SSLSocketFactory(new TrustStrategy()
		{
			public boolean isTrusted(X509Certificate[] chain, String authType)
			{
				return true;
			}
		}, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		// URL.getPort() gives -1 when the URL names no port
		getConnectionManager().getSchemeRegistry().register(new Scheme("https", port == -1 ? 443 : port, ssf));
	}
}
