/*
 * Asks a profanity-check endpoint about a piece of text and reports the server's boolean "valid"
 * field to the handler. The text is sent as the "data" query parameter of a GET request. Network,
 * server and parse failures, and a failure to get a service client, all reach the handler as an
 * Error rather than being thrown.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfanityService extends AbstractSocialService {
	
	// ////////////////////////////////////////////////////////////////////////
	//
	// Public Static Methods
	//
	// ////////////////////////////////////////////////////////////////////////
	
	/**
	 * Check text for profanity.
	 */
	public static void checkProfanity(String text, ServiceProvider serviceProvider,
			String clientId, String clientSecret,
			final IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler handler)
			throws InvalidParameterException {
		// Only a null or empty text is thrown as an exception; every later problem goes to the
		// handler.
		if (text == null || text.length() == 0) {
			throw new InvalidParameterException();
		}

		HttpRequest request = new HttpRequest();
		request.setMethod("GET");
		// The whole text goes into the query string as the "data" parameter.
		request.addQueryParam("data", text);

		ServiceClient serviceClient;
		try {
			serviceClient = serviceProvider
					.getServiceClient(1);
			
			String url = UrlBuilder.buildProfanityUrl(clientId, clientSecret);
			serviceClient.setUrl(url);
			serviceClient.send(request, new HttpResponseCallback(handler) {
				public void onSuccess(JSONObject response) {
					boolean valid = false;
					DebugLog.logDebug("RalnevanJsonHttpResponseHandler",
							"checkProfanity response from server:" + response);
					try {
						// A missing "valid" key, or a value that org.json cannot read as a
						// boolean, goes to the catch below. org.json also accepts the strings
						// "true" and "false" here. onComplete runs only with a value that was
						// actually parsed.
						valid = response.getBoolean("valid");
						handler.onComplete(valid);
					} catch (JSONException ex) {
						ex.printStackTrace();
						handler.onError(new Error(
								ErrorMap.SERVER_UNEXPECTED_RESPONSE, ex));
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					DebugLog.logError("RalnevanJsonHttpResponseHandler",
							"checkProfanity request failure due to not connecting to the server: "
									+ error.getMessage());
					// The throwable is kept as the cause; the content string is not used.
					handler.onError(new Error(
							ErrorMap.NETWORK_UNAVAILABLE, error));
				}
				
				public void onErrorResponse(Error error,
						JSONObject errorResponse) {
					DebugLog.logError("RalnevanJsonHttpResponseHandler", "checkProfanity request failure"
							+ error.getCode() + error.getDescription());
					handler.onError(error);
				}
			});
			
		} catch (InvalidCredentialsConfigurationException e) {
			e.printStackTrace();
			// The only checked exception caught here comes from getServiceClient, and in that case
			// no request is sent.
			handler.onError(new Error(
					ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
}
