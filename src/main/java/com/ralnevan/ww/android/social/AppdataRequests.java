/*
 * Sends signed requests to the app-data endpoint to read, write and delete key/value entries. Each
 * method creates a client from the factory, points it at ServiceUrls.appDataUrl, builds an
 * HttpRequest with a fields query parameter, and hands it to signRequest. A JsonResponseHandler
 * turns the response into one call of the caller's callback, with success from onUnexpectedObject
 * and failure from onError. In updateEntries and deleteEntries, the success result echoes the keys
 * that were sent rather than anything read from the response.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppdataRequests {

  public static void getEntries(
      final String userId,
      List<String> fields,
      ClientFactory clientFactory,
      String baseUrl,
      String appKey,
      final Appdata.IGetEntriesCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {
    OAuthHttpClient client;
    // Any InvalidCredentialsConfigurationException is left to the caller here, while WWAuth and
    // WWProfanity report it through their callbacks.
    client = clientFactory.createClient(1);
    client.setUrl(ServiceUrls.appDataUrl(baseUrl, appKey));

    HttpRequest request; 
    request = new HttpRequest();
    request.setMethod("GET");
    // A null or empty list sends no fields parameter, while ["a","b"] sends fields with the value
    // a,b.
    if (fields != null && fields.size() > 0) {
      request.addQueryParam("fields", TextUtils.join(",", fields));
    }
    client.signRequest(request, new JsonResponseHandler() {
      @Override
      public void onUnexpectedObject(JSONObject object) {
        try {
          DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getEntries - response from server:" + object);
          // The response must carry an entry object keyed by user id; without entry, a
          // JSONException reports INVALID_DATA.
          JSONObject data = object.getJSONObject("entry");

          // optJSONObject gives null when the user id is absent or not an object, which leads to a
          // success with empty lists.
          data = data.optJSONObject(userId);

          ArrayList<String> keys = new ArrayList<String>();
          ArrayList<String> values = new ArrayList<String>();
          if (data == null) {
            DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getEntries - data not found for user id: " + userId);
            // send empty response for null data
            callback.onComplete(SimpleAPIStatus.success, null, keys, values);
            return;
          }

          // keys and values stay parallel, so index i of each holds one entry, in the order
          // data.keys() yields them.
          for (Iterator<?> iter = data.keys(); iter.hasNext();) {
            String key = (String) iter.next();
            String value = data.getString(key);
            keys.add(key);
            values.add(value);
          }

          callback.onComplete(SimpleAPIStatus.success, null, keys, values);
        } catch (JSONException e) {
          DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "getEntries - response from server had invalid data: " + object, e);
          callback.onComplete(
              SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null, null);
        }
      }

      @Override
      public void onError(Error actionError, JSONObject errorResponse) {
        DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "getEntries - request failure", actionError);
        // The lists are null on error, unlike the empty lists sent when the user has no data.
        callback.onComplete(SimpleAPIStatus.error, actionError, null, null);
      }
    });
  }

  public static void updateEntries(
      final Map<String, String> entries,
      ClientFactory clientFactory,
      String baseUrl,
      String appKey,
      final Appdata.IUpdateEntriesCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {
    // This is checked before any client is created, so a null map throws without a network call.
    if (entries == null) {
      throw new InvalidParameterException();
    }

    OAuthHttpClient client;
    client = clientFactory.createClient(1);
    client.setUrl(ServiceUrls.appDataUrl(baseUrl, appKey));

    HttpRequest request; 
    request = new HttpRequest();
    request.setMethod("POST");
    // Each key is listed in fields and also sent in the body, so {"score":"10"} gives fields score
    // and body {"score":"10"}; an empty map joins to an empty fields string and body {}.
    request.addQueryParam("fields", TextUtils.join(",", entries.keySet()));
    JSONObject data = new JSONObject();
    for (String key : entries.keySet()) {
      try {
        data.put(key, entries.get(key));
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
    try {
      // The body is the JSON object of every entry, encoded as UTF-8.
      request.setBody(new StringEntity(data.toString(), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Unsupported encoding exception");
    }

    client.signRequest(request, new JsonResponseHandler() {
      @Override
      public void onUnexpectedObject(JSONObject object) {
        DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + object);
        // Success reports the keys that were sent, while the response body is only logged.
        ArrayList<String> keys = new ArrayList<String>(entries.keySet());
        callback.onComplete(SimpleAPIStatus.success, null, keys);
      }

      @Override
      public void onError(Error actionError, JSONObject errorResponse) {
        DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "updateEntries request failure", actionError);
        callback.onComplete(SimpleAPIStatus.error, actionError, null);
      }
    });
  }

  public static void deleteEntries(
      final List<String> ids,
      ClientFactory clientFactory,
      String baseUrl,
      String appKey,
      final Appdata.IDeleteEntriesCallback callback)
      throws InvalidParameterException, InvalidCredentialsConfigurationException {
    // A null list throws before any client is created.
    if (ids == null) {
      throw new InvalidParameterException();
    }

    OAuthHttpClient client;
    client = clientFactory.createClient(1);
    client.setUrl(ServiceUrls.appDataUrl(baseUrl, appKey));

    HttpRequest request;
    request = new HttpRequest();
    request.setMethod("DELETE");
    // The ids are the entry keys to delete, comma-joined like the fields of the other two methods.
    request.addQueryParam("fields", TextUtils.join(",", ids));
    client.signRequest(request, new JsonResponseHandler() {
      @Override
      public void onUnexpectedObject(JSONObject object) {
        DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + object);
        // Success echoes the ids that were requested.
        ArrayList<String> keys = new ArrayList<String>(ids);
        callback.onComplete(SimpleAPIStatus.success, null, keys);
      }

      @Override
      public void onError(Error actionError, JSONObject errorResponse) {
        DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "updateEntries request failure", actionError);
        callback.onComplete(SimpleAPIStatus.error, actionError, null);
      }
    });
  }
}
