/*
 * Requests the current user's updates with a GET and hands the caller a SimpleAPIStatus plus the
 * "updates" JSON array. Client 1 is fetched and given user-update credentials from the API key and
 * shared secret before the request is sent. The anonymous response callback then maps the HTTP
 * outcome to a single onResult call. On error the list is always null, while success always yields
 * a non-null array.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserUpdatesService {

	/**
	 * Receives the result of {@link UserUpdatesService#getUserUpdates}.
	 */
	public interface UserUpdatesCallback {
		/**
		 * Called with the outcome of the user updates request.
		 * 
		 * @param status
		 *            success or error
		 * @param updatesList
		 *            the "updates" array of the response, or null on error
		 */
		void onResult(SimpleAPIStatus status, JSONArray updatesList);
	}

	public static void getUserUpdates(ServiceProvider serviceProvider, String clientApiKey, final String clientSharedSecret,
			final UserUpdatesCallback callback) {

		DebugLog.logInfo("USUserUpdatesService", "Push User Updates");

		ServiceClient service = null;
		try {
			service = serviceProvider.getClient(1);
		} catch (InvalidCredentialsConfigurationException e) {
			DebugLog.logInfo("USUserUpdatesService", "Invalid config" + ": " + e);
			new Error(ErrorMap.INVALID_CONFIGURATION, e);
			// The callback interface carries only a status, so the caller sees error with a null
			// list and no details.
			callback.onResult(SimpleAPIStatus.error, null);
			return;
		}

		service.setCredentials(UrlBuilder.forUserUpdates(clientApiKey, clientSharedSecret));

		// build request
		HttpRequest request = new HttpRequest();
		// Only the method is set here; unlike the other request builders in this package, no path
		// is added.
		request.setMethod("GET");

		// make request
		service.send(request, new HttpResponseCallback() {
			@Override
			public void onSuccess(final JSONObject response) {
				DebugLog.logInfo("RalnevanJsonHttpResponseHandler", "Received User Updates:" + response.toString());
				// optJSONArray returns null when "updates" is missing or not an array; for
				// example, {"updates":{}} gives null, which is replaced with an empty array.
				JSONArray updates = response.optJSONArray("updates");
				if (updates == null) {
					updates = new JSONArray();
				}
				callback.onResult(SimpleAPIStatus.success, updates);
			}

			@Override
			public void onFailure(final Error error, final JSONObject response) {
				DebugLog.logInfo("RalnevanJsonHttpResponseHandler", "Receive User Updates failed:" + response.toString() + ": " + error);
				// Failure from the service also maps to an error status with a null list, the same
				// as a configuration failure.
				callback.onResult(SimpleAPIStatus.error, null);
			};
		});

	}
}
