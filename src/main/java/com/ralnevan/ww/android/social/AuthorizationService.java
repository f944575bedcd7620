/*
 * Asks the server to authorize an OAuth token and returns the resulting verifier through a
 * callback. The token and the flag authorize=1 go as query parameters on a POST to a URL built
 * from appId and secret. The JSON reply's "success" flag decides between onComplete with the
 * verifier and onError with the server's code and message. A malformed reply, a network failure
 * and a bad configuration each reach the handler as their own error kind.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API calling service for authorizing an OAuth token.
 * 
 */
public final class AuthorizationService {

    /**
     * Only a null token is thrown synchronously. Every other problem is delivered to the handler.
     */
    public static void authorizeToken(String token, final ServiceProvider serviceProvider, final String appId,
                    final String secret, final IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler handler)
                    throws InvalidParameterException {
        // Checked before any request is built, so the handler is never called for this case.
        if (token == null)
            throw new InvalidParameterException();
            
        HttpRequest request = new HttpRequest();
        // Both parameters are added before send, so they travel on the query string of the POST.
        request.addQueryParam("authorize", "1");
        request.addQueryParam("oauth_token",token);
        request.setMethod("POST");

        try {
            
            // Configuration errors while creating the client or building the URL are reported
            // through the handler as RALNEVAN_NOT_INITIALIZED instead of being thrown.
            ServiceClient serviceClient = serviceProvider.getClient(1);
            serviceClient.setUrl(UrlBuilder.getAuthorizeTokenUrl(appId, secret));

            serviceClient.send(request, new HttpResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    new StringBuilder("authorizeToken response from server:").append(response).toString();
                    DebugLog.noOp();
                    try {
                        // The reply must contain "success". If it is missing or not a boolean, a
                        // JSONException is thrown and the handler gets SERVER_UNEXPECTED_RESPONSE.
                        Boolean isSuccess = response.getBoolean("success");
                        if (isSuccess) {
                            // A successful reply must also carry "oauth_verifier". If it does not,
                            // the catch below reports it as an unexpected response instead.
                            String verifier= response.getString("oauth_verifier");
                            handler.onComplete(verifier);
                            
                        }else{
                            // A failed reply needs both "error" and "error_msg". For example
                            // {"success":false,"error":5,"error_msg":"x"} becomes ServerError(5,
                            // "x").
                            int errCode = response.getInt("error");
                            String errMsg = response.getString("error_msg");
                            handler.onError(new ServerError(errCode, errMsg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.onError(new Error(com.ralnevan.global.android.lang.ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
                    }
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    DebugLog.logError("RalnevanJsonHttpResponseHandler",
                                    "authorizeToken request failure due to not connecting to the server: "
                                                    + e.getMessage());
                    // Transport failures become NETWORK_UNAVAILABLE. The content argument is not
                    // examined.
                    handler.onError(new Error(com.ralnevan.global.android.lang.ErrorMap.NETWORK_UNAVAILABLE, e));
                }

                @Override
                public void onError(Error error, JSONObject data) {
                    DebugLog.logError("RalnevanJsonHttpResponseHandler", "authorizeToken request failure" + error.getCode()
                                    + error.getDescription());
                    handler.onError(error);

                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }

    }

}
