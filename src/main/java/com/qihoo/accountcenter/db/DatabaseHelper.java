/*
 * Creates the SQLite database account.db at version 1 with two tables. The account table holds one
 * row per stored sign-in with its qid, qt token, account type, login time, package and trial
 * account. The verify table records app checks by package, app key and public key, with their
 * time.
 */
package com.qihoo.accountcenter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	public DatabaseHelper(Context context)
	{
		super(context, "account.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE account (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, qid INTEGER, qt TEXT, account_type INTEGER, login_time INTEGER, pkg_name TEXT, try_account TEXT)");
		db.execSQL("CREATE TABLE verify (pkg_name TEXT, app_key TEXT, public_key TEXT, verify_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
