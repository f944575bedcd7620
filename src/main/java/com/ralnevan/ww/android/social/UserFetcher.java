/*
 * Fetches one user by id with a GET request and delivers it to the caller's handler as an
 * MBUParcelableUser, or as an Error. It obtains client 1 and sets user credentials from the API
 * key and shared secret. It then sends a request whose path is the user id and, on success, logs
 * the response before converting it.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserFetcher {
	/**
	 * Credential configuration failures are caught and reported to the callback as
	 * RALNEVAN_NOT_INITIALIZED, despite the throws clause.
	 */
	public static void getUser(final ServiceProvider serviceProvider, String clientApiKey, final String clientSharedSecret, final String userId,
			final IRalnevanHttpResponseHandler.OnGetUserResponseHandler callback) throws InvalidCredentialsConfigurationException {
		ServiceClient service = null;
		try {
			service = serviceProvider.getClient(1);

			service.setCredentials(UrlBuilder.forUser(clientApiKey, clientSharedSecret));

			// build request
			HttpRequest request = new HttpRequest();
			request.setMethod("GET");
			// The user id forms the whole path as given; for example, "abc" becomes "/abc".
			request.setPath("/" + userId);

			// make request
			service.send(request, new HttpResponseCallback() {
				@Override
				public void onSuccess(final JSONObject response) {
					try {
						// toString(1) pretty-prints with one-space indentation, so each line is
						// logged separately. A JSONException here only prints a stack trace, and
						// the user is still delivered.
						for (final String line : response.toString(1).split("\n")) {
							DebugLog.logDebug("RalnevanJsonHttpResponseHandler", line);
						}
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					// The raw response object is converted directly, with no check for expected
					// fields here.
					final MBUParcelableUser user = MBUParcelableUser.fromJson(response);
					callback.onComplete(user);
				}

				@Override
				public void onFailure(final Error error, final JSONObject response) {
					callback.onError(error);
				}
			});
		} catch (InvalidCredentialsConfigurationException e) {
			e.printStackTrace();
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}

	}
}
