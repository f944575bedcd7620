/*
 * Signs the user in with Facebook and answers a ResponseCallback with a profile. login uses the
 * Facebook SDK session when its classes load. It reuses an open session, or opens one with the
 * granted permissions plus the requested scope, and SessionCallback turns the outcome into a
 * reply. When the SDK classes are absent, the NoClassDefFoundError branch launches the Facebook
 * app's ProxyAuth activity instead, and ProxyAuthResultListener reads its answer. Token paths end
 * in fetchProfile, which answers "200" with a profile JSON; refusals answer "401", and a missing
 * app or SDK answers "404".
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.BaseHttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is facebook login utility class.
 *
 */
public class FacebookLogin {
	/**
	 * Log tag, also used by ProxyAuthResultListener.
	 */
	static final String TAG = FacebookLogin.class.getSimpleName();
	
	/**
	 * facebookParams "scope" is a comma-separated list, e.g. "email,user_birthday" asks for two
	 * permissions. The try catches the NoClassDefFoundError raised when an SDK class is first
	 * touched without the SDK bundled. In the fallback, NameNotFoundException and JSONException go
	 * to the caller.
	 */
	final void login(final Activity activity, final HashMap<String, String> facebookParams, final RalnevanWebNativeApi.ResponseCallback callback) throws PackageManager.NameNotFoundException, JSONException {
		try {
			// Activity results forwarded by RalnevanWebManager go to the active session, which the
			// SDK needs to finish the login flow.
			RalnevanWebManager.setActivityResultListener(new RalnevanWebManager.ActivityResultListener() {
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					// The active session is read when the result arrives, so it reaches the
					// session made active below.
					Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
				}
			});

			Session session = Session.getActiveSession();
			
			// A missing or closed session is replaced by a new one built on the application
			// context and set as the active session.
			if(session == null || session.getState().isClosed()) {
				Session.Builder builder = new Session.Builder(activity.getApplicationContext());
				session = builder.build();
				Session.setActiveSession(session);
			}
			
			// An open session skips the login UI and fetches the profile with its current token;
			// the return also skips the success log below.
			if(session.isOpened()) {
				FacebookLogin.fetchProfile(session.getAccessToken(), callback);
				return;
			} else {
				Session.OpenRequest request = new Session.OpenRequest(activity);
				// The list starts as a copy of the session's granted permissions, so the request
				// asks for them again along with the new scope.
				List<String> permissions = new ArrayList<String>();
				List<String> sessionPermissions = session.getPermissions();
				if(sessionPermissions != null && sessionPermissions.size() > 0) {
					for(int i = 0; i < sessionPermissions.size(); i++) {
						permissions.add(sessionPermissions.get(i));
					}
				}

				final String scopeString = facebookParams.get("scope");
				String[] scopeArray = new String[0];
				if(scopeString != null && scopeString.length() > 0) {
					// Items are used untrimmed, so "email, user_birthday" yields " user_birthday"
					// with a leading space.
					scopeArray = scopeString.split(",");  
				}
				
				for(int i = 0; i < scopeArray.length; i++) {
					// Duplicates are skipped against the growing list, so "email,email" adds email
					// once.
					if(!permissions.contains(scopeArray[i])) {
						DebugLog.logDebug(TAG, "scope: " + scopeArray[i]);
						permissions.add(scopeArray[i]);
					}
				}
				
				// With any permission the session opens for publish with that list; with none,
				// openActiveSession opens the active session and may show the login UI.
				if(permissions.size() > 0) {
					request.setPermissions(permissions);
					request.setCallback(new SessionCallback(callback));
					session.openForPublish(request);
				} else {
					Session.openActiveSession(activity, true, new SessionCallback(callback));
				}
			}				
			DebugLog.logInfo(TAG, "Facebook class load is success");
		} catch (NoClassDefFoundError e) {
			DebugLog.logErrorWithThrowable(TAG, "Facebook class load is not success", e);

			JSONObject json = new JSONObject();
			// The app id comes from the manifest meta-data key com.facebook.sdk.ApplicationId.
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			String clientId = app.metaData.getString("com.facebook.sdk.ApplicationId");				
			DebugLog.logDebug(TAG, "Client id : " + clientId);
			String responseType = "fb_native_sso";
			Intent intent = new Intent();
			// Addresses the Facebook app's ProxyAuth activity by class name; the scope string is
			// passed as given.
			intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
			intent.putExtra("client_id", clientId);
			intent.putExtra("requestToken", responseType);
			String scope = facebookParams.get("scope");
			if(scope != null && scope.length() > 0) {
				intent.putExtra("scope", scope);
			}
			// When no installed app resolves the intent, the reply is 404 and nothing is started.
			if( !RalnevanWebNativeApi.isIntentResolvable(intent)) {	
				json.put("error", "Facebook App is not installed");
				callback.onResult("404", json);
				return;
			}

			// Replaces any listener set earlier, so the result for request code 1234 reaches
			// ProxyAuthResultListener.
			RalnevanWebManager.setActivityResultListener(new ProxyAuthResultListener(callback));
			activity.startActivityForResult(intent, 1234);
		}
      }

	/**
	 * Clears the active session's token and answers 200. With no session it answers 401, and
	 * without the SDK classes 404; a JSONException while building the body goes to onError.
	 */
	static void logout(RalnevanWebNativeApi.ResponseCallback callback) {
		try {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
				callback.onResult("200", new JSONObject());
			} else {
				JSONObject json = new JSONObject();
				try {
					json.put("error", "No Authorized by user");
					callback.onResult("401", json);
				} catch (JSONException e) {
					callback.onError(e);
				}
			}	
			DebugLog.logInfo(TAG, "Facebook class load is success");
		} catch (NoClassDefFoundError e) {
			DebugLog.logErrorWithThrowable(TAG, "Facebook class load is not success", e);
			JSONObject json = new JSONObject();
			try {
				json.put("error", "Facebook SDK is not bundled");
				callback.onResult("404", json);
			} catch (JSONException e2) {
				callback.onError(e2);
			}
		}
	}

	/**
	 * Turns one SDK session state change into one reply, holding the caller's callback until the
	 * SDK calls back.
	 */
	private final class SessionCallback implements Session.StatusCallback {
		/**
		 * The callback object to call once its done.
		 */
		private RalnevanWebNativeApi.ResponseCallback callback;

		public SessionCallback(RalnevanWebNativeApi.ResponseCallback callback) {
			this.callback = callback;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			DebugLog.logDebugWithThrowable(TAG, "Session : " + session + ", State: " + state, exception);
			// OPENING comes before a final state, so nothing is answered yet.
			if(SessionState.OPENING == state) {
				return;
			} else if(SessionState.CLOSED_LOGIN_FAILED == state && exception instanceof FacebookOperationCanceledException) {
				DebugLog.logErrorWithThrowable(TAG, "Fail getting Facebook session.", exception);
				JSONObject json = new JSONObject();
				try {
					json.put("error", "No Authorized by user");
					callback.onResult("401", json);
				} catch (JSONException e) {
					callback.onError(e);
				}
			} else if(SessionState.CLOSED_LOGIN_FAILED == state) {
				callback.onError(exception); 
			} else if(session.isOpened()) {
				FacebookLogin.fetchProfile(session.getAccessToken(), callback);
			} else {
				DebugLog.logErrorWithThrowable(TAG, "Fail Facebook session is not opend", exception);
				JSONObject json = new JSONObject();
				try {
					json.put("error", "No Authorized by user");
					callback.onResult("401", json);
				} catch (JSONException e) {
					callback.onError(e);
				}
			}
		}
	}
		
	/*
	 * Get the facebook data and send back to web.
	 */
	static void fetchProfile(final String accessToken, final RalnevanWebNativeApi.ResponseCallback callback) {
		BaseHttpClient httpClient = new BaseHttpClient();
		HttpRequest request = new HttpRequest();
		request.setMethod("GET");
		
		String path;
		try {
			// The host is the system property ralnevan.server when set, else graph.facebook.com;
			// the token is URL-encoded into the query.
			String host = System.getProperty("ralnevan.server", "graph.facebook.com");
			path = "https://" + host + "/me?format=json&access_token=" + URLEncoder.encode(accessToken, "utf-8");
		} catch (UnsupportedEncodingException e) {
			callback.onError(e);
			return;
		}
		request.setPath(path);
		
		httpClient.execute(request, new ResponseHandler() {
			@Override
			public void onFailure(Throwable error, String msg) {
				// The failure message is dropped; only the Throwable is wrapped and reported.
				callback.onError(new Exception(error));
			}
			
			@Override
			public void onSuccess(String msg) {
				try {
					DebugLog.logDebug(TAG, "Facebook response data: " + msg);					
					JSONObject response = new JSONObject(msg);
					JSONObject json = new JSONObject();
					json.put("accessToken", accessToken); 
					json.put("facebookId", response.get("id"));
					json.put("emailAddress", (response.has("email"))? response.get("email") : "");
					json.put("photo", "https://graph.facebook.com/" + response.get("id") + "/picture");
					json.put("birthday", (response.has("birthday"))? response.get("birthday") : "");
					json.put("firstName", (response.has("first_name"))? response.get("first_name") : "");
					json.put("lastName", (response.has("last_name"))? response.get("last_name") : "");
					callback.onResult("200", json);
				} catch (JSONException e) {
					callback.onError(new Exception(e));
				} 
			}
		});		
	}
}
