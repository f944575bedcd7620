/*
 * Signs users in, registers them, resets passwords and logs them out against a session service,
 * and keeps the resulting tokens in memory, in a file cache and in the shared SessionCredentials.
 * Most public entry points wrap their work in a Runnable command and pass it to enqueueCommand, so
 * these operations run one at a time; each command ends by calling finishCommand, from its wrapped
 * callbacks or, for logout, from a finally block, and that starts the next queued command. Login
 * and registration responses pass through newLoginResponseHandler, which stores the new
 * credentials, builds SessionData, registers the cookie store through registerAnonymous and only
 * then notifies the shared login listeners and the caller's handler. The credentials field is
 * shared by every request: it is replaced by a cache load, updated in place by each successful
 * login and cleared by logout. validateGamertag, validateEmail and registerAnonymous skip the
 * queue and send at once.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.os.Build;

import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.FileCache;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceClientFactory;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginRegHandler {
    /**
     * Listeners of this type come only from the constructor's list; LogoutCommand calls onLogout
     * on each one in list order.
     */
    public static interface LogoutCallback {
        public void onLogout();
    }

    /**
     * Internal bridge between the HTTP callbacks and the public callbacks. The json argument holds
     * the server's error body only when the error came from HttpResponseCallback.onError; it is
     * null when the error was built locally, as for a gateway that cannot be created, a response
     * that fails to parse or a network failure.
     */
    private static interface SessionResponseHandler {
        public void onSessionReceived(SessionData sessionData,
                Credentials creds, CookieStore store);

        public void onErrorResponse(com.ralnevan.global.android.lang.Error ralnevanError, JSONObject json);
    }

    /**
     * Serves both as the per-call callback and as the type of the shared loginListeners. The
     * shared listeners hear onLoginSuccess or onLoginError for every response that
     * newLoginResponseHandler handles, whichever command sent the request.
     */
    public static interface LoginCallback {
        public void onLoginSuccess(SessionData sessionData, Credentials creds,
                CookieStore store);

        public void onLoginError(com.ralnevan.global.android.lang.Error ralnevanError);

        public void onComplete();
    }

    /**
     * Used only by requestPasswordReset. The command wrapper calls finishCommand after either
     * method, so the queue moves on whichever one fires.
     */
    public static interface ResetCallback {
        public void onSuccess();

        public void onError(com.ralnevan.global.android.lang.Error error);
    }

    /**
     * appKey, appSecret and platform come from separate constructor arguments, not from the
     * credentials object. They are what createGateway and the UrlBuilder calls actually use.
     */
    private String appKey;
    private String appSecret;
    private String platform;

    /**
     * Base passed to every UrlBuilder call: session, registration, password reset and validation
     * URLs all derive from it.
     */
    private String bootServer;
    /**
     * Private clone taken in the constructor. loadCachedCredentials replaces it with the cached
     * object, setFromJSON and clearTokens change it in place, and the same reference goes to
     * createGateway and to every login listener.
     */
    private Credentials credentials;
    /**
     * Sent as the "id" query parameter by newBaseRequest and by both registration commands.
     */
    private String userId;
    private ServiceClientFactory networkFactory;

    private static String logTag = "USLoginRegHandler";

    /**
     * Both listener lists are copies made in the constructor, so later changes to the caller's
     * lists do not reach this handler.
     */
    private List<LoginCallback> loginListeners;
    private List<LogoutCallback> logoutListeners;
    private Context context;
    /**
     * Passed through unchanged to the network factory in createGateway.
     */
    private String clientId;

    /**
     * The consumerKey and consumerSecret parameters become appKey and appSecret, while the key and
     * secret inside credentials are only checked for presence. Both listener lists must be
     * non-null, because addAll on a null argument throws NullPointerException before any
     * validation runs.
     */
    public LoginRegHandler(Context context, Credentials credentials,
            ServiceClientFactory networkFactory, String clientId,
            String userId, String bootServer, String consumerKey, String consumerSecret, String platform,
            List<LoginCallback> loginListeners, List<LogoutCallback> logoutListeners)
            throws InvalidConfigurationException {
        this.clientId = clientId;
        this.networkFactory = networkFactory;
        this.context = context;
        this.bootServer = bootServer;
        this.loginListeners = new ArrayList<LoginCallback>();
        this.loginListeners.addAll(loginListeners);
        this.logoutListeners = new ArrayList<LogoutCallback>();
        this.logoutListeners.addAll(logoutListeners);

        DebugLog.logDebug(logTag, "constructor of USLoginRegHandler called");

        // Do a validation here
        if (credentials == null) {
            throw new InvalidConfigurationException(
                    "Credentials cannot be null");
        }

        // The clone is taken before the consumer key and secret checks, and those checks read the
        // caller's object. A missing key or secret still aborts construction with
        // InvalidConfigurationException.
        this.credentials = (Credentials) credentials.clone();

        // Do some consistency checks
        if (credentials.getConsumerKey() == null
                || credentials.getConsumerKey().length() == 0) {
            throw new InvalidConfigurationException("Missing consumer key");
        }
        if (credentials.getConsumerSecret() == null
                || credentials.getConsumerSecret().length() == 0) {
            throw new InvalidConfigurationException("Missing consumer secret");
        }

        // These four fields are assigned only after both checks pass. A constructor that throws
        // leaves them unset, but the instance is never returned in that case.
        this.userId = userId;
        this.appKey = consumerKey;
        this.appSecret = consumerSecret;
        this.platform = platform;
    }

    /**
     * Builds the query parameters shared by login and session requests: timezone, device model, OS
     * version, user id and locale. Each call creates a new HttpRequest, so the parameters added by
     * one caller never carry into another request.
     */
    private HttpRequest newBaseRequest() {
        HttpRequest httpRequest = new HttpRequest();

        // Get time zone offset
        TimeZone tz = TimeZone.getDefault();
        // Offset from UTC in seconds, as it is now
        int offsetAsSec = tz.getOffset(System.currentTimeMillis()) / 1000;

        // getOffset includes any daylight saving in force right now. For a zone at UTC-5 it
        // returns -18000000 ms, which gives the value "offset -18000".
        httpRequest.addQueryParam("timezone", "offset " + offsetAsSec);
        httpRequest.addQueryParam("device_type", android.os.Build.MODEL);
        httpRequest.addQueryParam("os_version",
                DeviceInfo.getOsVersion());
        httpRequest.addQueryParam("id", userId);

        String locale = Locale.getDefault().toString();
        // Locale.toString() returns an empty string when both language and country are empty. In
        // that case "en_US" is sent and a warning is logged.
        if (locale.length() == 0) {
            locale = "en_US";
            DebugLog
                    .logWarning(logTag,
                            "Unable to get default locale for this device, using en_US instead");
        }

        httpRequest.addQueryParam("locale", locale);

        return httpRequest;
    }

    /**
     * Loads the file only to learn whether it exists before deleting it. Any exception, including
     * a failed load, is logged and swallowed, so LogoutCommand and the login onError path carry
     * on. The method is synchronized on the same monitor as the command queue.
     */
    private final synchronized void clearCachedCredentials() {
        try {
            // see if the file exists
            Object obj = FileCache.load(context, "__MBG_CREDENTIALS");
            if (obj != null) {
                context.deleteFile("__MBG_CREDENTIALS");
            }
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    /**
     * On a hit, the cached object replaces the whole credentials field, and any in-memory tokens
     * are dropped. It returns false when no file exists or when loading or the cast throws; those
     * exceptions are logged, not rethrown.
     */
    private final synchronized boolean loadCachedCredentials() {
        boolean results = false;
        try {
            Object obj = FileCache.load(context, "__MBG_CREDENTIALS");

            if (obj != null) {
                this.credentials = (Credentials) obj;
                results = true;
            }
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable(logTag, e.getMessage(), e);
            return results;
        }

        return results;
    }

    /**
     * Persists the current credentials object under the same key that loadCachedCredentials and
     * clearCachedCredentials use. An IOException is only logged, so a login still succeeds in
     * memory when the write fails.
     */
    private final synchronized void cacheCredentials() {

        try {
            // now save the file
            FileCache.save(context, "__MBG_CREDENTIALS", credentials);
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable(logTag, "Failed to cache data with error - ", e);
        }
    }

    /**
     * Used to log a user in using authentication tokens
     */
    private class AutoLoginCommand implements Runnable {
        /**
         * The caller's callback. The wrapper built in run forwards to it and then advances the
         * queue.
         */
        LoginCallback callback;

        public AutoLoginCommand(LoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Each forwarding method calls finishCommand in a finally block. The next queued
            // command therefore starts even if the caller's callback throws.
            LoginCallback listener = new LoginCallback() {

                @Override
                public void onLoginSuccess(SessionData sessionData,
                        Credentials creds, CookieStore store) {
                    try {
                        callback.onLoginSuccess(sessionData, creds, store);
                    } finally {
                        finishCommand(AutoLoginCommand.this);
                    }

                }

                @Override
                public void onLoginError(Error ralnevanError) {
                    try {
                        callback.onLoginError(ralnevanError);
                    } finally {
                        finishCommand(AutoLoginCommand.this);
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        finishCommand(AutoLoginCommand.this);
                    }
                }
            };

            boolean hasToken = false;
            // Short-circuit order matters. When the in-memory credentials already hold a token,
            // the cache is not read. Otherwise loadCachedCredentials swaps in the cached object
            // and hasAuth_Token is asked again of that new object.
            if (credentials.hasAuth_Token()
                    || (loadCachedCredentials() && credentials.hasAuth_Token())) {
                hasToken = true;

            }

            if (hasToken) {
                loginWithAuthToken(credentials.getAuth_token(), listener);
            } else {
                // With no token anywhere, no request is sent. The error goes through the wrapper,
                // so the queue still advances.
                listener.onLoginError(new com.ralnevan.global.android.lang.Error(
                        ErrorMap.NO_AUTH_TOKEN));
            }
        }

    }

    public final void autoLogin(LoginCallback callback) {
        enqueueCommand(new AutoLoginCommand(callback));
    }

    /**
     * Adds auth_token to the base parameters and sends it through sendLogin. The callback given
     * here is the queue-aware wrapper, so success or failure both finish the AutoLoginCommand.
     */
    private synchronized void loginWithAuthToken(String authToken,
            LoginCallback callback) {
        DebugLog.logInfo(logTag, "Login with existing session - bootServer: "
                + bootServer + " - appKey: " + appKey);

        HttpRequest httpRequest = newBaseRequest();

        httpRequest.addQueryParam("auth_token", authToken);
        sendLogin(httpRequest, toSessionHandler(callback));
    }

    /**
     * Used to login a user with username/password
     * 
     * @param username
     * @param password
     */
    private class UsernameLoginCommand implements Runnable {
        /**
         * Held until run is called, which may happen later from finishCommand when other commands
         * are queued ahead.
         */
        String username;
        String password;
        LoginCallback callback;

        public UsernameLoginCommand(String username, String password,
                LoginCallback callback) {
            this.username = username;
            this.password = password;
            this.callback = callback;
        }

        @Override
        public void run() {
            // This wrapper works the same way as the one in AutoLoginCommand: forward first, then
            // finishCommand in finally.
            LoginCallback listener = new LoginCallback() {

                @Override
                public void onLoginSuccess(SessionData sessionData,
                        Credentials creds, CookieStore store) {
                    try {
                        callback.onLoginSuccess(sessionData, creds, store);
                    } finally {
                        finishCommand(UsernameLoginCommand.this);
                    }
                }

                @Override
                public void onLoginError(Error ralnevanError) {
                    try {
                        callback.onLoginError(ralnevanError);
                    } finally {
                        finishCommand(UsernameLoginCommand.this);
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        finishCommand(UsernameLoginCommand.this);
                    }
                }
            };

            DebugLog.logInfo(logTag, "Login with Username: " + username + " - appKey: "
                    + appKey);

            HttpRequest httpRequest = newBaseRequest();

            if (username.contains("@")) {
                httpRequest.addQueryParam("email", username);
            } else {
                httpRequest.addQueryParam("gamertag", username);
            }
            httpRequest.addQueryParam("password", password);

            // Goes through toSessionHandler, so the server's error body is dropped and only the
            // Error reaches the callback.
            sendLogin(httpRequest, toSessionHandler(listener));
        }
    }

    /**
     * Queued rather than run at once. If another command is in progress, the request is sent only
     * after that command finishes.
     */
    public final void loginWithUsername(String username, String password,
            LoginCallback callback) {
        enqueueCommand(new UsernameLoginCommand(username, password, callback));
    }

    /**
     * Used to login the user with Social accounts
     * 
     * @param socialAccount
     * @param email
     */
    private class SocialLoginCommand implements Runnable {

        /**
         * extra1 and extra2 are stored with the command. run does not add them to the request.
         */
        SocialAccount socialAccount;
        String email;
        String extra1;
        String extra2;
        SocialLoginCallback callback;

        public SocialLoginCommand(SocialAccount socialAccount, String email,
                String extra1, String extra2, SocialLoginCallback callback) {
            this.socialAccount = socialAccount;
            this.email = email;
            this.extra1 = extra1;
            this.extra2 = extra2;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Adds onNewUserData to the usual forwarding. Each of the four methods calls
            // finishCommand after forwarding.
            final SocialLoginCallback listener = new SocialLoginCallback() {

                @Override
                public void onLoginSuccess(SessionData sessionData,
                        Credentials creds, CookieStore store) {
                    try {
                        callback.onLoginSuccess(sessionData, creds, store);
                    } finally {
                        finishCommand(SocialLoginCommand.this);
                    }

                }

                @Override
                public void onNewUserData(Error error, UserData newUser) {
                    try {
                        callback.onNewUserData(error, newUser);
                    } finally {
                        finishCommand(SocialLoginCommand.this);
                    }

                }

                @Override
                public void onLoginError(Error ralnevanError) {
                    try {
                        callback.onLoginError(ralnevanError);
                    } finally {
                        finishCommand(SocialLoginCommand.this);
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        finishCommand(SocialLoginCommand.this);
                    }
                }
            };

            DebugLog.logInfo(logTag, "Login with social account");

            HttpRequest httpRequest = newBaseRequest();

            httpRequest.addQueryParam("social_token",
                    socialAccount.getToken());
            httpRequest.addQueryParam("social_id", socialAccount.getId());
            httpRequest.addQueryParam("email", email);
            httpRequest.addQueryParam("social_type", socialAccount.getType());
            // A custom SessionResponseHandler is used instead of toSessionHandler, because run
            // needs the error body to turn some error codes into new-user data.
            sendLogin(httpRequest, new SessionResponseHandler() {
                @Override
                public void onSessionReceived(SessionData sessionData,
                        Credentials creds, CookieStore store) {
                    listener.onLoginSuccess(sessionData, creds, store);
                }

                @Override
                public void onErrorResponse(
                        com.ralnevan.global.android.lang.Error ralnevanError,
                        JSONObject json) {
                    DebugLog.noOp();
                    // For code 106 the fields are read in order: gamertag, photo_url, fullname. A
                    // missing key throws on that line, so the later fields stay unset, a warning
                    // is logged, and the partly filled UserData is still delivered with the email
                    // set.
                    if (ralnevanError.getCode() == 106) {
                        UserData newuser = new UserData();
                        newuser.setEmail(email);

                        try {
                            newuser.setUsername(json.getString("gamertag"));
                            newuser.setPicture(json.getString("photo_url"));
                            newuser.setName(json.getString("fullname"));
                        } catch (JSONException e) {

                            DebugLog.logWarning(logTag, "Insufficient data");

                            e.printStackTrace();
                        }

                        listener.onNewUserData(ralnevanError, newuser);

                        return;
                    } else if (ralnevanError.getCode() == 117) {
                        UserData newuser = new UserData();
                        newuser.setEmail(email);

                        listener.onNewUserData(ralnevanError, newuser);
                        return;
                    }

                    // Any other error code is passed on unchanged through onLoginError.
                    listener.onLoginError(ralnevanError);
                }
            });
        }
    }

    /**
     * Queued like the other login commands. The caller's SocialLoginCallback can receive
     * onNewUserData in place of onLoginSuccess or onLoginError.
     */
    public final void loginWithSocialAccount(SocialAccount socialAccount,
            String email, String extra1, String extra2,
            SocialLoginCallback callback) {
        enqueueCommand(new SocialLoginCommand(socialAccount, email, extra1,
                extra2, callback));
    }

    /**
     * Used to send out password reset request
     * 
     * @param email
     */
    private class RequestPasswordResetCommand implements Runnable {

        /**
         * Email to send the reset request for. It is sent as the only query parameter.
         */
        String email;
        ResetCallback callback;

        public RequestPasswordResetCommand(String email, ResetCallback callback) {
            this.email = email;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Forwards to the caller and then calls finishCommand in finally, for both success and
            // error.
            final ResetCallback listener = new ResetCallback() {

                @Override
                public void onSuccess() {
                    try {
                        callback.onSuccess();
                    } finally {
                        finishCommand(RequestPasswordResetCommand.this);
                    }

                }

                @Override
                public void onError(Error error) {
                    try {
                        callback.onError(error);
                    } finally {
                        finishCommand(RequestPasswordResetCommand.this);
                    }

                }
            };
            // If createGateway throws, the caller hears RALNEVAN_NOT_INITIALIZED, and the wrapper
            // moves the queue on.
            try {
                // A fresh cookie store is used and not kept, and no base parameters from
                // newBaseRequest are added to this request.
                ServiceClient client = createGateway(new BasicCookieStore());
                client.setUrl(UrlBuilder.passwordResetUrl(
                        bootServer, appKey));

                HttpRequest httpRequest = new HttpRequest();

                httpRequest.setMethod("POST");

                httpRequest.addQueryParam("email", email);

                // Server errors pass through with their own Error. Transport failures become
                // NETWORK_UNAVAILABLE wrapping the throwable, and the response body is ignored.
                client.send(httpRequest, new HttpResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject responseData) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(Error ralnevanError, JSONObject responseData) {
                        DebugLog
                                .logWarning(logTag, "login request failure: code="
                                        + ralnevanError.getCode() + " error: "
                                        + ralnevanError.getDescription());

                        listener.onError(ralnevanError);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String responseData) {
                        listener
                                .onError(new com.ralnevan.global.android.lang.Error(
                                        ErrorMap.NETWORK_UNAVAILABLE, throwable));
                    }
                });
            } catch (InvalidCredentialsConfigurationException e) {
                DebugLog.logErrorWithThrowable(logTag, e.getMessage(), e);
                listener.onError(new com.ralnevan.global.android.lang.Error(
                        ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    public final void requestPasswordReset(String email,
            ResetCallback callback) {
        enqueueCommand(new RequestPasswordResetCommand(email, callback));
    }

    /**
     * Takes no arguments and always ends in finishCommand, even when clearing tokens or a listener
     * throws.
     */
    private class LogoutCommand implements Runnable {

        @Override
        public void run() {
            // The order is tokens in memory, then the cached file and the SDK's session, then the
            // listeners. Listeners therefore see a state with no credentials left in any place.
            try {
                // clear out tokens in the stored credentials
                credentials.clearTokens();

                // clear out the credentials in the cache
                clearCachedCredentials();
                // Each SessionCredentials field that a login sets is reset to an empty string and
                // then saved, so the cleared state outlasts the process.
                SessionCredentials session = SessionCredentials.getInstance(context);
                session.setAuthToken("");
                session.setOAuthToken("");
                session.setOAuthSecret("");
                session.setOAuth2Token("");
                session.setUserId("");
                session.setNickname("");
                session.save(context);

                // notify all listeners that a user has logged out
                for (LogoutCallback callback : logoutListeners) {
                    callback.onLogout();
                }
            } finally {
                finishCommand(this);
            }
        }

    }

    /**
     * Queued like the login commands. A logout requested during a login runs only after that
     * login's callback has fired.
     */
    public final void logout() {
        enqueueCommand(new LogoutCommand());
    }

    /**
     * Not queued. Sends a GET to the session URL using the caller's cookie store, so cookies set
     * by the response land in the same store that the login listeners receive. The request carries
     * the newBaseRequest parameters.
     */
    public final void registerAnonymous(CookieStore cookieStore,
            final ResponseHandler listener) {
        HttpRequest httpRequest = newBaseRequest();

        httpRequest.setMethod("GET");

        ServiceClient client = null;

        try {
            client = createGateway(cookieStore);
            client.setUrl(UrlBuilder.sessionUrl(
                    bootServer, appKey));

            client.send(httpRequest, new ResponseHandler() {

                @Override
                public void onResponse(String result) {
                    DebugLog.logInfo(logTag,
                            "Succesfully registered for session: " + result);
                    listener.onResponse(result);
                }

                @Override
                public void onFailure(Throwable throwable, String content) {
                    DebugLog.logErrorWithThrowable(logTag, throwable.getMessage(),
                            throwable);
                    listener.onFailure(throwable, content);
                }

            });
        } catch (InvalidCredentialsConfigurationException e) {

            DebugLog.logErrorWithThrowable(logTag, e.getMessage(), e);
            // When no gateway can be built, the failure is reported through onFailure with an
            // empty content string, and no request is sent.
            listener.onFailure(e, "");
        }
    }

    /**
     * Shared send path for the auth-token, username and social logins. The caller's request
     * already carries its identifying parameters, and this method adds the URL, the method and a
     * new cookie store.
     */
    private void sendLogin(HttpRequest httpRequest,
            SessionResponseHandler callback) {

        ServiceClient client = null;
        CookieStore cookieStore = null;
        try {
            // A new store is made for each login. It is handed to newLoginResponseHandler, which
            // reuses it for registerAnonymous and passes it to every callback.
            cookieStore = new BasicCookieStore();
            client = createGateway(cookieStore);
            client.setUrl(UrlBuilder.sessionUrl(
                    bootServer, appKey));
            // Set here, so callers building login requests do not choose the method.
            httpRequest.setMethod("POST");

            client.send(httpRequest, newLoginResponseHandler(callback, cookieStore));
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logErrorWithThrowable(logTag, e.getMessage(), e);
            // json is null here, so a handler that inspects the error body must allow for a null
            // body.
            callback
                    .onErrorResponse(
                            new com.ralnevan.global.android.lang.Error(
                                    ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Adapts a LoginCallback to SessionResponseHandler. The error JSON is dropped, and only the
     * Error is forwarded.
     */
    private SessionResponseHandler toSessionHandler(final LoginCallback listener) {
        return new SessionResponseHandler() {

            @Override
            public void onSessionReceived(SessionData sessionData,
                    Credentials creds, CookieStore store) {
                listener.onLoginSuccess(sessionData, creds, store);
            }

            @Override
            public void onErrorResponse(
                    com.ralnevan.global.android.lang.Error ralnevanError,
                    JSONObject json) {
                listener.onLoginError(ralnevanError);
            }
        };
    }

    /**
     * Turns a raw login or registration response into SessionData. On success the callback runs
     * only after the registerAnonymous request completes, whether it succeeds or fails. On failure
     * or error the shared loginListeners are told first and the callback second.
     */
    private HttpResponseCallback newLoginResponseHandler(
            final SessionResponseHandler callback, final CookieStore store) {
        return new HttpResponseCallback() {

            @Override
            public void onSuccess(JSONObject responseData) {
                DebugLog.noOp();
                try {

                    // The profile is read and parsed before anything else. A response without a
                    // "profile" object throws here, goes to the PARSE_ERROR branch and leaves the
                    // credentials, the cache and the session untouched.
                    JSONObject profileData = responseData
                            .getJSONObject("profile");
                    MBUUser profile = MBUUser
                            .fromProfileJSON(profileData);
                    // Credentials from the response replace the in-memory ones and are written to
                    // the file cache and the SDK's session before the session data is built. A
                    // later parse failure therefore still leaves the new tokens cached.
                    credentials.setFromJSON(responseData);

                    // cache credentials
                    cacheCredentials();
                    // later calls through the SDK's client factory sign as this user
                    SessionCredentials session = SessionCredentials.getInstance(context);
                    session.setAuthToken(credentials.getAuth_token());
                    session.setOAuthToken(credentials.getOAuthToken());
                    session.setOAuthSecret(credentials.getOAuthSecret());
                    session.setOAuth2Token(credentials.getOAuth2Token());
                    session.setUserId(profile.getId());
                    session.setNickname(profile.getNickname());
                    session.save(context);

                    // Parse the message array
                    JSONArray messagesArray = responseData
                            .optJSONArray("messages");
                    final SessionData sessionData = new SessionData();

                    if (messagesArray != null) {
                        // Entries that are not JSON objects give null from optJSONObject and are
                        // skipped. Only object entries become SystemMessage values.
                        for (int i = 0; i < messagesArray.length(); i++) {
                            JSONObject messageObj = messagesArray
                                    .optJSONObject(i);
                            if (messageObj != null) {
                                SystemMessage msg = SystemMessage
                                        .fromJSON(messageObj);
                                sessionData.messages.add(msg);
                            }
                        }
                    }
                    sessionData.user = profile;

                    // Facebook data is optional. When it is absent, facebookData stays as
                    // SessionData's constructor left it.
                    JSONObject facebookData = responseData
                            .optJSONObject("facebook");
                    if (facebookData != null) {
                        sessionData.facebookData = com.ralnevan.us.android.data.SessionData.FacebookData
                                .fromJSON(facebookData);
                    }

                    // register the session cookies; listeners are notified
                    // whether or not this succeeds
                    registerAnonymous(store,
                            new ResponseHandler() {
                                @Override
                                public void onResponse(String result) {
                                    notifyListeners();
                                }

                                @Override
                                public void onFailure(Throwable throwable,
                                        String errorString) {
                                    notifyListeners();
                                }

                                // The shared listeners run first, then the per-call callback. All
                                // of them get the same sessionData, the credentials field itself
                                // rather than a copy, and the store used for this login.
                                private void notifyListeners() {
                                    for (LoginCallback callback : loginListeners) {
                                        callback.onLoginSuccess(sessionData,
                                                credentials, store);
                                    }
                                    callback.onSessionReceived(sessionData,
                                            credentials, store);
                                }
                            });
                } catch (JSONException e) {
                    // Both catch blocks report PARSE_ERROR with a null body, so the caller gets
                    // onErrorResponse in place of a session.
                    DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler",
                            "Caught exception:", e);
                    callback
                            .onErrorResponse(
                                    new com.ralnevan.global.android.lang.Error(
                                            ErrorMap.PARSE_ERROR, e), null);
                } catch (Throwable e) {
                    // Anything else thrown inside the try is also reported as PARSE_ERROR.
                    DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler",
                            "Caught exception:", e);

                    callback
                            .onErrorResponse(
                                    new com.ralnevan.global.android.lang.Error(
                                            ErrorMap.PARSE_ERROR, e), null);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String responseData) {
                // Handles transport-level failures. The body may still hold a JSON error object,
                // which is checked below.
                DebugLog
                        .logWarning("RalnevanJsonHttpResponseHandler",
                                "login request failure due to not connecting to the server: "
                                        + throwable.getStackTrace());

                // try to parse the error if any
                ErrorMap code = ErrorMap.NETWORK_UNAVAILABLE;
                // A body such as {"error":503} maps to TOO_MANY_FAILED_LOGIN_ATTEMPTS. A null
                // body, a non-JSON body or a missing "error" key keeps NETWORK_UNAVAILABLE,
                // because the JSONException is caught silently.
                if (responseData != null) {
                    try {

                        JSONObject errorData = new JSONObject(responseData);
                        if (errorData.getInt("error") == 503) {
                            // rate limited!
                            code = ErrorMap.TOO_MANY_FAILED_LOGIN_ATTEMPTS;
                        }

                    } catch (JSONException e) {
                        // Log nothing here
                    }
                }

                // Each listener gets its own Error instance built from the same code and
                // throwable, and the callback gets another.
                for (LoginCallback callback : loginListeners) {
                    callback.onLoginError(new com.ralnevan.global.android.lang.Error(
                            code, throwable));
                }

                callback
                        .onErrorResponse(
                                new com.ralnevan.global.android.lang.Error(code,
                                        throwable), null);
            }

            @Override
            public void onError(
                    com.ralnevan.global.android.lang.Error ralnevanError,
                    JSONObject responseData) {
                // A server-side login error deletes the cached credentials file. The in-memory
                // credentials are not changed here.
                clearCachedCredentials();
                DebugLog
                        .logWarning("RalnevanJsonHttpResponseHandler",
                                "login request failure: code="
                                        + ralnevanError.getCode() + " error: "
                                        + ralnevanError.getDescription());

                // Shared listeners hear about the failure before the callback, which also receives
                // the server's error body.
                for (LoginCallback callback : loginListeners) {
                    callback.onLoginError(ralnevanError);
                }

                callback.onErrorResponse(ralnevanError, responseData);
            }
        };
    }

    /**
     * Used to register a user with an existing username
     * 
     * @param user
     */
    private class RegisterUserCommand implements Runnable {
        /**
         * The user supplies gamertag, email, password and opt-in flag. The password is sent twice,
         * as password and as confirmation.
         */
        MBUUser user;
        LoginCallback callback;

        public RegisterUserCommand(MBUUser user, LoginCallback callback) {
            this.user = user;
            this.callback = callback;
        }

        @Override
        public void run() {
            // This wrapper works the same way as the other login wrappers.
            LoginCallback listener = new LoginCallback() {

                @Override
                public void onLoginSuccess(SessionData sessionData,
                        Credentials creds, CookieStore store) {
                    try {
                        callback.onLoginSuccess(sessionData, creds, store);
                    } finally {
                        finishCommand(RegisterUserCommand.this);
                    }
                }

                @Override
                public void onLoginError(Error ralnevanError) {
                    try {
                        callback.onLoginError(ralnevanError);
                    } finally {
                        finishCommand(RegisterUserCommand.this);
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        callback.onComplete();
                    } finally {
                        finishCommand(RegisterUserCommand.this);
                    }
                }
            };

            // Built with new HttpRequest rather than newBaseRequest; timezone, device, OS, id and
            // locale are added by hand further down.
            HttpRequest httpRequest = new HttpRequest();

            httpRequest.addQueryParam("user[gamertag]", user.getGamertag());
            httpRequest.addQueryParam("user[email]", user.getEmail());
            httpRequest.addQueryParam("user[password]", user.getPassword());
            // same as password
            httpRequest.addQueryParam("user[password_confirmation]",
                    user.getPassword());
            // A fixed value. Nothing on the user object decides it.
            httpRequest.addQueryParam("user[age_restricted]", "0");
            // no motto
            httpRequest.addQueryParam("user[motto]", "");

            // hardcoded birthday
            String usBirthday = "4/0/1906";
            // The string is split on '/' into "4", "0" and "1906" and rebuilt as year-month-day,
            // which gives "1906-4-0" for user[birth_date].
            StringBuilder birthday = new StringBuilder();
            String[] pieces = usBirthday.split("/");

            // append year
            birthday.append(pieces[2]);
            birthday.append('-');

            // append month
            birthday.append(pieces[0]);
            birthday.append('-');

            // append day
            birthday.append(pieces[1]);

            httpRequest.addQueryParam("user[birth_date]", birthday.toString());
            // The opt-in boolean is sent as "1" for true and "0" for false.
            httpRequest.addQueryParam("user[opt_in]",
                    user.isOptIn() ? "1" : "0");

            // First Name/Last Name are sent as empty strings
            httpRequest.addQueryParam("user[first_name]", "");
            httpRequest.addQueryParam("user[last_name]", "");

            // field/value param pair for the gamertag
            httpRequest.addQueryParam("field", "gamertag");
            // The gamertag is sent a second time as a field/value pair, beside user[gamertag].
            httpRequest.addQueryParam("value", user.getGamertag());

            // Send the timezone offset from UTC
            TimeZone tz = TimeZone.getDefault();
            // Offset from UTC in seconds, as it is now
            int offsetAsSec = tz.getOffset(System.currentTimeMillis()) / 1000;

            httpRequest
                    .addQueryParam("timezone", "offset " + offsetAsSec);
            httpRequest.addQueryParam("device_type", android.os.Build.MODEL);
            httpRequest.addQueryParam("os_version",
                    DeviceInfo.getOsVersion());
            httpRequest.addQueryParam("id", userId);

            // Unlike newBaseRequest, there is no en_US fallback here, so an empty default locale
            // is sent as an empty string.
            httpRequest.addQueryParam("locale", Locale.getDefault().toString());

            ServiceClient client = null;
            CookieStore cookieStore = null;

            try {

                // A fresh store per registration is passed to both the gateway and the response
                // handler, in the same way as in sendLogin.
                cookieStore = new BasicCookieStore();
                client = createGateway(cookieStore);

                client.setUrl(UrlBuilder.registrationUrl(
                        bootServer, appKey));

                httpRequest.setMethod("POST");

                // A successful registration is handled like a login: credentials are stored and
                // cached, the session is registered, and the shared login listeners are notified.
                client.send(httpRequest, newLoginResponseHandler(
                        toSessionHandler(listener), cookieStore));
            } catch (InvalidCredentialsConfigurationException e) {
                DebugLog.logErrorWithThrowable(logTag, e.getMessage(), e);
                // Reported through the wrapper, so the queue advances even though nothing was
                // sent.
                listener.onLoginError(new com.ralnevan.global.android.lang.Error(
                        ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Queued; the MBUUser is read only when the command runs.
     */
    public final void registerUser(MBUUser user, LoginCallback callback) {
        enqueueCommand(new RegisterUserCommand(user, callback));
    }

    /**
     * Used to register a user with a Social Account
     * 
     * @param user
     * @param socialAccount
     */
    private class RegisterSocialUserCommand implements Runnable {

        /**
         * Besides the fields used by RegisterUserCommand, the social account's type, id and token
         * are sent.
         */
        MBUUser user;
        SocialAccount socialAccount;
        LoginCallback callback;

        public RegisterSocialUserCommand(MBUUser user,
                SocialAccount socialAccount, LoginCallback callback) {
            this.user = user;
            this.socialAccount = socialAccount;
            this.callback = callback;
        }

        @Override
        public void run() {
            LoginCallback listener = new LoginCallback() {

                @Override
                public void onLoginSuccess(SessionData sessionData,
                        Credentials creds, CookieStore store) {
                    try {
                        callback.onLoginSuccess(sessionData, creds, store);
                    } finally {
                        finishCommand(RegisterSocialUserCommand.this);
                    }
                }

                @Override
                public void onLoginError(Error ralnevanError) {
                    try {
                        callback.onLoginError(ralnevanError);
                    } finally {
                        finishCommand(RegisterSocialUserCommand.this);
                    }
                }

                @Override
                public void onComplete() {

                    try {
                        callback.onComplete();
                    } finally {
                        finishCommand(RegisterSocialUserCommand.this);
                    }
                }
            };

            // Same parameters as RegisterUserCommand, including the fixed birth date "1906-4-0",
            // followed by the social_account[...] fields.
            HttpRequest httpRequest = new HttpRequest();

            httpRequest.addQueryParam("user[gamertag]", user.getGamertag());
            httpRequest.addQueryParam("user[email]", user.getEmail());
            httpRequest.addQueryParam("user[password]", user.getPassword());
            // same as password
            httpRequest.addQueryParam("user[password_confirmation]",
                    user.getPassword());
            httpRequest.addQueryParam("user[age_restricted]", "0");
            // no motto
            httpRequest.addQueryParam("user[motto]", "");

            // hardcoded birthday
            String usBirthday = "4/0/1906";
            StringBuilder birthday = new StringBuilder();
            String[] pieces = usBirthday.split("/");

            // append year
            birthday.append(pieces[2]);
            birthday.append('-');

            // append month
            birthday.append(pieces[0]);
            birthday.append('-');

            // append day
            birthday.append(pieces[1]);

            httpRequest.addQueryParam("user[birth_date]", birthday.toString());
            httpRequest.addQueryParam("user[opt_in]",
                    user.isOptIn() ? "1" : "0");

            // First Name/Last Name are sent as empty strings
            httpRequest.addQueryParam("user[first_name]", "");
            httpRequest.addQueryParam("user[last_name]", "");

            // field/value param pair for the gamertag
            httpRequest.addQueryParam("field", "gamertag");
            httpRequest.addQueryParam("value", user
                    .getGamertag());

            // Send the timezone offset from UTC
            TimeZone tz = TimeZone.getDefault();
            // Offset from UTC in seconds, as it is now
            int offsetAsSec = tz.getOffset(System.currentTimeMillis()) / 1000;

            httpRequest
                    .addQueryParam("timezone", "offset " + offsetAsSec);
            httpRequest.addQueryParam("device_type", android.os.Build.MODEL);
            httpRequest.addQueryParam("os_version",
                    DeviceInfo.getOsVersion());
            httpRequest.addQueryParam("id", userId);

            httpRequest.addQueryParam("locale", Locale.getDefault().toString());

            // The social account values are nested under social_account[...], while
            // SocialLoginCommand sends them as flat social_* names.
            httpRequest.addQueryParam("social_account[social_type]",
                    socialAccount.getType());
            httpRequest.addQueryParam("social_account[social_id]",
                    socialAccount.getId());
            httpRequest.addQueryParam("social_account[social_token]",
                    socialAccount.getToken());

            ServiceClient client = null;
            CookieStore cookieStore = null;

            try {

                cookieStore = new BasicCookieStore();
                client = createGateway(cookieStore);

                client.setUrl(UrlBuilder.registrationUrl(
                        bootServer, appKey));

                httpRequest.setMethod("POST");

                client.send(httpRequest, newLoginResponseHandler(
                        toSessionHandler(listener), cookieStore));
            } catch (InvalidCredentialsConfigurationException e) {
                // Reported as RALNEVAN_NOT_INITIALIZED through the wrapper, so the queue moves on.
                e.printStackTrace();

                DebugLog.logWarning("USRegistrationHandler", e.getMessage());
                listener.onLoginError(new com.ralnevan.global.android.lang.Error(
                        ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Queued; runs after any command already in progress.
     */
    public final void registerSocialUser(MBUUser user,
            SocialAccount socialAccount, LoginCallback callback) {
        enqueueCommand(new RegisterSocialUserCommand(user, socialAccount,
                callback));
    }

    /**
     * Not queued, and it can throw InvalidCredentialsConfigurationException straight to the caller
     * when no gateway can be built. That exception is not turned into a handler error.
     */
    public final void validateGamertag(String gamertag,
            final OnValidateGamerTagResponseHandler handler)
            throws InvalidCredentialsConfigurationException {

        HttpRequest httpRequest = new HttpRequest();

        httpRequest.addQueryParam("field", "gamertag");
        httpRequest.addQueryParam("value", gamertag);

        ServiceClient client = createGateway(new BasicCookieStore());
        client
                .setUrl(UrlBuilder.validationUrl(bootServer,
                        appKey));

        httpRequest.setMethod("POST");

        client.send(httpRequest, new HttpResponseCallback() {

            @Override
            public void onSuccess(JSONObject responseData) {
                handleResponse(responseData);
            }

            @Override
            public void onError(
                    com.ralnevan.global.android.lang.Error ralnevanError,
                    JSONObject responseData) {
                // An error response is still treated as an answer when its body has a "success"
                // key and handleResponse returns true. Otherwise the handler gets the server's
                // Error.
                boolean success = responseData != null && responseData.has("success") && handleResponse(responseData);
                if (!success) {
                    handler.onError(ralnevanError);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String responseData) {
                handler
                        .onError(new com.ralnevan.global.android.lang.Error(
                                ErrorMap.NETWORK_UNAVAILABLE, throwable));
            }

            // Returns true when the handler has already been notified: on valid, on suggestions,
            // or on a parse error. It returns false only for success:false without a "suggestions"
            // array. For example, {"success":false,"suggestions":["a1","a2"]} calls onSuggestions
            // with [a1, a2].
            private boolean handleResponse(JSONObject responseData) {
                // This is called with Success if either:
                // 1: A success: true response has been returned
                // 2: A success: false response with a 'suggestions' key which
                // points to a JSONArray with gamertag suggestions
                try {
                    boolean success = responseData.getBoolean("success");

                    if (success) {
                        handler.onValid();
                        return true;
                    } else {
                        // Check for suggestions
                        JSONArray suggestions = responseData
                                .optJSONArray("suggestions");

                        if (suggestions != null) {
                            ArrayList<String> availableNames = new ArrayList<String>();

                            for (int i = 0; i < suggestions.length(); ++i) {
                                availableNames.add(suggestions.getString(i));

                            }

                            handler.onSuggestions(availableNames);
                            return true;
                        }
                    }

                    return false;
                } catch (JSONException e) {

                    DebugLog.logWarning("RalnevanJsonHttpResponseHandler",
                            e.getMessage());

                    handler
                            .onError(new com.ralnevan.global.android.lang.Error(
                                    ErrorMap.PARSE_ERROR, e));
                }

                // Reached only after the parse-error branch. Returning true stops the onError path
                // from reporting a second error after onError has already been sent.
                return true;

            }

        });

    }

    /**
     * Not queued, and it throws when no gateway can be built. Any success response calls onValid
     * without reading the body.
     */
    public final void validateEmail(String email,
            final OnValidateEmailResponseHandler handler)
            throws InvalidCredentialsConfigurationException {
        HttpRequest httpRequest = new HttpRequest();

        httpRequest.addQueryParam("field", "email");
        httpRequest.addQueryParam("value", email);

        ServiceClient client = createGateway(new BasicCookieStore());
        client
                .setUrl(UrlBuilder.validationUrl(bootServer,
                        appKey));

        httpRequest.setMethod("POST");

        client.send(httpRequest, new HttpResponseCallback() {

            @Override
            public void onSuccess(JSONObject responseData) {
                handler.onValid();
            }

            @Override
            public void onError(
                    com.ralnevan.global.android.lang.Error ralnevanError,
                    JSONObject responseData) {
                handler.onError(ralnevanError);
            }

            @Override
            public void onFailure(Throwable throwable, String responseData) {
                handler
                        .onError(new com.ralnevan.global.android.lang.Error(
                                ErrorMap.NETWORK_UNAVAILABLE, throwable));
            }

        });
    }

    /**
     * Every gateway gets the current credentials field, the caller's cookie store, clientId,
     * appKey, appSecret and platform, with a retry count of 1. The store is set on the returned
     * client once more after creation. Errors are logged and rethrown, so each caller decides how
     * to report them.
     */
    private ServiceClient createGateway(CookieStore cookieStore)
            throws InvalidCredentialsConfigurationException {
        ServiceClient gateway = null;

        try {
            gateway = this.networkFactory.create(this.credentials,
                    cookieStore, clientId, null,
                    appKey, appSecret, platform).setRetryCount(1);
            gateway.setCookieStore(cookieStore);

        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            DebugLog.logWarning("USRegistrationHandler", e.getMessage());
            throw e;
        }
        return gateway;
    }

    /**
     * The head is the command now running; later entries wait. It is read and changed only inside
     * the synchronized enqueueCommand and finishCommand.
     */
    private ArrayList<Runnable> pendingCommands = new ArrayList<Runnable>();

    /**
     * Removes the finished command by identity, because no command class overrides equals. It then
     * runs the new head on the current thread while the monitor is held. For example, with [A, B]
     * queued, A finishing leaves [B], and B's run is called here.
     */
    private synchronized void finishCommand(Runnable command) {
        DebugLog.logInfo(logTag, "Finished running command "
                + command.getClass().getSimpleName());
        pendingCommands.remove(command);
        if (pendingCommands.size() != 0) {
            DebugLog.logInfo(logTag, "Running next command: "
                    + pendingCommands.get(0).getClass().getSimpleName());
            pendingCommands.get(0).run();

        } else {
            DebugLog.logInfo(logTag, "All commands finished");
        }

    }

    /**
     * A command runs at once, on the caller's thread, only when the queue was empty before the
     * add. Otherwise it waits for finishCommand. Java monitors are reentrant, so a command that
     * finishes within its own run can call finishCommand without blocking.
     */
    private synchronized void enqueueCommand(Runnable command) {
        DebugLog.logInfo(logTag, "Checking top command "
                + command.getClass().getSimpleName());
        pendingCommands.add(command);
        if (pendingCommands.size() > 1) {
            DebugLog.logInfo(logTag, "Stacked command");
            // Do nothing
        } else {
            DebugLog.logInfo(logTag, "Running command");
            command.run();
        }

    }
    
    /**
     * onNewUserData is called by SocialLoginCommand for error codes 106 and 117 in place of
     * onLoginError, with the Error and a UserData that holds at least the email.
     */
    public static interface SocialLoginCallback extends LoginCallback {

        public void onNewUserData(Error error, UserData newUserData);

    }
}
