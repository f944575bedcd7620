package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.FormParams;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal sdk class that handles communication with the Ralnevan remote
 * notification API.  Common parameters chosen that apply to all methods are
 * used as params that are passed to these static methods.
 */
public class RemoteNotificationClient {
    private static final String logTag = RemoteNotificationClient.class.getSimpleName();
    
    /**
     * Sends the RemoteNotificationPayload to the receiverPlayerId (a Ralnevan player id).
     * @param receiverPlayerId The Ralnevan player id of recipient of the notification
     * @param payload The payload object representing the notification to be sent
     * @param host The host of the social server
     * @param appKey The developer key of the application
     * @param clientFactory The client factory with which to send the network request
     * @param callback Callback method to be called with success/failure
     */
    public static void sendNotification(String receiverPlayerId,
                                 final RemoteNotificationPayload payload,
                                 String host,
                                 String appKey,
                                 ClientFactory clientFactory,
                                 final RemoteNotification.ISendCallback callback) {
        // An empty or missing message fails through the callback before any client is built or
        // request sent, so nothing reaches the network.
        if (payload.getMessage() == null || payload.getMessage().length() == 0) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            return;
        }

        OAuthHttpClient httpClient;
        try {
            // A credentials configuration failure is reported as RALNEVAN_NOT_INITIALIZED. Like the
            // other early exits, it calls the callback on the caller's thread before returning.
            httpClient = clientFactory.getClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logErrorWithThrowable(logTag, "Received InvalidCredentialsConfigurationException", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
            return;
        }
        
        // The base URL is rebuilt on every call from the host and key passed in, replacing
        // whatever the shared client held before.
        httpClient.setBaseUrl(ServiceUrls.remoteNotificationUrl(host, appKey));

        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        try {
            // The player id is URL-encoded so that characters such as '/' or '@' in it stay inside
            // one path segment instead of changing the route. It must not be null, because
            // URLEncoder.encode would throw rather than reach the callback.
            request.setPath(new StringBuilder()
                        .append("/@app/@all/")
                        .append(URLEncoder.encode(receiverPlayerId, "utf-8"))
                        .toString());
        } catch (UnsupportedEncodingException e) {
            DebugLog.logErrorWithThrowable(logTag, "Encoding exception", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), null);
            return;
        }

        JSONObject payloadJson = payload.toJson();

        FormParams postParams = new FormParams();
        // The whole notification travels as one form field, "payload", whose value is the JSON
        // text of the payload.
        postParams.addParam("payload", payloadJson.toString());
        try {
            request.setBody(postParams.toEntity());
        } catch (UnsupportedEncodingException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null);
            return;
        }
        
        // Exactly one of these two handlers reports the outcome. onUnexpectedObject is the
        // success path for a JSON object reply.
        httpClient.send(request, new JsonResponseHandler() {
            @Override
            public final void onUnexpectedObject(JSONObject jsonObject) {
                DebugLog.logDebug("RalnevanJsonHttpResponseHandler",
                                  "Successfully sent notification: " + jsonObject.toString());
                try {
                    // A reply that arrives but cannot be parsed into a RemoteNotificationResponse
                    // is reported as INVALID_DATA, never as success.
                    callback.onComplete(SimpleAPIStatus.success, null, RemoteNotificationResponse.fromJSON(jsonObject));
                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "Received JSONException", e);
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null);
                }
            }

            @Override
            public final void onError(Error error, JSONObject jsonObject) {
                DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "Received error", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Gets whether or not remote notifications are enabled for the player
     * who has opened the application.  This method sends a network request
     * and then notifies the caller of the results via the
     * IGetRemoteNotificationsEnabledCallback method handler.
     * @param host The host of the social server
     * @param appKey The developer key of the application
     * @param clientFactory The client factory with which to send the network request
     * @param callback Callback method to be called with success/failure
     */
    public static void getRemoteNotificationsEnabled(final String host,
                                              final String appKey,
                                              ClientFactory clientFactory,
                                              final RemoteNotification.IGetRemoteNotificationsEnabledCallback callback) {
        OAuthHttpClient httpClient;
        try {
            httpClient = clientFactory.getClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logErrorWithThrowable(logTag, "Received InvalidCredentialsConfigurationException", e);
            // Every failure path passes false for enabled, so callers must check the status before
            // trusting the flag.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), false);
            return;
        }
        
        httpClient.setBaseUrl(ServiceUrls.remoteNotificationUrl(host, appKey));

        HttpRequest request = new HttpRequest();
        request.setPath("/@me/@self/@app");
        request.setMethod("GET");

        httpClient.send(request, new JsonResponseHandler() {
            @Override
            public final void onUnexpectedObject(JSONObject jsonObject) {
                // A reply without an "enabled" key is INVALID_DATA. A key whose value is not a
                // boolean fails in getBoolean below and is reported as UNKNOWN_ERROR instead.
                if (jsonObject == null || !jsonObject.has("enabled")) {
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), false);
                    return;
                }

                boolean enabled = false;
                try {
                    // org.json getBoolean also accepts the strings "true" and "false" here.
                    enabled = jsonObject.getBoolean("enabled");
                    callback.onComplete(SimpleAPIStatus.success, null, enabled);
                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable(logTag, "JSONException occured", e);
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e), false);
                    return;
                }
            }

            @Override
            public final void onError(Error error, JSONObject jsonObject) {
                DebugLog.logErrorWithThrowable(logTag, "Received error while setting remote notifications", error);
                callback.onComplete(SimpleAPIStatus.error, error, false);
            }
        });
    }

    /**
     * Sets whether or not remote notifications are enabled for the player.
     * This method sends a network request returns immediately.
     * @param enabled Whether or not to enable remote notifications
     * @param host The host of the social server
     * @param appKey The developer key of the application
     * @param clientFactory The client factory with which to send the network request
     * @param callback Callback method to be called with success/failure
     */
    public static void setRemoteNotificationsEnabled(final boolean enabled,
                                              String host,
                                              String appKey,
                                              ClientFactory clientFactory,
                                              final RemoteNotification.ISetRemoteNotificationsEnabledCallback callback) {
        OAuthHttpClient httpClient;
        try {
            httpClient = clientFactory.getClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logErrorWithThrowable(logTag, "Received InvalidCredentialsConfigurationException", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            return;
        }
        
        httpClient.setBaseUrl(ServiceUrls.remoteNotificationUrl(host, appKey));

        HttpRequest request = new HttpRequest();
        request.setPath("/@me/@self/@app");
        // Enabling is a PUT on the same resource and disabling is a DELETE. The request has no
        // body.
        request.setMethod(enabled
                          ? "PUT"
                          : "DELETE");

        httpClient.send(request, new JsonResponseHandler() {
            @Override
            public final void onUnexpectedObject(JSONObject jsonObject) {
                // Any JSON object reply counts as success. Its contents are ignored.
                callback.onComplete(SimpleAPIStatus.success, null);
            }

            @Override
            public final void onError(Error error, JSONObject jsonObject) {
                DebugLog.logErrorWithThrowable(logTag, "Received error while setting remote notifications", error);
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        });
    }
}
