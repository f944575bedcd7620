/*
 * Reads, writes and deletes a user's app data through REST calls. Each method takes client 1 from
 * the provider, points it at the app-data URL built from appId and secret, and sends an
 * HttpRequest whose method (GET, POST or DELETE) selects the operation. Every request carries a
 * "fields" query parameter naming the keys involved, except a read with no fields. Results and
 * errors reach the caller only through the handler, on a later callback. Network failures become
 * NETWORK_UNAVAILABLE and server errors are passed through unchanged.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.auth.ListJoiner;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API calling service for getting, updating and deleting a user's app data.
 * 
 */
public final class AppDataService {

    /**
     * Reads the values stored for userId and hands them to the handler as a key-to-string map.
     * InvalidCredentialsConfigurationException from getClient or URL building is thrown to the
     * caller rather than sent to the handler.
     */
    public static void getAppData(final String userId, final List<String> fields,
                    ServiceProvider serviceProvider, final String appId, final String secret,
                    final IRalnevanHttpResponseHandler.OnGetAppDataResponseHandler handler) throws InvalidParameterException,
                    InvalidCredentialsConfigurationException {
        ServiceClient serviceClient = serviceProvider.getClient(1);
        serviceClient.setUrl(UrlBuilder.getAppDataUrl(appId, secret));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        // A null or empty list omits the fields parameter, so the request carries no field filter.
        if (fields != null && fields.size() > 0)
            request.addQueryParam("fields", ListJoiner.join(fields));

        serviceClient.send(request,
                        new HttpResponseCallback() {

                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    DebugLog.logDebug("RalnevanJsonHttpResponseHandler",
                                                    "getEntries - response from server:" + response);
                                    // The response must hold "entry" mapping user ids to objects,
                                    // as in {"entry":{"u1":{"k":"v"}}}. A missing "entry" throws
                                    // and is reported as INVALID_DATA. A missing user id makes
                                    // optJSONObject return null, which yields an empty map rather
                                    // than an error.
                                    JSONObject data = response.getJSONObject("entry");
                                    data = data.optJSONObject(userId);
                                    Map<String, String> availableAppData = new HashMap<String, String>();
                                    if (data == null) {
                                        DebugLog.logDebug("RalnevanJsonHttpResponseHandler",
                                                        "getEntries - data not found for user id: " + userId);
                                        handler.onComplete(availableAppData);
                                    } else {
                                        // Each key is copied with getString. A JSONException
                                        // partway through drops the partly filled map and reports
                                        // INVALID_DATA instead.
                                        Iterator dataIterator = data.keys();
                                        while (dataIterator.hasNext()) {
                                            String key = (String) dataIterator.next();
                                            availableAppData.put(key, data.getString(key));
                                        }
                                        handler.onComplete(availableAppData);
                                    }
                                } catch (JSONException e) {
                                    DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler",
                                                    "getEntries - response from server had invalid data: "
                                                                    + response, e);
                                    handler.onError(new Error(com.ralnevan.global.android.lang.ErrorMap.INVALID_DATA,
                                                    e));
                                }
                            }

                            @Override
                            public void onFailure(Throwable e, String content) {
                                DebugLog.logError("RalnevanJsonHttpResponseHandler",
                                                "getEntries - request failure due to not connecting to the server: "
                                                                + e.getMessage());
                                handler.onError(new Error(com.ralnevan.global.android.lang.ErrorMap.NETWORK_UNAVAILABLE,
                                                e));
                            }

