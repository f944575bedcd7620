/*
 * Reads the activity result of the Facebook ProxyAuth screen started by FacebookLogin's fallback
 * path and turns it into one ResponseCallback reply: a profile fetch, a 401 or an error.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result listener class of ProxyAuth.
 *
 */
final class ProxyAuthResultListener implements RalnevanWebManager.ActivityResultListener {
	final RalnevanWebNativeApi.ResponseCallback callback;
	
	ProxyAuthResultListener(final RalnevanWebNativeApi.ResponseCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1234 is the request code FacebookLogin passes to startActivityForResult; other results
		// are ignored.
		if (requestCode != 1234) {
			return;
		}
		
		DebugLog.logDebug(FacebookLogin.TAG, "requestCode : " + requestCode);
		DebugLog.logDebug(FacebookLogin.TAG, "resultCode : " + resultCode);
		JSONObject json = new JSONObject();
		
		// A result without an intent answers 401.
		if (data == null) {
			try {
				json.put("error", "Press buck button");
				callback.onResult("401", json);
			} catch (JSONException e) {
				callback.onError(e);
			}
			return;
		}
		
		Bundle extras = data.getExtras();
		
		if(extras == null) {
			callback.onError(new Exception("Extras is null"));
			return;
		}
		
		for (String key : extras.keySet()) {
			// Values are read with getString, so a non-string extra logs as null.
			String value = extras.getString(key);
			// The access token is not written to the log.
			if ("access_token".equals(key)) {
				value = "***";
			}
			DebugLog.logDebug(FacebookLogin.TAG, key + " : " + value);
		}
		
		// A token leads to the profile fetch. An error_code equal to the String "200" answers 401,
		// any other error_code goes to onError, and no key at all goes to onError.
		if(extras.containsKey("access_token")) {
			FacebookLogin.fetchProfile(extras.getString("access_token"), callback);
		} else if(extras.containsKey("error_code")) {
			if("200".equals(extras.get("error_code"))) {
				try {
					json.put("error", "No Authorized by user");
					callback.onResult("401", json);
				} catch (JSONException e) {
					callback.onError(e);
				}
			} else {
				callback.onError(new Exception("Not user_denied"));
			}
		} else {
			callback.onError(new Exception("No access token"));
		}
  }
}
