/*
 * Stores one sign-in account as five strings and keeps a current account and a history of accounts
 * in the app's private "accounts" SharedPreferences, each account as a JSON object. The history is
 * kept as one JSON array string. Each change reads that whole array, edits the list and writes it
 * all back. Nothing is cached between calls. Stored text that fails to parse is logged and read as
 * empty rather than thrown.
 */
package com.master.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sign-in account: a display name, the server and the account suite, user name and password.
 */
public class AccountInfo {

	/**
	 * Set only by the constructor. Accounts built by fromJson get an empty string for any key that
	 * is absent.
	 */
	private String mAccountName;
	private String mServer;
	private String mAccountSuite;
	private String mUserName;
	private String mPassword;

	public AccountInfo(String accountName, String server, String accountSuite,
			String userName, String password) {
		mAccountName = accountName;
		mServer = server;
		mAccountSuite = accountSuite;
		mUserName = userName;
		mPassword = password;
	}

	public String getAccountName() { return mAccountName; }
	public String getServer() { return mServer; }
	public String getAccountSuite() { return mAccountSuite; }
	public String getUserName() { return mUserName; }
	public String getPassword() { return mPassword; }

	/**
	 * Keeps the current account and the history of signed-in accounts in SharedPreferences.
	 */
	public static class AccountHelper {
		private static final String TAG = "AccountHelper";
		private static final String PREFS_NAME = "accounts";
		private static final String KEY_CURRENT = "current";
		private static final String KEY_HISTORY = "history";

		private AccountHelper() {}

		public static void saveAsCurrentAccount(Context ctx, AccountInfo account) {
			// commit() writes before it returns, on the calling thread, and replaces whatever
			// current account was stored before.
			prefs(ctx).edit().putString(KEY_CURRENT, toJson(account).toString()).commit();
		}

		/** Never null: an account with empty fields when none is stored. */
		public static AccountInfo getCurrentAccount(Context ctx) {
			try {
				// An absent key yields "{}", which parses to an object with no keys, so fromJson
				// returns an account whose five fields are all empty strings.
				return fromJson(new JSONObject(prefs(ctx).getString(KEY_CURRENT, "{}")));
			} catch (JSONException e) {
				Log.e(TAG, "Stored current account is not readable", e);
				return fromJson(new JSONObject());
			}
		}

		/** Adds the account to the end of the history, replacing an entry for the same user. */
		public static void saveAsHistoryAccount(Context ctx, AccountInfo account) {
			// Removing before appending moves a re-saved account to the end. For example, history
			// [A, B] plus a new A gives [B, A], and the account name and password are taken from
			// the new A.
			List<AccountInfo> accounts = getHistoryAccountList(ctx);
			remove(accounts, account);
			accounts.add(account);
			saveHistory(ctx, accounts);
		}

		/** The history in saved order. */
		public static List<AccountInfo> getHistoryAccountList(Context ctx) {
			List<AccountInfo> accounts = new ArrayList<AccountInfo>();
			try {
				// An absent key yields an empty array and so an empty list. If an element is not
				// an object, the loop stops there and the accounts read before it are returned.
				JSONArray array = new JSONArray(prefs(ctx).getString(KEY_HISTORY, "[]"));
				for (int i = 0; i < array.length(); i++) {
					accounts.add(fromJson(array.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Log.e(TAG, "Stored account history is not readable", e);
			}
			return accounts;
		}

		public static void removeHistoryAccount(Context ctx, AccountInfo account) {
			List<AccountInfo> accounts = getHistoryAccountList(ctx);
			// Only server, suite and user name are compared, so the name and password passed in
			// need not match the stored ones.
			remove(accounts, account);
			saveHistory(ctx, accounts);
		}

		/** Entries with the same server, account suite and user name stand for the same account. */
		private static void remove(List<AccountInfo> accounts, AccountInfo account) {
			// Walks backwards so that removing index i does not shift entries still to be checked.
			// Every match is dropped, not only the first.
			for (int i = accounts.size() - 1; i >= 0; i--) {
				AccountInfo a = accounts.get(i);
				if (a.mServer.equals(account.mServer) && a.mAccountSuite.equals(account.mAccountSuite)
						&& a.mUserName.equals(account.mUserName)) {
					accounts.remove(i);
				}
			}
		}

		private static void saveHistory(Context ctx, List<AccountInfo> accounts) {
			JSONArray array = new JSONArray();
			for (AccountInfo a : accounts) {
				array.put(toJson(a));
			}
			prefs(ctx).edit().putString(KEY_HISTORY, array.toString()).commit();
		}

		private static SharedPreferences prefs(Context ctx) {
			return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		/**
		 * JSONObject.put with a null value removes the key instead of storing it, and fromJson
		 * then reads that field back as an empty string.
		 */
		private static JSONObject toJson(AccountInfo a) {
			JSONObject o = new JSONObject();
			try {
				o.put("accountName", a.mAccountName);
				o.put("server", a.mServer);
				o.put("accountSuite", a.mAccountSuite);
				o.put("userName", a.mUserName);
				o.put("password", a.mPassword);
			} catch (JSONException e) {
				Log.e(TAG, "Account not stored", e);
			}
			return o;
		}

		private static AccountInfo fromJson(JSONObject o) {
			return new AccountInfo(o.optString("accountName"), o.optString("server"),
					o.optString("accountSuite"), o.optString("userName"), o.optString("password"));
		}
	}
}
