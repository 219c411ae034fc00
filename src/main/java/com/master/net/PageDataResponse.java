/*
 * Dispatches server replies to the registered listeners through a single instance. PageDataRequest
 * threads pass in the raw text, which is parsed as a JSON object. A "result" of "true" is sent to
 * each listener's OnDataReceived, an "error" text goes to OnErrorReceived, and a reply with
 * neither is dropped. Registering, unregistering and delivering share the instance lock, so the
 * list cannot change during delivery.
 */
package com.master.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PageDataResponse {

	private static final String TAG = "PageDataResponse";
	/**
	 * This is created on the first getInstance call.
	 */
	private static PageDataResponse mInstance = null;
	/**
	 * It stays null until the first registration; until then, replies are parsed but reach no one.
	 */
	private List<PageDataListener> mDataListeners;

	public interface PageDataListener {
		public void OnDataReceived(JSONObject resultJson);
		public void OnErrorReceived(String errorMsg);
	}

	private PageDataResponse() {
	}

	public static PageDataResponse getInstance() {
		if (mInstance == null) {
			mInstance = new PageDataResponse();
		}

		return mInstance;
	}

	public synchronized void registerDataListener(PageDataListener listener) {
	    Log.d(TAG, "registerDataListener...");
	    
		if (mDataListeners == null) {
			mDataListeners = new ArrayList<PageDataListener>();
		}
		// Duplicate registrations are ignored, so each listener hears each reply once.
		if (!mDataListeners.contains(listener)) {
		    Log.v(TAG, "added the listener into the list. " + listener);
			mDataListeners.add(listener);
		}
	}

	public synchronized void unregisterDataListener(PageDataListener listener) {
		if (mDataListeners != null) {
		    Log.d(TAG, "remove the listener " + listener);
			// Removing a listener that was never registered has no effect.
			mDataListeners.remove(listener);
		}
	}

	// Each request's HTTP thread delivers its reply here: one reply at a time, so listeners that
	// count replies see each one, and the list does not change while it is walked.
	synchronized void receivePageData(String pageData) {

	    Log.v(TAG, "Received the response: " + pageData);
	    
	    try {
    		// Parse the JSON response:
	        JSONTokener jTok = new JSONTokener(pageData);
    		// The cast throws when the top-level value is not an object, such as an array; empty
    		// text throws too, and both are logged below.
    		JSONObject jObj = (JSONObject) jTok.nextValue();

    		// Android's getString converts values to text, so both "result":true and
    		// "result":"true" match here.
    		if (jObj.has("result") && jObj.getString("result").equals("true")) {
    	         if (mDataListeners != null) {
                     for (PageDataListener listener : mDataListeners) {
                         listener.OnDataReceived(jObj);
                     }
                 }

            }
    		else if (jObj.has("error")) {
    		    if (mDataListeners != null) {
                    for (PageDataListener listener : mDataListeners) {
                        listener.OnErrorReceived(jObj.getString("error"));
                    }
                }
    		}
	    }
	    catch (Exception e) {
            // An exception thrown by a listener also lands here and stops delivery to the
            // listeners after it.
            Log.e(TAG, "Exception raised when parsing the json data");
            e.printStackTrace();
	    }
	}
}
