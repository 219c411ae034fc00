/*
 * Sends POST requests to the report server, each on its own HttpThread, and passes every reply or
 * failure to the shared PageDataResponse as JSON text. requestLogin must run first, because it
 * stores the server, account suite, user and password in static fields that later requests read.
 * Those requests send the account suite as post data and use the stored user and password for a
 * Basic Authorization header. The four fixed request types resolve their paths through
 * REQUEST_PATH_MAP, while detail requests take a caller-given path under "/api". Each request runs
 * on a separate thread, so replies can arrive in any order.
 */
package com.master.net;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PageDataRequest 
{
	/**
	 * Request types are the keys of REQUEST_PATH_MAP; LOGIN is the only one sent without the
	 * Authorization header.
	 */
	public static final int REQUEST_TYPE_LOGIN = 0;
	public static final int REQUEST_TYPE_TODAY_DATA = 1;
	public static final int REQUEST_TYPE_SCROLL_DATA = 2;
	public static final int REQUEST_TYPE_REPORT_LIST = 3;

	private static final String TAG = "PageDataRequest";
	
	/**
	 * Used as the server when requestLogin gets a null or empty one.
	 */
	private static final String URL_BASE = "https://report.example:8080/report";
	private static PageDataResponse mResponseHandler = PageDataResponse.getInstance();

	/**
	 * These stay null until requestLogin runs; a request sent before then builds a URL starting
	 * with "null", which fails and comes back as an error reply.
	 */
	private static String mAccountSuite;
	private static String mUserName;
	private static String mPassword;
	private static String mServer;

	private static final Map<Integer, String> REQUEST_PATH_MAP = new HashMap<Integer, String>();

	/**
	 * All use goes through the static methods.
	 */
	private PageDataRequest() {}

	static {
		REQUEST_PATH_MAP.put(REQUEST_TYPE_LOGIN, "/apilogin");
		REQUEST_PATH_MAP.put(REQUEST_TYPE_TODAY_DATA, "/api/v1/mobile/todayData");
		REQUEST_PATH_MAP.put(REQUEST_TYPE_SCROLL_DATA, "/api/v1/mobile/cellphone");
		REQUEST_PATH_MAP.put(REQUEST_TYPE_REPORT_LIST, "/api/v1/mobile/reportList");
	}

	public static void requestLogin(String server, String accountsuite, String username, String password) {
		mServer = ((server == null) || (server.length() <= 0)) ? URL_BASE : server;
        // The password and the Basic auth go over TLS unless the address asks for http:// itself
        if (!mServer.startsWith("http://") && !mServer.startsWith("https://")) {
            mServer = "https://" + mServer;
        }
        if (!mServer.endsWith("/report")) {
            mServer += "/report";
        }
        
		// These are stored so that later requests can send the account suite and build Basic auth;
		// the login itself sends them only in its post data.
		mAccountSuite = accountsuite;
		mUserName = username;
		mPassword = password;

		String data = "accountsuite=" + encode(accountsuite) + "&name=" + encode(username) + "&password=" + encode(password);
		sendRequest(REQUEST_TYPE_LOGIN, data);
	}

	// Form-encodes a value so that characters like '&' or '=' don't break the post data
	private static String encode(String value) {
		// A null value becomes the literal text "null" instead of throwing.
		if (value == null) {
			return "null";
		}
		try {
			// UnsupportedEncodingException is a checked exception, so it must be caught; the
			// fallback sends the value unencoded.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static void requestTodayData() {
		String data = "accountsuite=" + encode(mAccountSuite);
		sendRequest(REQUEST_TYPE_TODAY_DATA, data);
	}

	public static void requestScrollData() {
		String data = "accountsuite=" + encode(mAccountSuite);
		sendRequest(REQUEST_TYPE_SCROLL_DATA, data);
	}
	
	public static void requestReportList() {
		String data = "accountsuite=" + encode(mAccountSuite);
		sendRequest(REQUEST_TYPE_REPORT_LIST, data);
	}

	/**
	 * The url is appended as given; for example "/sales" gives mServer + "/api/sales". params goes
	 * in raw, so the caller must pass it already form-encoded, as in "a=1&b=2".
	 */
	public static void requestDetailData(String url, String params) {
	    String requestUrl = mServer + "/api" + url;
	    String requestData;
	    if ((params == null) || params.equals("")) {
	        requestData = "accountsuite=" + encode(mAccountSuite);
	    } else {
	        requestData = "accountsuite=" + encode(mAccountSuite) + "&" + params;
	    }
	    // Detail requests always carry the Authorization header.
	    new HttpThread(requestUrl, requestData, true).start();
	}

	private static void sendRequest(int requestType, String data) {
	    boolean useAuth = requestType != REQUEST_TYPE_LOGIN;
	    String requestUrl = mServer + REQUEST_PATH_MAP.get(requestType);
	    new HttpThread(requestUrl, data, useAuth).start();
	}

	/**
	 * Each request gets its own thread and connection, so no state is shared between requests
	 * except the static login fields.
	 */
	private static class HttpThread extends Thread
	{
	    private String  mRequestUrl;
	    private String  mPostData;
	    private boolean mUseAuth;
        /**
         * This is kept in a field so the finally block can disconnect it even when an exception
         * was thrown part way.
         */
        private HttpURLConnection mConn;

        HttpThread(String url, String postData, boolean useAuth) {
        	mRequestUrl = url;
            mPostData = postData;
            mUseAuth = useAuth;
        }
        
        public void run() {
            doSendRequest();
        }

        private void doSendRequest() {
            DataOutputStream output = null;
            InputStream input = null;
            
            try {

                Log.d(TAG, "Open HTTP connection: " + mRequestUrl);
                mConn = (HttpURLConnection) (new URL(mRequestUrl)).openConnection();
                // Output must be enabled before getOutputStream can send a POST body.
                mConn.setDoOutput(true);
                mConn.setUseCaches(false);
                mConn.setRequestMethod("POST");

                if (mUseAuth) {
                    String userAndPass = mUserName + ":" + mPassword;
                    // NO_WRAP keeps a newline out of the header value; for example "u:p" gives
                    // "Basic dTpw".
                    String basicAuth = "Basic " + new String(Base64.encode(userAndPass.getBytes(), Base64.NO_WRAP));
                    mConn.setRequestProperty("Authorization", basicAuth);
                }
                // This counts chars, which matches the bytes sent, because writeBytes below writes
                // one byte (the low eight bits) per char.
                mConn.setRequestProperty("Content-Length", String.valueOf(mPostData.length()));

                // The login post data carries the password, so it is not logged
                Log.v(TAG, "Send the request with post data: " + (mUseAuth ? mPostData : "<hidden>"));
                
                output = new DataOutputStream(mConn.getOutputStream());
                output.writeBytes(mPostData);

                Log.v(TAG, "Get the response...");
                // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so the check
                // below catches other non-200 codes such as 204.
                input = new BufferedInputStream(mConn.getInputStream());

                int status = mConn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Error response code: " + status);
                    // Throwing here sends the failure through the catch block, so listeners get an
                    // error reply instead of silence.
                    throw new IOException("HTTP " + status);
                }

                // Parse the response
                BufferedReader cis = new BufferedReader(new InputStreamReader((InputStream) mConn.getContent()));
                // Lines are rejoined with "\n", decoded with the platform default charset.
                StringBuilder jObjBuffer = new StringBuilder();
                String temp = "";
                while ((temp = cis.readLine()) != null) {
                    jObjBuffer.append(temp).append("\n");
                }
                // The reply is handled on this background thread, so listener callbacks run off
                // the UI thread.
                mResponseHandler.receivePageData(jObjBuffer.toString());

            } catch (Exception e) {
                // A bad URL, an I/O failure or a non-200 status all end here; the reply looks like
                // {"error":"连接服务器失败: java.io.IOException: HTTP 500"}.
                Log.e(TAG, "Exception raised when open the connection!");
                e.printStackTrace();
                // The listeners hear of the failure, so a screen that waits for this reply stops
                mResponseHandler.receivePageData("{\"error\":" + JSONObject.quote("连接服务器失败: " + e) + "}");

            } finally {
                // Close errors are ignored so that disconnect below still runs.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ioe) {

                }
                // This is null when building the URL or opening the connection threw.
                if (mConn != null) {
                    mConn.disconnect();
                }
            }

        }
	}
	

}
