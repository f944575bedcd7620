/*
 * Declares the authorization operations: token authorization that yields a verifier, and user
 * upgrade with or without extra parameters, all asynchronous through Auth callbacks.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import java.util.List;

public interface AuthService {
	
	public void authorizeToken(String token, final Auth.IAuthorizeTokenCallback callback);
	
	public void executeUserUpgrade(Activity activity, final Auth.IExecuteUserUpgradeCallback callback);
	
	public void executeUserUpgradeWithParams(Activity activity, List<String> keys, List<String> values, final Auth.IExecuteUserUpgradeWithParamsCallback callback);
	
}
