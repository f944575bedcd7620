/*
 * Turns failed bank requests into error callbacks and retries once after a 401. Subclasses supply
 * onError and may override onSuccess, but onFailure is final, so every failure passes through it.
 * A failure body is parsed as JSON with an integer "error" field. A 401 seen while resent is false
 * starts one session re-establishment, and the same request is signed again with the new bearer
 * token, with its results forwarded back to this handler. The other outcomes each call onError
 * once.
 */
package com.ralnevan.global.android.http;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BankHttpResponseHandler extends JsonResponseHandler {
    /**
     * Kept so a resend can reuse the same client and the unchanged request object after the token
     * is replaced.
     */
    private OAuthHttpClient client;
    private HttpRequest request;
    // Set once the session has been re-established for this request, so a second 401 is an error.
    private boolean resent = false;

    public BankHttpResponseHandler(OAuthHttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * A success object goes to onSuccess; by default it is still reported as unexpected.
     */
    @Override
    public void onUnexpectedObject(JSONObject json) {
        onSuccess(json);
    }

    /**
     * Hook for subclasses to handle a success body. The default hands the body to
     * JsonResponseHandler's own unexpected-object handling, so a subclass that overrides neither
     * this nor onUnexpectedObject gets the base behaviour.
     */
    public void onSuccess(JSONObject json) {
        super.onUnexpectedObject(json);
    }

    @Override
    public final void onFailure(Throwable error, String content) {
        // A null body means no server reply was read, so the throwable is wrapped as
        // NETWORK_UNAVAILABLE and no JSON is passed.
        if (content == null) {
            error.printStackTrace();
            com.ralnevan.global.android.lang.Error serverError = new com.ralnevan.global.android.lang.Error(
                    ErrorMap.NETWORK_UNAVAILABLE, error);
            onError(serverError, (JSONObject) null);
            return;
        }

        try {
            JSONObject jsonResponse = new JSONObject(content);
            // getInt throws JSONException when the body is not JSON or lacks an integer "error"
            // field, which lands in the SERVER_UNEXPECTED_RESPONSE branch below.
            int statusCode = jsonResponse.getInt("error");
            if (statusCode == 401 && !resent) {
                // The flag is set before the session call, so a 401 arriving through the forwarded
                // onFailure of the resend takes the else branch instead of looping.
                resent = true;
                RalnevanImpl.getInstance().tryReestablishSession(new RalnevanImpl.SessionCallback() {
                    @Override
                    public void onSessionEstablished(SessionCredentials sessionCredentials) {
                        // resend the request with the token of the re-established session
                        BankHttpResponseHandler.this.client.setBearerToken(sessionCredentials.getOAuth2Token());
                        // The resend delegates back to this handler, where a second 401 is
                        // reported as an error.
                        BankHttpResponseHandler.this.client.signRequest(BankHttpResponseHandler.this.request, 
                                new JsonResponseHandler() {
                            @Override
                            public void onUnexpectedObject(JSONObject jsonResponse) {
                                BankHttpResponseHandler.this.onUnexpectedObject(jsonResponse);
                            }
                            
                            @Override
                            public void onFailure(Throwable error, String content) {
                                BankHttpResponseHandler.this.onFailure(error, content);
                            }
                            
                            @Override
                            public void onError(com.ralnevan.global.android.lang.Error error, JSONObject jsonResponse) {
                                BankHttpResponseHandler.this.onError(error, jsonResponse);
                            }
                        });
                    }

                    @Override
                    public void onSessionFailed() {
                        com.ralnevan.global.android.lang.Error serverError = new com.ralnevan.global.android.lang.Error(
                                ErrorMap.NO_AUTH_TOKEN);
                        // This onError is the outer handler's, so a failed re-establishment
                        // reaches the subclass as NO_AUTH_TOKEN.
                        onError(serverError, (JSONObject) null);
                    }
                });
            } else {
                // Any other status, or a 401 after the resend, is passed on with the raw body, and
                // the parsed object lets subclasses inspect the details.
                ServerError serverError = new ServerError(0, content, error);
                onError(serverError, jsonResponse);
            }
        } catch (JSONException e) {
            DebugLog.logErrorWithThrowable("BankHttpResponseHandler", e.getLocalizedMessage(), e);
            com.ralnevan.global.android.lang.Error serverError = new com.ralnevan.global.android.lang.Error(
                    ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
            onError(serverError, (JSONObject) null);
        } catch (InvalidCredentialsConfigurationException e) {
            // Handled like a malformed body: logged, then reported as SERVER_UNEXPECTED_RESPONSE
            // without JSON.
            DebugLog.logErrorWithThrowable("BankHttpResponseHandler", e.getLocalizedMessage(), e);
            com.ralnevan.global.android.lang.Error serverError = new com.ralnevan.global.android.lang.Error(
                    ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
            onError(serverError, (JSONObject) null);
        }
    }
}
