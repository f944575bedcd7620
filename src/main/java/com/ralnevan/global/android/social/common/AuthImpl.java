/*
 * Backs the Auth API: the static initializer registers a new instance with Auth.setBackend, and
 * from then on token authorization is sent to WWAuth while user upgrade opens the
 * RalnevanWebManager USER_UPGRADE page. The token call takes its client factory and first app
 * config value from the RalnevanImpl singleton and its app key from Ralnevan. Both upgrade methods
 * first require Ralnevan to be initialized and then turn the web page's dismissable status into a
 * cancelable one. Results reach the caller only through its callback, and parameter and
 * initialization failures are reported there too.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.social.WWAuth;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.HashMap;
import java.util.List;

public final class AuthImpl extends SocialBase implements AuthService {
	
	public AuthImpl() {
	}
	
	/**
	 * implements com.ralnevan.global.android.social.common.AuthService
	 */
	public void authorizeToken(String token, final Auth.IAuthorizeTokenCallback callback) {
		// InvalidParameterException from WWAuth.authorizeToken is caught here so a bad token ends
		// in an error callback instead of escaping to the caller.
		try {
			WWAuth.authorizeToken(token, 
					RalnevanImpl.getInstance().newClientFactory(), 
					RalnevanImpl.getInstance().getAppConfig().getFirst(), 
					Ralnevan.getInstance().getAppKey(),
					new Auth.IAuthorizeTokenCallback() {
						public void onComplete(SimpleAPIStatus status, Error error, String verifier) {
							callback.onComplete(status, error, verifier);
						}
					});
		}
		catch (InvalidParameterException e) {
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			DebugLog.logErrorWithThrowable(logTag, error.getDescription(), error);
			// The verifier is null on the error path.
			callback.onComplete(SimpleAPIStatus.error, error, null);
		}
	}
	
	/**
	 * implements com.ralnevan.global.android.social.common.AuthService
	 */
	public void executeUserUpgrade(Activity activity, final Auth.IExecuteUserUpgradeCallback callback) {
		// Without this check the web manager would be opened before the SDK is ready; the early
		// return means no page is shown.
		if (!Ralnevan.isInitialized()) {
			callback.onComplete(
					CancelableAPIStatus.error, 
					new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
			return;
		}

		// No URL parameters are passed here, unlike executeUserUpgradeWithParams, which sends a
		// map built from the caller's keys and values.
		RalnevanWebManager.show(
				activity,
				RalnevanWebManager.Action.USER_UPGRADE,
				null,
				new RalnevanWebManager.ResultCallback() {
					public void onResult(DismissableAPIStatus status, Error error, HashMap<String, String> params) {
						// Dismissing the page counts as a cancel with no error object, and only
						// the error status passes the page's Error on to the caller.
						if (status == DismissableAPIStatus.dismiss) {
							callback.onComplete(CancelableAPIStatus.cancel, null);			
						}
						else if (status == DismissableAPIStatus.error) {
							callback.onComplete(CancelableAPIStatus.error, error);
						}
						else if (status == DismissableAPIStatus.success) {
							callback.onComplete(CancelableAPIStatus.success, null);
						}
					}
				});
	}
	
	/**
	 * implements com.ralnevan.global.android.social.common.AuthService
	 */
	public void executeUserUpgradeWithParams(Activity activity, List<String> keys, List<String> values, final Auth.IExecuteUserUpgradeWithParamsCallback callback) {
		if (!Ralnevan.isInitialized()) {
			callback.onComplete(
					CancelableAPIStatus.error, 
					new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
			return;
		}
		
		// Formulate the params in the key-value format
		HashMap<String, String> urlParams = new HashMap<String, String>();
		// Keys and values are paired by index, so values must be at least as long as keys or
		// values.get throws, and extra values are ignored; a repeated key keeps its last value,
		// e.g. keys [a, a] with values [1, 2] give {a=2}.
		for(int i = 0; i < keys.size(); i++) {
			urlParams.put(keys.get(i), values.get(i));
		}
		
		RalnevanWebManager.show(
				activity,
				RalnevanWebManager.Action.USER_UPGRADE,
				urlParams,
				new RalnevanWebManager.ResultCallback() {
					public void onResult(DismissableAPIStatus status, Error error, HashMap<String, String> params) {
						if (status == DismissableAPIStatus.dismiss) {
							callback.onComplete(CancelableAPIStatus.cancel, null);					
						}
						else if (status == DismissableAPIStatus.error) {
							callback.onComplete(CancelableAPIStatus.error, error);		
						}
						else if (status == DismissableAPIStatus.success) {
							callback.onComplete(CancelableAPIStatus.success, null);							
						}
					}
				});		
	}
		
    // the origin of the API call
	private static final String logTag = AuthImpl.class.getSimpleName();
	
	static {
		// register the instance
		com.ralnevan.global.android.social.common.Auth.setBackend(new AuthImpl());
	}

}
