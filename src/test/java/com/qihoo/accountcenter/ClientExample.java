/*
 * Runs a client app's sequence of calls on the bound account service against the local test
 * server, printing each call's errno and result rather than asserting. Every call leaves a message
 * in result[0] and JSON in result[1], and show prints and clears both so the next call starts
 * empty. The trial account name read from the second trial registration feeds the named
 * registration and a later trial registration, so the calls must stay in this order.
 */
package com.qihoo.accountcenter;

import com.qihoo.accountcenter.aidl.IAccountService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a client app does with the bound service, against the stand-in account server:
 * mvn -q test -Dtest=ClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample
{
	/**
	 * Prints a call's errno and result, empties the result for the next call and returns its JSON.
	 */
	private static String show(String call, int errno, String[] result)
	{
		String json = result[1];
		System.out.println(call + ": errno " + errno + ", " + result[0] + ", " + json);
		// Clearing keeps a call that writes nothing from appearing to repeat the previous call's
		// output.
		result[0] = result[1] = null;
		return json;
	}

	@Test
	public void run() throws Exception
	{
		String server = Host.server();
		IAccountService service = Host.bind();
		String key = Host.CLIENT_PACKAGE;
		String sign = Host.APP_KEY;
		String[] result = new String[2];

		// Type 0 with no account and the /try URL asks for a trial account; the JSON of the
		// repeated call carries its name in account.
		show("register trial", service.register(key, null, sign, 0, null, server + "/try", result), result);
		String json = show("register trial again", service.register(key, null, sign, 0, null, server + "/try", result), result);
		String trial = new JSONObject(json).getString("account");
		show("register frank", service.register(key, "frank", sign, 4, trial, server + "/register?account=frank&password=pw", result), result);
		show("register trial " + trial, service.register(key, null, sign, 0, trial, server + "/try", result), result);
		show("register mobile", service.register(key, null, sign, 2, null, server + "/register/mobile?mobile=13900000000", result), result);
		// Logs in with a password URL and an authorize URL whose state comes back in the result,
		// as AccountServiceTest checks for the same call.
		show("login alice", service.login(key, "alice", sign, 0, server + "/login?account=alice&password=secret", server + "/authorize?state=example",
		      result), result);
		show("login alice, wrong password", service.login(key, "alice", sign, 0, server + "/login?account=alice&password=guess", null, result), result);
		show("getUserList", service.getUserList(key, sign, 0, result), result);
		// With no login URL, AccountServiceTest expects the service to verify the app and the
		// stored token instead of a password.
		show("login frank, stored token", service.login(key, "frank", sign, 0, null, null, result), result);
		show("logout frank", service.logout(key, "frank", sign, result), result);
		show("getUserList", service.getUserList(key, sign, 0, result), result);
	}
}
