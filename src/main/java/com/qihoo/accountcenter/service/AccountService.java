/*
 * An Android bound service that hands clients an AIDL stub and carries out account operations over
 * HTTP for it. verifyAppKey ties a caller's uid to a package and its signing keys through
 * getSignatureKeys and md5Hex, then checks them against a 24-hour SQLite cache before asking the
 * server. The login and registration methods each take an HttpHelper instance, send one request
 * (registerByMobile polls), and parse the JSON body and Set-Cookie headers into a "qt" cookie
 * string plus user fields. Results come back through out-parameters: errorMsg[0] holds the message
 * and the caller's JSONObject receives the data. The int return is 0 on success.
 */
package com.qihoo.accountcenter.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.text.TextUtils;

import com.qihoo.accountcenter.R;
import com.qihoo.accountcenter.aidl.IAccountService;
import com.qihoo.accountcenter.db.DatabaseHelper;
import com.qihoo.accountcenter.http.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends Service {
	
	/**
	 * One stub is built with the service and given this instance. onBind returns it to every
	 * client, whatever the Intent says.
	 */
	private IAccountService.Stub binder = new AccountBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Base of the account server's URLs; the system property "accountcenter.server" points it elsewhere.
	 */
	private static String accountServer() {
		// The property is read on every request, so a change applies to the next call without
		// restarting the service.
		return System.getProperty("accountcenter.server", "https://openapi.example");
	}
	
	/**
	 * Check if the application is authorized.
	 */
	int verifyAppKey(int appUid, String appName, String appKey, String[] errMsg) {
		
		int errno;
		String[] publicKeys;
		
		// The message and errno are preset to the failure values so that every exit path reports
		// unauthorized. errMsg[0] is not reset on success, so callers must test the return value.
		errMsg[0] = "unauthorized";
		errno = 99102;
		// This is null when the uid does not own appName, and the method then returns before the
		// database is opened.
		publicKeys = getSignatureKeys(appUid, appName);
		if(publicKeys == null) {
			return errno;
		}
		
		final int len = publicKeys.length;
		
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor c;
		
		// Cache pass: a row matching package, key and one signature hash, stamped within the last
		// 24 hours, authorizes the app with no network call.
		for(int i = 0;i < len;i++) {
			
			if(TextUtils.isEmpty(publicKeys[i])) {
				continue;
			}
			
			// Column 0 of the projection is read as the verify time, in milliseconds, as written
			// at 164.
			c = db.query("verify", VerifyTimeColumns.verifyTimeProjection, 
					 "pkg_name=? AND app_key=? AND public_key=?", new String[] {appName, appKey, publicKeys[i]}, null, null, null);
			
			if(c != null) {
				
				try {
					if (!c.moveToFirst()) {
						// A continue inside the try still runs the finally block, so the cursor is
						// closed on every path.
						continue;
					}
					long verifyTime = c.getLong(0);
					// 24*60*60*1000 is 86,400,000 ms, and the l suffix keeps the arithmetic in
					// long. A row stored 25 hours ago gives 90,000,000, which is greater, so it is
					// skipped.
					if ((System.currentTimeMillis() - verifyTime) > 24 * 60 * 60 * 1000l) {
						continue;
					}
					// A negative difference, meaning a stored time later than now, does not count
					// as valid.
					if (System.currentTimeMillis() - verifyTime >= 0)
						errno = 0;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(c != null) {
						c.close();
					}
				}
				
				if(errno == 0) {
					break;
				}
				
			}
			
		}
		
		// The network pass runs only if no cached row passed.
		if(errno != 0) {
			
			// Every cached row for this package and key is dropped first. A key the server now
			// refuses therefore leaves no rows behind, and a newly verified key ends up as the
			// only row.
			db.delete("verify", "pkg_name=? AND app_key=?", new String[] {appName, appKey});
			
			// Non-empty hashes are sent one at a time. The first one the server answers "verified"
			// is stored with the current time and ends the loop.
			for(int i = 0;i < len;i++) {
				
				if(TextUtils.isEmpty(publicKeys[i])) {
					continue;
				}
				
				InputStream is = null;
				HttpHelper http = null;
				try {
					
					// The helper is taken per attempt and released in the finally block of that
					// same attempt.
					http = HttpHelper.getInstance();
					
					HttpPost httpPost = new HttpPost(accountServer() + "/internal/verify_mobile_app.json");
					
					// set Header
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httpPost.setHeader("Charset", "UTF8");
					
					// set Entity
			        List<NameValuePair> params = new ArrayList<NameValuePair>();
			        // The form field app_name carries appKey, not the package name.
			        params.add(new BasicNameValuePair("app_name", appKey));
			        params.add(new BasicNameValuePair("public_key", publicKeys[i]));
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF8"));
					
					HttpResponse response = http.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						is = response.getEntity().getContent();
						String result = readString(is);
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.optString("ret");
						// The check ignores case. A non-200 status, any other ret value, or an
						// exception leaves errno at 99102 and moves on to the next key.
						if("verified".equalsIgnoreCase(ret)) {
							
							errno = 0;
							
							ContentValues values = new ContentValues();
							values.put("pkg_name", appName);
							values.put("app_key", appKey);
							values.put("public_key", publicKeys[i]);
							values.put("verify_time", System.currentTimeMillis());
							db.insert("verify", null, values);
							
							break;
							
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(http != null) {
						http.release();
					}
				}
				
			}
		}
		
		// The database is closed on every path that opened it.
		db.close();
		return errno;
	}
	
	/**
	 * Check to ensure the user qt remain valid.
	 */
	int verifyQt(String qt, String[] errorMsg) {
		
		// 5099 is what comes back when qt is empty, the status is not 200, or an exception is
		// caught.
		int errno = 5099;
		String errmsg = getString(R.string.unknown_error_check_qt);
		errorMsg[0] = errmsg;
		
		if(!TextUtils.isEmpty(qt)) {
			
			HttpHelper http = HttpHelper.getInstance();
			HttpGet httpGet = new HttpGet(accountServer() + "/internal/verify_q_t.json");
			
			// set Header
			httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpGet.setHeader("Charset", "UTF8");
			// qt is sent verbatim as the Cookie header, so it must already be in cookie form, such
			// as "Q=..;T=.." from fetchQt or registerByMobile.
			httpGet.setHeader("Cookie", qt);
			
			InputStream is = null;
			try {
				
				HttpResponse response = http.execute(httpGet);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					is = response.getEntity().getContent();
					String result = readString(is);
					JSONObject jsonObject = new JSONObject(result);
					// ret doubles as the error text. Any value other than "verified" yields
					// 4010207, with ret (possibly empty) placed in errorMsg[0].
					errmsg = jsonObject.optString("ret");
					if("verified".equalsIgnoreCase(errmsg)) {
						errno = 0;
					}
					else {
						errno = 4010207;
						errorMsg[0] = errmsg;
					}
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(http != null) {
					http.release();
				}
			}
		}
		
		return errno;
	}
    
    /**
     * Returns the MD5 of data as 32 uppercase hex characters, or null if MD5 is unavailable.
     */
    private static String md5Hex(byte[] data) {
		String md5Hex = null;
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(data);
			byte[] temp = messagedigest.digest();
			char[] chars = new char[] { '0', '1', '2', '3', '4', '5', '6',
					'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuilder sb = new StringBuilder(temp.length * 2);
			for (int i = 0; i < temp.length; i++) {
				// Masking before the shift avoids sign extension. Byte 0xA7 (-89) gives 0xA0>>>4 =
				// 10, so 'A', then 0x07 gives '7'.
				sb.append(chars[(temp[i] & 0xF0) >>> 4]);
				sb.append(chars[temp[i] & 0x0F]);
			}
			md5Hex = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5Hex;
	}
    
    /**
     * Read a response body to its end.
     */
    private static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		// Every chunk is collected before decoding, so a multibyte UTF-8 character split across
		// two 1024-byte reads still decodes correctly.
		while((count = is.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toString("UTF8");
    }
    
    /**
     * Obtain the application's public key(s).
     */
    private String[] getSignatureKeys(int appUid, String appName) {
    	String[] publicKeys = null;
    	PackageManager packageManager = getPackageManager();
    	// These are all packages sharing the uid. The result is null when the uid is unknown.
    	String[] pkgNames = packageManager.getPackagesForUid(appUid);
    	if(pkgNames == null) {
    		return null;
    	}
    	boolean matched = false;
		for(String pkgName : pkgNames) {
			// The claimed name must be one of the uid's packages, compared without case. Otherwise
			// no keys are returned, which binds appName to the calling process.
			if(appName.equalsIgnoreCase(pkgName)) {
				matched = true;
				break;
			}
		}
		if(!matched) {
			appName = null;
		}
		if(!TextUtils.isEmpty(appName)) {
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(appName, PackageManager.GET_SIGNATURES);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// There is one entry per signing certificate. The hash covers the certificate's
				// encoded public key, not the whole certificate.
				int j = packageInfo.signatures.length;
				publicKeys = new String[j];
				for(int i = 0;i < j;i++) {
					Certificate cert = cf.generateCertificate(new ByteArrayInputStream(packageInfo.signatures[i].toByteArray()));
					publicKeys[i] = md5Hex(cert.getPublicKey().getEncoded());
				}
				
			} catch (PackageManager.NameNotFoundException e) {
				// On either exception the result may be null or an array with null tail entries.
				// verifyAppKey skips empty entries.
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			}
		}
		return publicKeys;
    }
	
	final int getAuthCode(String url, String qt, String[] errorMsg, JSONObject jsonObject) {
		
		int errno = 5099;
		String errmsg = getString(R.string.unknown_error_get_auth_code);
		errorMsg[0] = errmsg;
		
		HttpHelper http = HttpHelper.getInstance();
		HttpPost post = new HttpPost(url);
		
		// set Header
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setHeader("Charset", "UTF8");
		post.setHeader("Cookie", qt);
		
		// set Entity
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The form body is a single pair, authorize=sdk_by_cookie, and the session travels in the
        // Cookie header.
        params.add(new BasicNameValuePair("authorize", "sdk_by_cookie"));
		
		try {
			
			post.setEntity(new UrlEncodedFormEntity(params, "UTF8"));
			
			HttpResponse response = http.execute(post);
			
			// Success comes only as a 302 redirect, whose Location query is parsed. For
			// "..?code=ab12&state=x_1", auth_code is "ab12" and state is "x_1".
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				String location = response.getFirstHeader("Location").getValue();
				
				Pattern pattern = Pattern.compile("[?&]code=([0-9a-zA-Z]*)");
				Matcher matcher = pattern.matcher(location);
				if(matcher.find()) {
					jsonObject.put("auth_code", matcher.group(1));
					// errno becomes 0 only when a code is found. A 302 without one leaves 5099,
					// and state is optional.
					errno = 0;
				}
				
				pattern = Pattern.compile("[?&]state=([0-9a-zA-Z_]*)");
				matcher = pattern.matcher(location);
				if(matcher.find()) {
					jsonObject.put("state", matcher.group(1));
				}
			}
			else {
				// Any status other than 302 is treated as an invalid qt.
				errno = 4010207;
				errorMsg[0] = getString(R.string.fail_invalid_qt);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(http != null) {
				http.release();
			}
		}
		
		return errno;
		
	}
	
	final int fetchQt(String url, String[] errorMsg, JSONObject jsonObject) {
		int errno = 5099;
		String errmsg = getString(R.string.unknown_error_get_qt);
		errorMsg[0] = errmsg;
		
		HttpHelper http = HttpHelper.getInstance();
		HttpGet httpGet = new HttpGet(url);
		
		// set Header
		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpGet.setHeader("Charset", "UTF8");
		
		InputStream is = null;
		try {
			
			HttpResponse response = http.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				String result = readString(is);
				JSONObject reply = new JSONObject(result);
				// getInt throws if errno is missing. That is caught and leaves errno at 5099.
				errno = reply.getInt("errno");
				if(errno == 0) {
					// errno is reset so that server success counts only if a Q or T cookie also
					// arrives.
					errno = 5099;
					String qt = "";
					Header[] headers = response.getHeaders("set-cookie");
					for(int i = 0, len = headers.length;i < len;i++) {
						String cookie = headers[i].getValue();
						// Within one header Q= is looked for first. T= is tried only when Q= is
						// absent.
						int index = cookie.indexOf("Q=");
						if(index < 0) {
							index = cookie.indexOf("T=");
						}
						if(index >= 0) {
							// Each piece keeps its trailing ';'. Headers "Q=aa; path=/" and "T=bb;
							// path=/" build "Q=aa;T=bb;", and 436 trims this to "Q=aa;T=bb".
							qt += cookie.substring(index, cookie.indexOf(";", index) + 1);
						}
					}
					
					JSONObject user = reply.optJSONObject("user");
					if(user != null) {
						// The whole user object becomes fields. qid falls back to 0 through
						// optLong when missing.
						jsonObject.put("fields", user);
						jsonObject.put("qid", user.optLong("qid"));
					}
					
					if(!TextUtils.isEmpty(qt)){
						errno = 0;
						jsonObject.put("qt", qt.substring(0, qt.length() - 1));
					}
				}
				else {
					// The server's nonzero errno is returned as is, with its errmsg or a local
					// fallback text.
					errmsg = reply.optString("errmsg");
					if(TextUtils.isEmpty(errmsg)) {
						errmsg = getString(R.string.fail_invalid_username_or_pwd);
					}
					errorMsg[0] = errmsg;
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(http != null) {
				http.release();
			}
		}
		
		return errno;
	}
	
	final int tryRegister(String qt, String url, String[] errMsg, JSONObject jsonObject) {
		
		int errno = 5099;
		String errmsg = getString(R.string.unknown_error_try);
		errMsg[0] = errmsg;
		
		HttpHelper http = HttpHelper.getInstance();
		HttpGet httpGet = new HttpGet(url);
		
		// set Header
		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpGet.setHeader("Charset", "UTF8");
		// The cookie is attached only when a qt exists, so a first trial registration can be made
		// without one.
		if(!TextUtils.isEmpty(qt)) {
			httpGet.setHeader("Cookie", qt);
		}
		
		InputStream is = null;
		try {
			
			HttpResponse response = http.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// fetch response json string
				is = response.getEntity().getContent();
				JSONObject obj = new JSONObject(readString(is));
				
				// These are filled on any 200 reply, with "" or 0 for missing keys, even when no
				// try_id cookie arrives.
				jsonObject.put("account", obj.optString("name"));
				jsonObject.put("qid", obj.optLong("id"));
				jsonObject.put("is_register", obj.optString("is_register"));
				
				String tryId = null;
				// fetch the try_id cookie
				Header[] headers = response.getHeaders("set-cookie");
				int i = 0;
				// The first header containing try_id= wins.
				for(int len = headers.length;i < len;i++) {
					String cookie = headers[i].getValue();
					int index = cookie.indexOf("try_id=");
					if(index < 0) {
						continue;
					}
					// Unlike fetchQt, the ';' is excluded. "try_id=xyz; path=/" stores qt
					// "try_id=xyz".
					tryId = cookie.substring(index, cookie.indexOf(";", index));
					break;
				}
				
				// Success requires the try_id cookie. Without it errno stays 5099, although
				// account, qid and fields are still set.
				if(!TextUtils.isEmpty(tryId)) {
					errno = 0;
					jsonObject.put("qt", tryId);
				}
				
				JSONObject fields = new JSONObject();
				fields.put("head_pic", obj.optString("avatar"));
				jsonObject.put("fields", fields);
				
			}
			else {
				// Any status other than 200 maps to 99110.
				errno = 99110;
				errmsg = getString(R.string.fail_try_reg_fail);
				errMsg[0] = errmsg;
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(http != null) {
				http.release();
			}
		}
		
		return errno;
		
	}
	
	/**
	 * Follows the same flow as fetchQt, except that user data is read from "data" rather than
	 * "user".
	 */
	final int registerByNameOrEmail(String url, String[] errMsg, JSONObject jsonObject) {
		
		int errno = 5099;
		String errmsg = getString(R.string.unknown_error_name_or_email);
		errMsg[0] = errmsg;
		
		HttpHelper http = HttpHelper.getInstance();
		HttpGet httpGet = new HttpGet(url);
		
		// set Header
		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpGet.setHeader("Charset", "UTF8");
		
		InputStream is = null;
		try {
			
			HttpResponse response = http.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				String result = readString(is);
				JSONObject reply = new JSONObject(result);
				// A missing errno throws, is caught, and returns 5099.
				errno = reply.getInt("errno");
				if(errno == 0) {
					// As in fetchQt, success also needs a Q or T cookie, and the trailing ';' is
					// trimmed at 601.
					errno = 5099;
					String qt = "";
					Header[] headers = response.getHeaders("set-cookie");
					for(int i = 0, len = headers.length;i < len;i++) {
						String cookie = headers[i].getValue();
						int index = cookie.indexOf("Q=");
						if(index < 0) {
							index = cookie.indexOf("T=");
						}
						if(index >= 0) {
							qt += cookie.substring(index, cookie.indexOf(";", index) + 1);
						}
					}
					
					JSONObject data = reply.optJSONObject("data");
					if(data != null) {
						jsonObject.put("fields", data);
						jsonObject.put("qid", data.optLong("qid"));
					}
					
					if(!TextUtils.isEmpty(qt)){
						errno = 0;
						jsonObject.put("qt", qt.substring(0, qt.length() - 1));
					}
				}
				else {
					errmsg = reply.optString("errmsg");
					if(TextUtils.isEmpty(errmsg)) {
						errmsg = getString(R.string.fail_name_or_email_reg_fial);
					}
					errMsg[0] = errmsg;
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(http != null) {
				http.release();
			}
		}
		
		return errno;
	}
	
	final int registerByMobile(String url, String[] errMsg, JSONObject jsonObject) {
		
		int errno = 5099;
		String errmsg = getString(R.string.unknown_error_mobile);
		errMsg[0] = errmsg;
		
		// The same request is reused for every poll.
		HttpGet httpGet = new HttpGet(url);
		
		// set Header
		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpGet.setHeader("Charset", "UTF8");
		
		// Polling lasts up to 60 seconds with a 5-second pause, so about twelve requests are made.
		// Request time counts toward the limit because the clock is read after each pause.
		long startTime = System.currentTimeMillis();
		long respTime = startTime;
		
		// On timeout the last errno is returned. That may be a pending code (1020302 or 9999)
		// rather than a failure code.
		while(respTime - startTime < 60000) {
			
			InputStream is = null;
			HttpHelper http = null;
			try {
				
				http = HttpHelper.getInstance();
				
				HttpResponse response = http.execute(httpGet);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					is = response.getEntity().getContent();
					String result = readString(is);
					
					JSONObject reply = new JSONObject(result);
					
					// Two reply shapes are handled: a top-level errno with a nested data.errno, or
					// a "ret" object carrying regist_errno.
					if(reply.has("errno")) {
						errno = reply.optInt("errno", 5099);
						if(errno == 0) {
							// A missing data object throws. That is caught and polling continues.
							JSONObject data = reply.getJSONObject("data");
							errno = data.optInt("errno", 5099);
							if (errno == 0) {

								jsonObject.put("account", data.optString("mobile"));
								jsonObject.put("qid", data.optLong("qid"));
			
								String q = data.optString("q");
								String t = data.optString("t");
			
								// The cookie is built from URL-encoded values. q "a b" and t "c"
								// give "Q=a+b;T=c", with no trailing ';'.
								String qt = "Q=".concat(URLEncoder.encode(q, "UTF8")).concat(";").concat("T=").concat(URLEncoder.encode(t, "UTF8"));
			
								jsonObject.put("qt", qt);
								jsonObject.put("fields", data);
			
								break;
			
							}
							// 1020302: not finished yet, poll again
							else if(errno != 1020302){
								errmsg = data.optString("errmsg");
								errMsg[0] = errmsg;
								break;
							}
						}
						else {
							// A nonzero top-level errno stops at once, using the top-level errmsg.
							errmsg = reply.optString("errmsg");
							errMsg[0] = errmsg;
							break;
						}
					}
					else {
						// A reply with neither errno nor ret throws here, and polling continues.
						reply = reply.getJSONObject("ret");
						errno = reply.optInt("regist_errno", 5099);
						if(errno == 0) {
							jsonObject.put("account", reply.optString("mobile_phone_number"));
							jsonObject.put("qid", reply.optLong("qid"));

							String q = reply.optString("q");
							String t = reply.optString("t");

							String qt = "Q=".concat(URLEncoder.encode(q, "UTF8")).concat(";").concat("T=").concat(URLEncoder.encode(t, "UTF8"));

							jsonObject.put("qt", qt);

							break;
						}
						else if(errno == 9999){
							// not finished yet, poll again
						}
						else {
							// Any regist_errno other than 0 or 9999 ends polling with a generic
							// SMS failure message.
							errmsg = getString(R.string.fail_sms_reg_fail);
							errMsg[0] = errmsg;
							break;
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(http != null) {
					http.release();
				}
			}

			// A break skips the pause, so a final answer returns at once. Non-200 replies, pending
			// codes and caught exceptions all reach this wait and retry. wait must hold the
			// service's monitor, and a notify on this object would cut the pause short.
			synchronized (this) {
				try {
					this.wait(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			respTime = System.currentTimeMillis();
		}
		
		return errno;
	}
	
}
