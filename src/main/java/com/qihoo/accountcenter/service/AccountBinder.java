/*
 * Binder implementation of the account service interface. Each method answers remote callers with
 * an error number and fills a caller-supplied array: slot 0 gets a localized message, slot 1 a
 * JSON string. Every call validates its arguments, opens a fresh writable database through
 * DatabaseHelper and reads or writes the account table. App-key, token, auth-code and registration
 * checks are delegated to the owning AccountService. Rows are read newest login_time first, with
 * qid breaking ties, so the most recently used account is tried first, and logins refresh
 * login_time to keep that order.
 */
package com.qihoo.accountcenter.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.text.TextUtils;

import com.qihoo.accountcenter.R;
import com.qihoo.accountcenter.aidl.IAccountService;
import com.qihoo.accountcenter.db.DatabaseHelper;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountBinder extends IAccountService.Stub
{
	/**
	 * Owning service, used as Context for strings and the database and for every verification and
	 * registration call.
	 */
	final AccountService service;

	AccountBinder(AccountService service)
	{
		this.service = service;
	}

	/**
	 * Returns 0 and a JSON object whose "account" key holds the distinct names of rows with
	 * account_type other than 0, joined by ';', newest first. A bad result array returns 99101
	 * untouched; an empty appKey or sign returns 4001 with the wrong-parameter message.
	 */
	@Override
	public final int getUserList(String appKey, String sign, int max, String[] result)
	{
		int errno = 0;

		// Two slots are needed, message and payload; with fewer nothing can be reported, so only
		// the code comes back.
		if ((result == null) || (result.length < 2))
			errno = 99101;
		else
		{
			// Default message, which stays if verifyAppKey fails without setting its own.
			result[0] = this.service.getString(R.string.unknown_error_get_user_list);

			if ((!TextUtils.isEmpty(appKey)) && (!TextUtils.isEmpty(sign)))
			{
				// A nonzero code from verifyAppKey is returned as is, along with whatever it wrote
				// into result.
				errno = this.service.verifyAppKey(Binder.getCallingUid(), appKey, sign, result);
				if (errno != 0)
					return errno;

				JSONObject data = new JSONObject();

				DatabaseHelper dbh = new DatabaseHelper(this.service);
				SQLiteDatabase db = dbh.getWritableDatabase();

				// Zero or negative max reads every row. The limit counts rows before duplicates
				// are removed, so max=3 over rows a, a, b yields "a;b".
				String limit = max > 0 ? String.valueOf(max) : null;
				// account_type 0 rows are the ones register() creates through tryRegister, so they
				// never appear in this list.
				Cursor cursor = db.query("account", AccountColumns.accountNameProjection, "account_type!=0", null, null, null, "login_time DESC, qid DESC", limit);

				try
				{
					if ((cursor != null) && (cursor.moveToFirst()))
					{
						String accounts = cursor.getString(0);

						// The set drops repeated names but keeps cursor order; rows b, a, b give
						// "b;a".
						HashSet<String> names = new HashSet<String>();
						names.add(accounts);

						while (cursor.moveToNext())
						{
							String name = cursor.getString(0);
							if (!names.contains(name))
							{
								names.add(name);
								accounts = accounts.concat(";" + name);
							}
						}

						// Only put when at least one row exists, so an empty table yields "{}" and
						// still succeeds.
						data.put("account", accounts);
					}

				}
				catch (Exception e)
				{
					// Errors are only printed; the call still reports success with whatever data
					// was gathered.
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}

				db.close();

				result[0] = this.service.getString(R.string.succeed_get_user_list);
				result[1] = data.toString();
			}
			else
			{
				result[0] = this.service.getString(R.string.fail_wrong_parameter);
				errno = 4001;
			}
		}
		return errno;
	}

	/**
	 * Logs in by reusing a stored token or, when a credential is given, by fetching a new one.
	 * Without a credential, each non-trial row (only acc_name's rows when a name is given) that
	 * has a qt is tried newest first: app key, then token, then an optional auth code. The first
	 * row that passes wins. If that fails and both acc_name and credential are present, fetchQt
	 * supplies the token and the row is rewritten. Slot 1 gets JSON with account, qid, qt and any
	 * auth-code fields.
	 */
	@Override
	public final int login(String key, String acc_name, String sign, int acc_type, String credential, String authParams, String[] result)
	{
		// Starts as failure so paths that never reach a check still report an error.
		int errno = 5099;

		if ((result == null) || (result.length < 2))
			errno = 99101;
		else
		{
			result[0] = this.service.getString(R.string.unknown_error_login);
			if ((TextUtils.isEmpty(key)) || (TextUtils.isEmpty(sign)))
			{
				result[0] = this.service.getString(R.string.fail_wrong_parameter);
				errno = 4001;
			}
			else
			{
				DatabaseHelper dbh = new DatabaseHelper(this.service);
				SQLiteDatabase db = dbh.getWritableDatabase();

				String selection = "account_type!=0";
				String[] selectionArgs = null;
				// With a name, only that account's rows are considered; without one, every
				// non-trial account is.
				if (!TextUtils.isEmpty(acc_name))
				{
					selection = "account=? AND account_type!=0";
					selectionArgs = new String[] { acc_name };
				}

				JSONObject json = new JSONObject();

				Cursor cursor = db.query("account", AccountColumns.accountProjection, selection, selectionArgs, null, null, "login_time DESC, qid DESC");
				try
				{
					// Without a credential, try the stored tokens first
					if ((cursor != null) && (TextUtils.isEmpty(credential)))
					{
						// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is
						// skipped and errno stays 5099.
						cursor.moveToFirst();
						errno = 5099;
						while (!cursor.isAfterLast())
						{
							String qt = cursor.getString(2);
							if (!TextUtils.isEmpty(qt))
							{
								int uid = Binder.getCallingUid();
								// verifyAppKey runs only for rows carrying a qt, so a table whose
								// rows all lack tokens ends with 5099.
								errno = this.service.verifyAppKey(uid, key, sign, result);
								if (errno == 0)
								{
									errno = this.service.verifyQt(qt, result);
									if (errno == 0)
									{
										String name = cursor.getString(0);

										// An auth code is requested only when authParams is set. A
										// failure there becomes errno and moves the loop on to the
										// next row.
										if ((TextUtils.isEmpty(authParams)) || ((errno = this.service.getAuthCode(authParams, qt, result, json)) == 0))
										{
											result[0] = this.service.getString(R.string.succeed_login);

											long qid = cursor.getLong(1);

											json.put("account", name);
											json.put("qid", qid);
											json.put("qt", qt);

											ContentValues values = new ContentValues();
											// Refreshing login_time puts this account first in
											// later queries ordered by login_time DESC.
											values.put("login_time", Long.valueOf(System.currentTimeMillis()));

											selection = "account=? AND account_type!=0";
											selectionArgs = new String[] { name };
											db.update("account", values, selection, selectionArgs);
											// Stop at the first working token; errno is 0 here.
											break;
										}
									}
								}
							}
							cursor.moveToNext();
						}
					}
					else
						errno = 5099;

					// The credential path runs only when stored tokens gave no success and both a
					// name and a credential exist. A credential without a name ends with 5099.
					if ((errno != 0) && (!TextUtils.isEmpty(acc_name)) && (!TextUtils.isEmpty(credential)))
					{
						// fetchQt fills json, whose qt and qid are read below.
						errno = this.service.fetchQt(credential, result, json);
						if (errno == 0)
						{
							if ((TextUtils.isEmpty(authParams)) || ((errno = this.service.getAuthCode(authParams, json.optString("qt"), result, json)) == 0))
							{
								result[0] = this.service.getString(R.string.succeed_login);

								ContentValues values = new ContentValues();
								values.put("pkg_name", key);
								values.put("qt", json.optString("qt"));
								values.put("login_time", Long.valueOf(System.currentTimeMillis()));

								// Existing non-trial rows with this name are removed before the
								// fresh row is written.
								if (cursor.getCount() > 0)
								{
									db.delete("account", "account=? AND account_type!=0", new String[] { acc_name });
								}

								values.put("account", acc_name);
								// Any acc_type other than 1 or 2 is stored as 4.
								int accountType = 4;
								if (acc_type == 1)
									accountType = 1;
								else if (acc_type == 2)
									accountType = 2;

								values.put("account_type", Integer.valueOf(accountType));

								long qid = json.optLong("qid");
								// A row already holding this qid is updated, even under another
								// name or type; otherwise a new row is inserted with the qid.
								Cursor cur = db.query("account", AccountColumns.idByQidProjection, "qid=?", new String[] { String.valueOf(qid) }, null, null, null);

								try
								{
									if ((cur == null) || (cur.getCount() <= 0))
									{
										values.put("qid", qid);
										db.insert("account", null, values);
									}
									else
									{
										db.update("account", values, "qid=?", new String[] { String.valueOf(qid) });
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								finally
								{
									if (cur != null)
									{
										cur.close();
									}
								}
							}
						}

					}

				}
				catch (Exception e)
				{
					// Exceptions are only printed; errno keeps the last value assigned before the
					// throw.
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}

				db.close();

				// Written whenever parameters are valid, even on failure, with whatever json
				// collected.
				result[1] = json.toString();
			}
		}
		return errno;
	}

	/**
	 * Deletes every row named acc_name, of any account_type, after checking the caller's app key,
	 * and puts the deleted count in the message. When no row has that name it returns 0 with a
	 * zero count, without checking the app key.
	 */
	@Override
	public final int logout(String key, String acc_name, String sign, String[] result)
	{
		int errno = 0;

		if ((result == null) || (result.length < 2))
			errno = 99101;
		else
		{
			result[0] = this.service.getString(R.string.unknown_error_logout);
			if ((TextUtils.isEmpty(key)) || (TextUtils.isEmpty(sign)))
			{
				result[0] = this.service.getString(R.string.fail_wrong_parameter);
				errno = 4001;
			}
			else
			{
				DatabaseHelper dbh = new DatabaseHelper(this.service);
				SQLiteDatabase db = dbh.getWritableDatabase();

				Cursor cursor = db.query("account", AccountColumns.idProjection, "account=?", new String[] { acc_name }, null, null, null);

				// This value is kept only if an exception occurs before the branches below
				// reassign errno.
				errno = 5099;
				try
				{
					if ((cursor != null) && (cursor.getCount() > 0))
					{
						int uid = Binder.getCallingUid();
						errno = this.service.verifyAppKey(uid, key, sign, result);
						if (errno == 0)
						{
							// Unlike the other methods this delete has no account_type filter, so
							// trial rows with the name are removed too.
							int deleted = db.delete("account", "account=?", new String[] { acc_name });
							result[0] = this.service.getString(R.string.succeed_del_num, deleted);
						}
					}
					else
					{
						// Nothing to delete counts as success.
						errno = 0;
						result[0] = this.service.getString(R.string.succeed_del_num, 0);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
				db.close();
			}
		}
		return errno;
	}

	/**
	 * Registers through the service and stores the returned qid and qt locally. acc_type 4 or 1
	 * uses name-or-email registration, 2 uses mobile registration, and 0 creates or renews a trial
	 * account. Any other type leaves errno at 5099 and data empty. A non-empty tryAccount is the
	 * trial name being replaced: its rows are deleted and the name is saved in try_account of the
	 * new row.
	 */
	@Override
	public final int register(String key, String acc_name, String sign, int acc_type, String tryAccount, String registerParams, String[] result)
	{
		int errno = 5099;

		if ((result == null) || (result.length < 2))
			errno = 99101;
		else
		{
			result[0] = this.service.getString(R.string.unknown_error_register);
			if ((TextUtils.isEmpty(key)) || (TextUtils.isEmpty(sign)))
			{
				result[0] = this.service.getString(R.string.fail_wrong_parameter);
				errno = 4001;
			}
			else
			{
				JSONObject data = new JSONObject();

				if ((acc_type == 4) || (acc_type == 1))
				{
					errno = this.service.registerByNameOrEmail(registerParams, result, data);
					if (errno == 0)
					{
						result[0] = this.service.getString(R.string.succeed_register);
						try
						{
							data.put("account", acc_name);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						DatabaseHelper dbh = new DatabaseHelper(this.service);
						SQLiteDatabase db = dbh.getWritableDatabase();

						ContentValues values = new ContentValues();
						values.put("login_time", Long.valueOf(System.currentTimeMillis()));
						values.put("account", acc_name);
						values.put("account_type", Integer.valueOf(acc_name.contains("@") ? 1 : 4));
						values.put("pkg_name", key);
						values.put("qid", Long.valueOf(data.optLong("qid")));
						values.put("qt", data.optString("qt"));
						if (!TextUtils.isEmpty(tryAccount))
						{
							values.put("try_account", tryAccount);

							// Deleting rows that carry the trial name stops the trial from being
							// listed next to the new account.
							db.delete("account", "account=?", new String[] { tryAccount });
						}

						db.insert("account", null, values);

						db.close();
					}
				}
				else if (acc_type == 2)
				{
					errno = this.service.registerByMobile(registerParams, result, data);
					if (errno == 0)
					{
						result[0] = this.service.getString(R.string.succeed_register);

						DatabaseHelper dbh = new DatabaseHelper(this.service);
						SQLiteDatabase db = dbh.getWritableDatabase();

						ContentValues values = new ContentValues();
						values.put("login_time", Long.valueOf(System.currentTimeMillis()));
						// Mobile registration returns the account name in data, so acc_name is not
						// used here.
						values.put("account", data.optString("account"));
						values.put("account_type", Integer.valueOf(2));
						values.put("pkg_name", key);
						values.put("qid", Long.valueOf(data.optLong("qid")));
						values.put("qt", data.optString("qt"));
						if (!TextUtils.isEmpty(tryAccount))
						{
							values.put("try_account", tryAccount);

							db.delete("account", "account=?", new String[] { tryAccount });
						}

						db.insert("account", null, values);

						db.close();
					}
				}
				else if (acc_type == 0)
				{
					DatabaseHelper dbh = new DatabaseHelper(this.service);
					SQLiteDatabase db = dbh.getWritableDatabase();

					Cursor cursor = null;
					try
					{
						// Without tryAccount, the newest trial row's qt goes to tryRegister; with
						// no trial row stored, tryRegister gets null and a new row is inserted.
						if (TextUtils.isEmpty(tryAccount))
						{
							cursor = db.query("account", AccountColumns.fullProjection, "account_type=0", null, null, null, "login_time DESC, qid DESC");

							if ((cursor != null) && (cursor.moveToFirst()))
							{
								String qt = cursor.getString(3);

								errno = this.service.tryRegister(qt, registerParams, result, data);
								if (errno == 0)
								{
									result[0] = this.service.getString(R.string.succeed_register);
									data.put("is_try", "yes");

									ContentValues values = new ContentValues();
									values.put("login_time", Long.valueOf(System.currentTimeMillis()));
									values.put("pkg_name", key);
									values.put("account", data.optString("account"));
									values.put("qt", data.optString("qt"));
									values.put("qid", Long.valueOf(data.optLong("qid")));

									values.put("account_type", Integer.valueOf(0));
									values.put("try_account", data.optString("account"));

									// Rewrites the same row by id, so renewing keeps a single
									// trial row instead of adding another.
									db.update("account", values, "id=?", new String[] { String.valueOf(cursor.getInt(0)) });
								}

							}
							else
							{
								errno = this.service.tryRegister(null, registerParams, result, data);
								if (errno == 0)
								{
									result[0] = this.service.getString(R.string.succeed_register);
									data.put("is_try", "yes");

									ContentValues values = new ContentValues();
									values.put("login_time", Long.valueOf(System.currentTimeMillis()));
									values.put("pkg_name", key);
									values.put("account", data.optString("account"));
									values.put("qt", data.optString("qt"));
									values.put("qid", Long.valueOf(data.optLong("qid")));

									values.put("account_type", Integer.valueOf(0));
									values.put("try_account", data.optString("account"));

									db.insert("account", null, values);
								}
							}
						}
						else
						{
							// Matches on try_account, which both trial rows and accounts
							// registered from a trial carry, while the account column may have
							// changed.
							cursor = db.query("account", AccountColumns.fullProjection, "try_account=?", new String[] { tryAccount }, null, null, "login_time DESC, qid DESC");

							if ((cursor != null) && (cursor.moveToFirst()))
							{
								String account = cursor.getString(1);
								long qid = cursor.getLong(2);
								String qt = cursor.getString(3);
								// Still a trial account: renew it; otherwise it has been registered already
								if (tryAccount.equals(account))
								{
									errno = this.service.tryRegister(qt, registerParams, result, data);
									if (errno == 0)
									{
										result[0] = this.service.getString(R.string.succeed_register);
										data.put("is_try", "yes");

										ContentValues values = new ContentValues();
										values.put("login_time", Long.valueOf(System.currentTimeMillis()));
										values.put("pkg_name", key);
										values.put("account", data.optString("account"));
										values.put("qt", data.optString("qt"));
										values.put("qid", Long.valueOf(data.optLong("qid")));

										values.put("account_type", Integer.valueOf(0));
										values.put("try_account", data.optString("account"));

										db.update("account", values, "id=?", new String[] { String.valueOf(cursor.getInt(0)) });
									}
								}
								else
								{
									// Already converted: reports success with the registered name
									// and qid, without calling the service and without a qt.
									errno = 0;
									result[0] = this.service.getString(R.string.succeed_register);
									data.put("account", account);
									data.put("is_register", "yes");
									data.put("is_try", "no");
									data.put("qid", qid);
								}
							}
							else
							{
								// No row carries this trial name.
								errno = 5007;
								result[0] = this.service.getString(R.string.fail_account_not_exist);
							}

						}

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if (cursor != null)
						{
							cursor.close();
						}
					}

					db.close();
				}

				// Written for every type once parameters are valid, including unknown types where
				// data stays empty.
				result[1] = data.toString();
			}
		}
		return errno;
	}
}
