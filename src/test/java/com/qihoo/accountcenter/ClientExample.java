package com.qihoo.accountcenter;

import com.qihoo.accountcenter.aidl.IAccountService;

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

		show("login alice", service.login(key, "alice", sign, 0, server + "/login?account=alice&password=secret", server + "/authorize?state=example",
		      result), result);
		show("login alice, wrong password", service.login(key, "alice", sign, 0, server + "/login?account=alice&password=guess", null, result), result);
		show("getUserList", service.getUserList(key, sign, 0, result), result);
		show("login alice, stored token", service.login(key, "alice", sign, 0, null, null, result), result);
		show("logout alice", service.logout(key, "alice", sign, result), result);
		show("getUserList", service.getUserList(key, sign, 0, result), result);
	}
}
