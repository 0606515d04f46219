/*
 * Prepares both ends for tests. server sets the trust store properties and starts
 * stubs/AccountServer.java once per JVM with this JDK's java launcher, reading the base URL from
 * its first output line and keeping it in accountcenter.server. bind installs a client package in
 * Robolectric's package manager, makes it the only package of the current uid and creates
 * AccountService, returning its binder as IAccountService. Tests call server before any HTTPS
 * request, since it is what sets the trust store.
 */
package com.qihoo.accountcenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.qihoo.accountcenter.aidl.IAccountService;
import com.qihoo.accountcenter.service.AccountService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, for the tests and the client example: the stand-in account server (stubs/AccountServer.java)
 * in a process of its own, a client app installed in Robolectric's package manager, and AccountService bound.
 */
public final class Host
{
	public static final String CLIENT_PACKAGE = "com.example.client";

	// The client's app key in stubs/apps.txt
	public static final String APP_KEY = "example-app-key";

	private Host()
	{
	}

	/**
	 * Trusts the stand-in's certificate and returns its base URL: the one that -Daccountcenter.server names,
	 * or that of a stand-in started once for this JVM, to which AccountService is then pointed.
	 */
	public static synchronized String server() throws IOException
	{
		// Set on every call, whether or not a server is started here, so the trust store that
		// accepts the server's certificate is always named once server returns.
		System.setProperty("javax.net.ssl.trustStore", "stubs/truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		String server = System.getProperty("accountcenter.server");
		// Null means no URL was given on the command line and none has been started yet in this
		// JVM; synchronized keeps two callers from starting two servers.
		if (server == null)
		{
			// It stops when this JVM ends and its standard input closes
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AccountServer.java")
			      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Blocks until the server prints its base URL; null means its output ended without a
			// line.
			server = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			if (server == null)
				throw new IOException("the stand-in account server did not start");
			// Stored as a system property so that every later call in this JVM, from any test
			// class, reuses this server.
			System.setProperty("accountcenter.server", server);
		}
		return server;
	}

	/**
	 * Installs the client app, signed with stubs/client.der, binds AccountService and returns the interface
	 * that the client app calls.
	 */
	public static IAccountService bind() throws IOException
	{
		PackageInfo client = new PackageInfo();
		client.packageName = CLIENT_PACKAGE;
		// The package's only signature is the raw bytes of stubs/client.der.
		client.signatures = new Signature[] { new Signature(Files.readAllBytes(Paths.get("stubs/client.der"))) };
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.installPackage(client);
		// Maps this process's uid to the client package, so binder calls from the test appear to
		// come from it; AccountServiceTest expects any other package name to be refused.
		packageManager.setPackagesForUid(android.os.Process.myUid(), CLIENT_PACKAGE);

		// create runs the service's onCreate before onBind is called.
		AccountService service = Robolectric.buildService(AccountService.class).create().get();
		return IAccountService.Stub.asInterface(service.onBind(new Intent()));
	}
}