                            @Override
                            public void onError(Error error, JSONObject data) {
                                DebugLog.logError("RalnevanJsonHttpResponseHandler", "getEntries - request failure" + error.getCode()
                                                + " - " + error.getDescription());
                                // Errors the server reports are passed through as they are,
                                // without being wrapped.
                                handler.onError(error);

                            }
                        });
    }

    /**
     * Stores the given key/value pairs for the current app. A null map throws
     * InvalidParameterException before any client is created. On success the handler receives the
     * list of keys that were sent.
     */
    public static void updateAppData(final Map<String, String> values, ServiceProvider serviceProvider,
                    String appId, String secret, final IRalnevanHttpResponseHandler.OnUpdateAppDataResponseHandler handler)
                    throws InvalidParameterException, InvalidCredentialsConfigurationException {
        if (values == null)
            throw new InvalidParameterException();

        ServiceClient serviceClient = serviceProvider.getClient(1);
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        // Joins the keys with commas in the map's keySet order. For example {"a":"1","b":"2"}
        // gives fields=a,b. An empty map gives an empty fields value and a body of "{}".
        String keys = "";
        boolean first = true;
        for (String key : values.keySet()) {
            if (first) {
                first = false;
            } else {
                keys += ",";
            }
            keys += key;
        }
        request.addQueryParam("fields", keys);

        // Builds the JSON body from the same entries. A key that put rejects is logged and left
        // out of the body.
        final JSONObject valuesJSONObject = new JSONObject();
        Set<String> keysSet = values.keySet();
        Iterator<String> i = keysSet.iterator();
        while (i.hasNext()) {
            String key = i.next();
            try {
                valuesJSONObject.put(key, values.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The URL must be set before send, since send reads it from the client.
        serviceClient.setUrl(UrlBuilder.getAppDataUrl(appId, secret));

        StringEntity entity;
        try {
            // The body is encoded as UTF-8; the UnsupportedEncodingException is turned into an
            // unchecked exception so the caller sees a failure rather than a request without a
            // body.
            entity = new StringEntity(valuesJSONObject.toString(), "UTF-8");
            request.setBody(entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Unsupported encoding exception");
        }
        serviceClient.send(request, new HttpResponseCallback(handler) {

            @Override
            public void onSuccess(JSONObject response) {
                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + response);
                // The response body is ignored. The reported keys are read from the caller's map
                // when the callback runs, so changes made to that map after the call show up in
                // the result.
                List<String> updatedKeys = new ArrayList<String>();
                Set<String> keysSet = values.keySet();
                Iterator<String> i = keysSet.iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    updatedKeys.add(key);
                }
                handler.onComplete(updatedKeys);
            }

            @Override
            public void onFailure(Throwable e, String content) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler",
                                "updateEntries request failure due to not connecting to the server: "
                                                + e.getMessage());
                handler.onError(new Error(com.ralnevan.global.android.lang.ErrorMap.NETWORK_UNAVAILABLE, e));
            }

            @Override
            public void onError(Error error, JSONObject data) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "updateEntries request failure" + error.getCode() + " - "
                                + error.getDescription());
                handler.onError(error);

            }
        });
    }

    /**
     * Removes the named keys for the current app. A null list throws InvalidParameterException
     * before any network work. An empty list is still sent, with the joined fields value.
     */
    public static void deleteAppData(final List<String> fields, ServiceProvider serviceProvider, String appId,
                    String secret, final IRalnevanHttpResponseHandler.OnDeleteAppDataResponseHandler handler)
                    throws InvalidParameterException, InvalidCredentialsConfigurationException {
        if (fields == null)
            throw new InvalidParameterException();

        ServiceClient serviceClient = serviceProvider.getClient(1);
        serviceClient.setUrl(UrlBuilder.getAppDataUrl(appId, secret));
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        request.addQueryParam("fields", ListJoiner.join(fields));
        serviceClient.send(request, new HttpResponseCallback(handler) {

            @Override
            public void onSuccess(JSONObject response) {
                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + response);
                // Success is not checked against the response body. The handler receives a fresh
                // copy of the requested field names, taken when the callback runs.
                List<String> deletedKeys = new ArrayList<String>();
                for (String key : fields) {
                    deletedKeys.add(key);
                }
                handler.onComplete(deletedKeys);
            }

            @Override
            public void onFailure(Throwable e, String content) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler",
                                "updateEntries request failure due to not connecting to the server: "
                                                + e.getMessage());
                handler.onError(new Error(com.ralnevan.global.android.lang.ErrorMap.NETWORK_UNAVAILABLE, e));
            }

            @Override
            public void onError(Error error, JSONObject data) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "updateEntries request failure" + error.getCode() + " - "
                                + error.getDescription());
                handler.onError(error);

            }
        });
    }

}
