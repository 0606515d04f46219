package com.qihoo.accountcenter.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.accountcenter.Host;
import com.qihoo.accountcenter.R;
import com.qihoo.accountcenter.aidl.IAccountService;
import com.qihoo.accountcenter.db.DatabaseHelper;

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
		db.insert("account", null, values);
		db.close();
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
}
