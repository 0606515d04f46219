/*
 * Exercises HttpHelper and PlatformSSLSocketFactory against the local test server, each request
 * going through get, which takes a fresh helper and releases it in finally. One test expects
 * success while the trust store property names the server's trust store, and SSLException once it
 * is cleared. Another expects a TLS layer over a plain connection to be refused for a host the
 * certificate does not name. A third expects a request to be logged only after its tag is made
 * loggable.
 */
package com.qihoo.accountcenter.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.qihoo.accountcenter.Host;

import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest
{
	private static int get(String url) throws Exception
	{
		HttpHelper http = HttpHelper.getInstance();
		try
		{
			return http.execute(new HttpGet(url)).getStatusLine().getStatusCode();
		}
		finally
		{
			http.release();
		}
	}

	@Test
	public void refusesServerThePlatformDoesNotTrust() throws Exception
	{
		String url = Host.server() + "/internal/verify_q_t.json";
		assertEquals(200, get(url));

		// clearProperty returns the old value, which finally restores so that later tests still
		// trust the server.
		String trustStore = System.clearProperty("javax.net.ssl.trustStore");
		try
		{
			get(url);
			fail("an untrusted certificate was accepted");
		}
		catch (SSLException expected)
		{
		}
		finally
		{
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
	}

	@Test
	public void refusesTunnelledServerWhoseCertificateNamesAnotherHost() throws Exception
	{
		URI server = URI.create(Host.server());
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		// A plain TCP connection to the server acts as the tunnel that createSocket layers TLS
		// over.
		Socket tunnel = new Socket(server.getHost(), server.getPort());
		try
		{
			// The stand-in's certificate names localhost, not the account server
			new PlatformSSLSocketFactory(keyStore).createSocket(tunnel, "openapi.example", server.getPort(), true).close();
			fail("a certificate for another host was accepted");
		}
		catch (SSLException expected)
		{
		}
		finally
		{
			tunnel.close();
		}
	}

	@Test
	public void logsRequestsWhenTheTagIsLoggable() throws Exception
	{
		String url = Host.server() + "/internal/verify_q_t.json";
		get(url);
		assertTrue(ShadowLog.getLogsForTag(HttpHelper.LOG_TAG).isEmpty());

		// DEBUG is the level that HttpHelper's logConfig holds; once the tag allows it, the
		// request gives one line with the method and path.
		ShadowLog.setLoggable(HttpHelper.LOG_TAG, Log.DEBUG);
		get(url);
		assertEquals(1, ShadowLog.getLogsForTag(HttpHelper.LOG_TAG).size());
		assertEquals("GET /internal/verify_q_t.json", ShadowLog.getLogsForTag(HttpHelper.LOG_TAG).get(0).msg);
	}
}
