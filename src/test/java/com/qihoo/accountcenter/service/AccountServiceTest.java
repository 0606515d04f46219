package com.qihoo.accountcenter.service;

import static org.junit.Assert.assertEquals;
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

	private final String[] result = new String[2];

	@Before
	public void bind() throws Exception
	{
		this.service = Host.bind();
	}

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
		return new JSONObject(this.result[1]).getString("qt");
	}

	private static String text(int id, Object... args)
	{
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	@Test
	public void getUserListGivesStoredAccountsNewestFirst() throws Exception
	{
		store("a", 4, 1);
		store("b", 1, 3);
		store("a", 4, 2);
		store("guest", 0, 4);

		assertEquals(0, this.service.getUserList(Host.APP_KEY, "sign", 0, this.result));
		assertEquals(text(R.string.succeed_get_user_list), this.result[0]);
		assertEquals("{\"account\":\"b;a\"}", this.result[1]);

		assertEquals(0, this.service.getUserList(Host.APP_KEY, "sign", 1, this.result));
		assertEquals("{\"account\":\"b\"}", this.result[1]);
	}

	@Test
	public void getUserListRefusesBadArguments() throws Exception
	{
		assertEquals(4001, this.service.getUserList(Host.APP_KEY, "", 0, this.result));
		assertEquals(text(R.string.fail_wrong_parameter), this.result[0]);

		assertEquals(99101, this.service.getUserList(Host.APP_KEY, "sign", 0, new String[1]));
	}

	@Test
	public void loginWithCredentialStoresTheAccount() throws Exception
	{
		String server = Host.server();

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
		Thread.sleep(5);

		assertEquals(0, this.service.login(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, 0, null, null, this.result));
		assertEquals(text(R.string.succeed_login), this.result[0]);
		JSONObject json = new JSONObject(this.result[1]);
		assertEquals("alice", json.getString("account"));
		assertEquals(1001, json.getLong("qid"));
		assertEquals(qt, json.getString("qt"));
		assertTrue(Long.parseLong(rows("login_time").replace(";", "")) > Long.parseLong(before.replace(";", "")));

		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "verify", "pkg_name=? AND app_key=?", new String[] { Host.CLIENT_PACKAGE, Host.APP_KEY }));
		db.close();
	}

	@Test
	public void loginWithoutCredentialRefusesUnknownAppOrToken() throws Exception
	{
		logIn(Host.server());
		assertEquals(99102, this.service.login(Host.CLIENT_PACKAGE, "alice", "unknown-app-key", 0, null, null, this.result));

		store("mallory", 4, System.currentTimeMillis());
		assertEquals(4010207, this.service.login(Host.CLIENT_PACKAGE, "mallory", Host.APP_KEY, 0, null, null, this.result));
	}

	@Test
	public void logoutDeletesTheAccount() throws Exception
	{
		logIn(Host.server());

		assertEquals(0, this.service.logout(Host.CLIENT_PACKAGE, "alice", Host.APP_KEY, this.result));
		assertEquals(text(R.string.succeed_del_num, 1), this.result[0]);
		assertEquals("", rows("account"));

		assertEquals(0, this.service.logout(Host.CLIENT_PACKAGE, "nobody", Host.APP_KEY, this.result));
		assertEquals(text(R.string.succeed_del_num, 0), this.result[0]);
	}
}
