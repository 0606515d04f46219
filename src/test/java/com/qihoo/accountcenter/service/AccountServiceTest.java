/*
 * Tests the account service through its bound interface, binding afresh before each test and
 * reading or seeding the account table directly through DatabaseHelper. Calls return an errno and
 * put a message in result[0] and JSON in result[1]. Expected messages come from the app's string
 * resources through text, or from the server's errmsg where it has one. Host.server is called
 * before any call that must reach the local test server.
 */
package com.qihoo.accountcenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.accountcenter.Host;
import com.qihoo.accountcenter.R;
import com.qihoo.accountcenter.aidl.IAccountService;
import com.qihoo.accountcenter.db.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest
{
	private IAccountService service;

	/**
	 * One array serves every call in a test; JUnit makes a new test instance per test, so each
	 * test starts with both slots null.
	 */
	private final String[] result = new String[2];

	@Before
	public void bind() throws Exception
	{
		this.service = Host.bind();
	}

	/**
	 * Writes a row straight into the account table, bypassing the service. loginTime doubles as
	 * qid, pkg_name and try_account stay null, and the token built from the account name fails any
	 * server check, so a login without credentials gives 4010207.
	 */
	private static void store(String account, int accountType, long loginTime)
	{
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("account_type", accountType);
		values.put("login_time", loginTime);
		values.put("qid", loginTime);
		// A token that the account server never issued
		values.put("qt", "Q=" + account + ";T=" + account);
		db.insert("account", null, values);
		db.close();
	}

	/**
	 * Returns every account row in id order as the chosen columns joined by commas, each row ended
	 * by a semicolon; a null column shows as null, and an empty table gives the empty string.
	 */
	private static String rows(String columns)
	{
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT " + columns + " FROM account ORDER BY id", null);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext())
		{
			for (int i = 0; i < cursor.getColumnCount(); i++)
				rows.append(i == 0 ? "" : ",").append(cursor.getString(i));
			rows.append(';');
		}
		cursor.close();
		db.close();
		return rows.toString();
	}

	/**
	 * Logs alice in with her credential and returns the stored token.
	 */
	private String logIn(String server) throws Exception
	{
		assertEquals(0, this.service.login(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, 0, server + "/login?account=alice&password=secret", null, this.result));
		// The stored token, which a later login without credentials must return unchanged.
		return new JSONObject(this.result[1]).getString("qt");
	}

	private static String text(int id, Object... args)
	{
		// Formats the app's string resource with args, so expected messages follow the resources.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	@Test
	public void getUserListGivesStoredAccountsNewestFirst() throws Exception
	{
		store("a", 4, 1);
		store("b", 1, 3);
		store("a", 4, 2);
		store("guest", 0, 4);
		// Called only for its effects: the server is running and its URL and the trust store are
		// set before the listing, which is expected to verify the app with the server.
		Host.server();

		// Worked through: guest has type 0 and is left out, the two rows for a count once, and
		// login time 3 for b against 2 for a puts b first, giving b;a. Asking with 1 next leaves
		// only b, the one row of type 1.
		assertEquals(0, this.service.getUserList(Host.CLIENT_PACKAGE, Host.APP_KEY, 0, this.result));
		assertEquals(text(R.string.succeed_get_user_list), this.result[0]);
		assertEquals("{\"account\":\"b;a\"}", this.result[1]);

		assertEquals(0, this.service.getUserList(Host.CLIENT_PACKAGE, Host.APP_KEY, 1, this.result));
		assertEquals("{\"account\":\"b\"}", this.result[1]);
	}

	@Test
	public void getUserListRefusesBadArgumentsAndUnverifiedApps() throws Exception
	{
		// An empty app key is refused as a bad parameter with errno 4001.
		assertEquals(4001, this.service.getUserList(Host.CLIENT_PACKAGE, "", 0, this.result));
		assertEquals(text(R.string.fail_wrong_parameter), this.result[0]);

		// A result array of one slot, too short for both message and JSON, gives 99101.
		assertEquals(99101, this.service.getUserList(Host.CLIENT_PACKAGE, Host.APP_KEY, 0, new String[1]));

		store("a", 4, 1);
		Host.server();
		// An app key the server's registry lacks gives 99102 and leaves result[1] null, so no
		// account names come back.
		assertEquals(99102, this.service.getUserList(Host.CLIENT_PACKAGE, "unknown-app-key", 0, this.result));
		assertNull(this.result[1]);
	}

	@Test
	public void loginWithCredentialStoresTheAccount() throws Exception
	{
		String server = Host.server();

		// With both URLs, the service is expected to log in and then follow the authorize
		// redirect. The JSON carries qid, token, code and the state s_1 from the authorize URL,
		// and one row is stored for the calling package. Token and code are random, so only their
		// form is checked.
		assertEquals(0, this.service.login(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, 1, server + "/login?account=alice&password=secret",
		      server + "/authorize?state=s_1", this.result));
		assertEquals(text(R.string.succeed_login), this.result[0]);
		JSONObject json = new JSONObject(this.result[1]);
		assertEquals(1001, json.getLong("qid"));
		assertTrue(json.getString("qt").matches("Q=[0-9a-f]+;T=[0-9a-f]+"));
		assertTrue(json.getString("auth_code").matches("[0-9a-f]+"));
		assertEquals("s_1", json.getString("state"));
		assertEquals("alice,1001," + json.getString("qt") + ",1," + Host.CLIENT_PACKAGE + ";", rows("account, qid, qt, account_type, pkg_name"));
	}

	@Test
	public void loginWithWrongPasswordStoresNothing() throws Exception
	{
		// The server's errno and errmsg come back unchanged as the return value and message, and
		// no row is written.
		assertEquals(1001, this.service.login(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, 1, Host.server() + "/login?account=alice&password=wrong", null,
		      this.result));
		assertEquals("wrong account or password", this.result[0]);
		assertEquals("", rows("account"));
	}

	@Test
	public void loginWithoutCredentialVerifiesAppAndStoredToken() throws Exception
	{
		String qt = logIn(Host.server());
		String before = rows("login_time");
		// Gives the clock time to move, so the renewed login_time can be strictly greater than the
		// first.
		Thread.sleep(5);

		// With no login URL, the service is expected to check the app and the stored token with
		// the server, return the stored account, qid and token, and renew the login time.
		assertEquals(0, this.service.login(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, 0, null, null, this.result));
		assertEquals(text(R.string.succeed_login), this.result[0]);
		JSONObject json = new JSONObject(this.result[1]);
		assertEquals("alice", json.getString("account"));
		assertEquals(1001, json.getLong("qid"));
		assertEquals(qt, json.getString("qt"));
		assertTrue(Long.parseLong(rows("login_time").replace(";", "")) > Long.parseLong(before.replace(";", "")));

		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The app check is expected to leave exactly one verify row for this package and key.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "verify", "pkg_name=? AND app_key=?", new String[] { Host.CLIENT_PACKAGE, Host.APP_KEY }));
		db.close();
	}

	@Test
	public void loginWithoutCredentialRefusesUnknownAppOrToken() throws Exception
	{
		logIn(Host.server());
		// An unknown app key is refused with 99102 even though the account's stored token is
		// valid.
		assertEquals(99102, this.service.login(Host.CLIENT_PACKAGE, "alice", "unknown-app-key", 0, null, null, this.result));
		// A package name that is not the caller's
		assertEquals(99102, this.service.login("com.example.other", "alice", Host.APP_KEY, 0, null, null, this.result));

		// The current login time makes the row look like a fresh sign-in, so the expected 4010207
		// points at the token the server does not confirm.
		store("mallory", 4, System.currentTimeMillis());
		assertEquals(4010207, this.service.login(Host.CLIENT_PACKAGE, "mallory", Host.APP_KEY, 0, null, null, this.result));
	}

	@Test
	public void logoutDeletesTheAccount() throws Exception
	{
		logIn(Host.server());

		// Logout deletes the stored row and reports the count through succeed_del_num: 1 here, and
		// 0, with errno still 0, for a name that has no row.
		assertEquals(0, this.service.logout(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, this.result));
		assertEquals(text(R.string.succeed_del_num, 1), this.result[0]);
		assertEquals("", rows("account"));

		assertEquals(0, this.service.logout(Host.CLIENT_PACKAGE, "nobody", Host.APP_KEY, this.result));
		assertEquals(text(R.string.succeed_del_num, 0), this.result[0]);
	}

	@Test
	public void registerByNameOrEmailStoresTheAccount() throws Exception
	{
		String server = Host.server();
		// Type 4 with a plain name; the row keeps the server's qid and the token, and has no trial
		// account.
		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, "carol", Host.APP_KEY, 4, null, server + "/register?account=carol&password=pw", this.result));
		assertEquals(text(R.string.succeed_register), this.result[0]);
		JSONObject json = new JSONObject(this.result[1]);
		assertEquals("carol", json.getString("account"));
		assertEquals("carol," + json.getLong("qid") + "," + json.getString("qt") + ",4,null;", rows("account, qid, qt, account_type, try_account"));

		store("guest1", 0, 1);
		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, "dave@example.com", Host.APP_KEY, 1, "guest1",
		      server + "/register?account=dave@example.com&password=pw", this.result));
		// No row still names guest1 as its account: registering with it as the trial account is
		// expected to replace its row, and the new account's row keeps guest1 in try_account.
		assertEquals("carol,4,null;dave@example.com,1,guest1;", rows("account, account_type, try_account"));

		// A name the server already has gives its 1002 and errmsg back unchanged.
		assertEquals(1002, this.service.register(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, 4, null, server + "/register?account=alice&password=pw", this.result));
		assertEquals("account taken", this.result[0]);
	}

	@Test
	public void registerByMobilePollsUntilDone() throws Exception
	{
		String server = Host.server();
		// The server answers pending the first time for a number and done the next, on either
		// path, so success here means the service asked again; each number becomes an account of
		// type 2.
		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, null, Host.APP_KEY, 2, null, server + "/register/mobile?mobile=13800000001", this.result));
		assertEquals(text(R.string.succeed_register), this.result[0]);
		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, null, Host.APP_KEY, 2, null, server + "/register/mobile_ret?mobile=13800000002", this.result));
		assertEquals("13800000001,2;13800000002,2;", rows("account, account_type"));

		// The token that the code puts together from q and t is the one the server issued
		assertEquals(0, this.service.login(Host.CLIENT_PACKAGE, "13800000002", Host.APP_KEY, 0, null, null, this.result));
	}

	@Test
	public void registerTrialCreatesRenewsAndFollowsTheTrial() throws Exception
	{
		String server = Host.server();
		// The first trial request creates a trial on the server; the answer is marked is_try yes,
		// and one type 0 row holds the trial and its token.
		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, null, Host.APP_KEY, 0, null, server + "/try", this.result));
		JSONObject json = new JSONObject(this.result[1]);
		assertEquals("yes", json.getString("is_try"));
		String trial = json.getString("account");
		assertEquals(trial + ",0," + json.getString("qt") + ";", rows("account, account_type, qt"));

		// The server returns the same trial only if the try_id cookie from the first answer is
		// sent again, and the table still holds one row for it.
		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, null, Host.APP_KEY, 0, null, server + "/try", this.result));
		assertEquals(trial, new JSONObject(this.result[1]).getString("account"));
		assertEquals(trial + ",0;", rows("account, account_type"));

		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, "erin", Host.APP_KEY, 4, trial, server + "/register?account=erin&password=pw", this.result));
		long qid = new JSONObject(this.result[1]).getLong("qid");
		// Once the trial has been registered under a name, asking for the trial gives that
		// account, marked is_register yes, with the qid from the registration.
		assertEquals(0, this.service.register(Host.CLIENT_PACKAGE, null, Host.APP_KEY, 0, trial, server + "/try", this.result));
		json = new JSONObject(this.result[1]);
		assertEquals("yes", json.getString("is_register"));
		assertEquals("erin", json.getString("account"));
		assertEquals(qid, json.getLong("qid"));

		// A trial account with no stored row gives 5007 and the service's own
		// fail_account_not_exist message.
		assertEquals(5007, this.service.register(Host.CLIENT_PACKAGE, null, Host.APP_KEY, 0, "nobody", server + "/try", this.result));
		assertEquals(text(R.string.fail_account_not_exist), this.result[0]);
	}
}
