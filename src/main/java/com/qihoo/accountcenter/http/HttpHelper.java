/*
 * Builds one Apache HttpClient per exchange. getInstance registers HTTP on port 80 and HTTPS on
 * 443 through PlatformSSLSocketFactory over a single-connection manager, and the constructor
 * attaches a LoggingRequestInterceptor that receives this helper. Callers run execute and then
 * release, which shuts the connection manager down and so ends the instance's use.
 */
package com.qihoo.accountcenter.http;

import android.util.Log;

import java.io.IOException;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * One HTTP client for one exchange with the account server: take it with getInstance(), release it after.
 */
public final class HttpHelper
{
	static final String LOG_TAG = "HttpHelper";

	/**
	 * Tag and level for request logging, set by the constructor to LOG_TAG and DEBUG;
	 * HttpHelperTest expects one log line per request only once LOG_TAG is loggable at DEBUG.
	 */
	LogConfig logConfig;

	private final DefaultHttpClient client;

	private HttpHelper(DefaultHttpClient client)
	{
		this.client = client;
		this.logConfig = new LogConfig();
		this.logConfig.tag = LOG_TAG;
		this.logConfig.level = Log.DEBUG;
		client.addRequestInterceptor(new LoggingRequestInterceptor(this));
	}

	public static HttpHelper getInstance()
	{
		HttpParams params = new BasicHttpParams();
		// The caller reads redirects itself
		HttpClientParams.setRedirecting(params, false);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try
		{
			// An empty key store, which must be loaded (here from nothing) before use; it only
			// feeds the parent socket factory, since trust comes from PlatformTrustManager.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			registry.register(new Scheme("https", new PlatformSSLSocketFactory(keyStore), 443));
		}
		catch (Exception e)
		{
			// Key store and TLS setup failures are rethrown unchecked, so getInstance declares no
			// exception.
			throw new IllegalStateException(e);
		}

		return new HttpHelper(new DefaultHttpClient(new SingleClientConnManager(params, registry), params));
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException
	{
		return this.client.execute(request);
	}

	public void release()
	{
		this.client.getConnectionManager().shutdown();
	}

	/**
	 * The method, a space and the URI as the request holds it, for example GET followed by a path
	 * when the URI is relative.
	 */
	static String describeRequest(HttpUriRequest request)
	{
		return request.getMethod() + " " + request.getURI();
	}
}
