/*
 * Asks the server to check a piece of text and reports whether it is acceptable. checkProfanity
 * sends the text as the data query parameter of a signed GET to ServiceUrls.ngWordUrl. It then
 * passes the boolean valid field of the reply to the listener, and turns transport, parsing and
 * configuration failures into error calls.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Profanity;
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
public class WWProfanity {

  /**
   * Asks the server whether text is acceptable. An empty or null text throws. The callback gets
   * false on every error path.
   */
  public static void checkProfanity(
      String text,
      ClientFactory authorizedClientFactory,
      String baseUrl,
      String appKey,
      final Profanity.ICheckProfanityCallback listener)
      throws InvalidParameterException {

    if (text != null && text.length() != 0) {

      HttpRequest request; 

      request = new HttpRequest();

      request.setMethod("GET");
      request.addQueryParam("data", text);
      try {
        OAuthHttpClient client;
        client = authorizedClientFactory.createClient(1);
        client.setUrl(ServiceUrls.ngWordUrl(baseUrl, appKey));
        client.signRequest(request, new JsonResponseHandler() {

          @Override
          public void onUnexpectedObject(JSONObject object) {
            DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "checkProfanity response from server:" + object);

            try
            {
              // A reply without a boolean valid field reports SERVER_UNEXPECTED_RESPONSE.
              boolean valid = object.getBoolean("valid");
              listener.onComplete(SimpleAPIStatus.success, null, valid);
            } catch (JSONException jse) {
              listener.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, jse), false);
            } 
          }

          @Override
          public void onError(Error actionError, JSONObject errorResponse) {
            DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "checkProfanity request failure", actionError);
            // Transport or server failures pass the handler's Error through unchanged.
            listener.onComplete(SimpleAPIStatus.error, actionError, false);
          }
        });
      } catch (InvalidCredentialsConfigurationException e) {
        // A credentials configuration problem is reported as RALNEVAN_NOT_INITIALIZED through the
        // listener rather than thrown, unlike empty text.
        listener.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), false);
      }

    } else {
      throw new InvalidParameterException();
    }
  }

}
