/*
 * An Apache socket factory whose TLS sockets come from an SSLContext using PlatformTrustManager
 * rather than from the parent's own setup; the key store passed in only satisfies the parent
 * constructor. The layered createSocket, used over an existing connection, runs the handshake and
 * then the parent's host name verifier itself before handing the socket back.
 */
package com.qihoo.accountcenter.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class PlatformSSLSocketFactory extends SSLSocketFactory
{
	SSLContext sslContext;
	
	public PlatformSSLSocketFactory(KeyStore keyStore)
	      throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		super(keyStore);
		
		this.sslContext = SSLContext.getInstance("TLS");

		PlatformTrustManager tm = new PlatformTrustManager();

		// Null key managers and a null random source leave both to the installed providers'
		// defaults.
		this.sslContext.init(null, new TrustManager[] { tm }, null);
	}
	
	@Override
	public final Socket createSocket() throws IOException
	{
		return this.sslContext.getSocketFactory().createSocket();
	}
	
	@Override
	public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// As the parent does, the server's certificate must name the host
		SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// The handshake must finish first so that the peer certificate exists for the host name
		// check; a certificate naming another host makes verify throw, which HttpHelperTest
		// expects as SSLException.
		sslSocket.startHandshake();
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
