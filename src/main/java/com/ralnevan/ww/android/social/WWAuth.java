/*
 * Authorizes an OAuth request token against the authorize endpoint and hands the result to a
 * listener. authorizeToken builds a POST with authorize=1 and the token as oauth_token, then signs
 * it through a client from the factory. The response handler maps the JSON reply either to the
 * oauth_verifier string or to an Error. Only a null token is thrown; every other failure shown
 * here, including a credentials configuration problem, reaches the listener with a null verifier.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class WWAuth {

  private static final String TAG = WWAuth.class.getSimpleName();

  public static void authorizeToken(String token,
                                    ClientFactory authorizedClientFactory,
                                    String baseUrl,
                                    String appKey,
                                    final Auth.IAuthorizeTokenCallback listener) throws InvalidParameterException {

    if (token == null) {
      throw new InvalidParameterException();
    }

    HttpRequest request;
    request = new HttpRequest();
    request.addQueryParam("authorize", "1");
    request.addQueryParam("oauth_token", token);
    request.setMethod("POST");
    try {
      OAuthHttpClient client;
      client = authorizedClientFactory.createClient(1);
      client.setUrl(ServiceUrls.authorizeUrl(baseUrl, appKey));
      client.signRequest(request, new JsonResponseHandler() {

        @Override
        public void onUnexpectedObject(JSONObject object) {
          // The built string is discarded.
          new StringBuilder("authorizeToken response from server:").append(object).toString();
          DebugLog.noOp();
          try {
            // A reply without a boolean success field, or without a field its branch reads,
            // reports SERVER_UNEXPECTED_RESPONSE.
            boolean success = object.getBoolean("success");
            if (success) {
              String oauth_verifier = object.getString("oauth_verifier");
              listener.onComplete(SimpleAPIStatus.success, null, oauth_verifier);
            } else {
              int errCode = object.getInt("error");
              // error_msg is read before the 401 test, so {"success":false,"error":401} without it
              // reports SERVER_UNEXPECTED_RESPONSE instead of UNAUTHORIZED, while
              // {"success":false,"error":500,"error_msg":"x"} reports a ServerError with 500 and
              // x.
              String errMsg = object.getString("error_msg");
              if (errCode == 401) {
                listener.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UNAUTHORIZED), null);
              } else {
                listener.onComplete(SimpleAPIStatus.error, new ServerError(errCode, errMsg), null);
              }
            }
          } catch (JSONException jse) {
            listener.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, jse), null);
          }
        }

        @Override
        public void onError(Error actionError, JSONObject errorResponse) {
          DebugLog.logErrorWithThrowable(TAG, "authorizeToken request failure", actionError);
          try {
            // A 401 in the error body becomes UNAUTHORIZED; any other code, or a body without an
            // integer error field, passes the transport error through.
            if (errorResponse.getInt("error") == 401){
              listener.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UNAUTHORIZED), null);
            } else {
              listener.onComplete(SimpleAPIStatus.error, actionError, null);
            }
          } catch (JSONException jse) {
            listener.onComplete(SimpleAPIStatus.error, actionError, null);
          }
        }
      });
    } catch (InvalidCredentialsConfigurationException e) {
      // Configuration failures from creating or signing with the client are reported as
      // RALNEVAN_NOT_INITIALIZED instead of being thrown.
      listener.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
    }
  }
}
