/*
 * Sends remote notifications and reads or toggles the per-app remote notification setting over
 * HTTP, reporting every outcome through a callback. Each static method runs the same steps in the
 * same order. It fetches client 1 from the provider, sets notification credentials from the
 * application id and shared secret, builds an HttpRequest, and sends it. An anonymous
 * HttpResponseCallback then turns the JSON response into the caller's onComplete or onError. A
 * check that fails before sending returns early after one onError call, so no request goes out.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.GetRemoteNotificationEnabledCallback;
import com.ralnevan.global.android.social.util.SendRemoteNotificationCallback;
import com.ralnevan.global.android.social.util.SetRemoteNotificationEnabledCallback;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.auth.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteNotificationHelper {

	/**
	 * Posts a remote notification payload and passes the parsed response to the callback.
	 */
	public static void sendRemoteNotification(final String clientApiKey, final RemoteNotificationPayload notification, final String applicationId, final String clientSharedSecret,
			ServiceProvider serviceProvider,
			final SendRemoteNotificationCallback callback) {

		// A null or empty message is rejected before any client lookup, so nothing is sent and the
		// caller gets INVALID_DATA.
		String message = notification.getMessage();
		if (message == null || message.length() == 0) {
			callback.onError(new Error(ErrorMap.INVALID_DATA));
			return;
		}

		ServiceClient service = null;
		try {
			// All three methods ask the provider for client 1; a credentials configuration problem
			// is reported as RALNEVAN_NOT_INITIALIZED rather than thrown.
			service = serviceProvider.getClient(1);
		} catch (InvalidCredentialsConfigurationException e) {
			DebugLog.logInfo("USCommonRemoteNotificationService", "Received InvalidCredentialsConfigurationException" + ": " + e);
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}

		// Credentials come from the application id and shared secret, while the client API key
		// appears only in the request path.
		service.setCredentials(UrlBuilder.forNotifications(applicationId, clientSharedSecret));

		// build request
		HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		// The client API key is form-encoded with URLEncoder before it is appended as the last
		// path segment.
		request.setPath("/@app/@all/" + URLEncoder.encode(clientApiKey));

		JSONObject payload = null;
		try {
			// A failure to serialize the outgoing payload is reported as PARSE_ERROR. This is
			// distinct from the INVALID_DATA used when the reply cannot be parsed.
			payload = notification.toJsonObject();
		} catch (JSONException e) {
			DebugLog.logInfo("USCommonRemoteNotificationService", "Received JSONException" + ": " + e);
			callback.onError(new Error(ErrorMap.PARSE_ERROR, e));
			return;
		}

		FormParams form = new FormParams();
		// The whole notification JSON travels as the string value of a single form field named
		// "payload".
		form.addParam("payload", payload.toString());
		request.setBody(form);

		// make request
		service.send(request, new HttpResponseCallback() {

			@Override
			public void onSuccess(final JSONObject response) {
				DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "Successfully sent notification: " + response.toString());
				RemoteNotificationResponse remoteNotificationResponse = null;
				try {
					// A reply that RemoteNotificationResponse cannot parse becomes INVALID_DATA,
					// and onComplete is skipped.
					remoteNotificationResponse = RemoteNotificationResponse.fromJSON(response);
				} catch (JSONException e) {
					DebugLog.logInfo("RalnevanJsonHttpResponseHandler", "Received JSONException" + ": " + e);
					callback.onError(new Error(ErrorMap.INVALID_DATA, e));
					return;
				}
				// onComplete is reached only after a successful parse, so each success response
				// yields exactly one callback.
				callback.onComplete(remoteNotificationResponse);
			}

			@Override
			public void onFailure(final Error error, final JSONObject response) {
				DebugLog.logInfo("RalnevanJsonHttpResponseHandler", "Received error" + ": " + error);
				callback.onError(error);
			}
		});
	}

	/**
	 * Reads the enabled flag with a GET on the same path that setRemoteNotificationEnabled writes,
	 * and delivers it as a boolean.
	 */
	public static void getRemoteNotificationEnabled(String applicationId, String clientSharedSecret, ServiceProvider serviceProvider, final GetRemoteNotificationEnabledCallback callback) {

		ServiceClient service = null;
		try {
			service = serviceProvider.getClient(1);
		} catch (InvalidCredentialsConfigurationException e) {
			DebugLog.logInfo("USCommonRemoteNotificationService", "Received InvalidCredentialsConfigurationException" + ": " + e);
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}

		service.setCredentials(UrlBuilder.forNotifications(applicationId, clientSharedSecret));

		HttpRequest request = new HttpRequest();
		request.setPath("/@me/@self/@app");
		request.setMethod("GET");

		service.send(request, new HttpResponseCallback() {

			@Override
			public void onSuccess(JSONObject result) {
				boolean resultValue = false;
				// A null result or one without "enabled" becomes INVALID_DATA. A value that
				// org.json cannot read as a boolean makes getBoolean throw, which is reported as
				// UNKNOWN_ERROR. For example, {"enabled":"TRUE"} yields true, while {"enabled":1}
				// throws.
				if (result != null && result.has("enabled")) {
					try {
						resultValue = result.getBoolean("enabled");
						callback.onComplete(resultValue);
					} catch (JSONException e) {
						DebugLog.logInfo("USCommonRemoteNotificationService", "JSONException occured" + ": " + e);
						callback.onError(new Error(ErrorMap.UNKNOWN_ERROR, e));
					}
				} else {
					callback.onError(new Error(ErrorMap.INVALID_DATA));
				}
			}

			@Override
			public void onFailure(final Error error, final JSONObject response) {
				DebugLog.logInfo("USCommonRemoteNotificationService", "Received error while setting remote notifications" + ": " + error);
				callback.onError(error);
			}
		});
	}

	/**
	 * Enables or disables remote notifications.
	 * 
	 * @param enabled
	 *            Boolean value to enable or disable remote notifications
	 */
	public static void setRemoteNotificationEnabled(boolean enabled, String applicationId, String clientSharedSecret, ServiceProvider serviceProvider, final SetRemoteNotificationEnabledCallback callback) {

		ServiceClient service = null;
		try {
			service = serviceProvider.getClient(1);
		} catch (InvalidCredentialsConfigurationException e) {
			DebugLog.logInfo("USCommonRemoteNotificationService", "Received InvalidCredentialsConfigurationException" + ": " + e);
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}

		service.setCredentials(UrlBuilder.forNotifications(applicationId, clientSharedSecret));

		// set to PUT if enabling, other DELETE
		HttpRequest request = new HttpRequest();
		request.setPath("/@me/@self/@app");
		// Both methods target the resource that getRemoteNotificationEnabled reads, and neither
		// sets a request body.
		if (enabled)
			request.setMethod("PUT");
		else
			request.setMethod("DELETE");

		service.send(request, new HttpResponseCallback() {

			@Override
			public void onSuccess(JSONObject response) {
				// The response body is ignored; any success is reported as completion with no
				// value.
				callback.onComplete();
			}

			@Override
			public void onFailure(final Error error, final JSONObject response) {
				DebugLog.logInfo("USCommonRemoteNotificationService", "Received error while setting remote notifications" + ": " + error);
				callback.onError(error);
			}
		});
	}

}
