// Stand-in for the Facebook SDK 3 sign-in (com.facebook.Session with Builder, OpenRequest and
// StatusCallback). No session opens by itself: an open stays OPENING until a test's own call
// finishes it (completePendingOpen / cancelPendingOpen / failPendingOpen), or a test opens the
// active session beforehand (openActiveSessionWithToken).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    /** Told of the final state of an open. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Builds a new session in state CREATED, with no token and no permissions. */
    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    /** The permissions and callback of an open through {@link Session#openForPublish}. */
    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private List<String> permissions = new ArrayList<String>();
    private StatusCallback pendingCallback;

    private Session() {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Makes a new session active and starts its open; it stays OPENING until a test finishes it. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // Unlike the SDK, allowLoginUI is ignored and no cached token is used: this always makes a
        // new OPENING session.
        Session session = new Session();
        setActiveSession(session);
        session.beginOpen(callback, new ArrayList<String>());
        return session;
    }

    /** Starts an open with the request's permissions; it stays OPENING until a test finishes it. */
    public void openForPublish(OpenRequest request) {
        // No state check here; the SDK throws if the session is already opening or open.
        beginOpen(request.callback, request.permissions);
    }

    /** No sign-in screen runs here, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false here; the SDK's Session finishes a pending open from the login activity's
        // result.
        return false;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        pendingCallback = null;
    }

    // ---- Test hooks: the user's side of the sign-in ----

    /** Test hook: a new active session, already opened with this token (signed in beforehand). */
    public static Session openActiveSessionWithToken(String accessToken, List<String> permissions) {
        Session session = new Session();
        session.state = SessionState.OPENED;
        session.accessToken = accessToken;
        session.permissions = new ArrayList<String>(permissions);
        setActiveSession(session);
        return session;
    }

    /** Test hook: the user signs in; the pending open ends OPENED with this token. */
    public void completePendingOpen(String accessToken) {
        StatusCallback callback = endOpen(SessionState.OPENED);
        this.accessToken = accessToken;
        callback.call(this, SessionState.OPENED, null);
    }

    /** Test hook: the user cancels; the pending open ends CLOSED_LOGIN_FAILED, cancelled. */
    public void cancelPendingOpen() {
        StatusCallback callback = endOpen(SessionState.CLOSED_LOGIN_FAILED);
        callback.call(this, SessionState.CLOSED_LOGIN_FAILED,
                new FacebookOperationCanceledException("User canceled log in."));
    }

    /** Test hook: the sign-in fails; the pending open ends CLOSED_LOGIN_FAILED with this message. */
    public void failPendingOpen(String message) {
        StatusCallback callback = endOpen(SessionState.CLOSED_LOGIN_FAILED);
        callback.call(this, SessionState.CLOSED_LOGIN_FAILED, new Exception(message));
    }

    private void beginOpen(StatusCallback callback, List<String> requested) {
        state = SessionState.OPENING;
        pendingCallback = callback;
        permissions = new ArrayList<String>(requested);
    }

    private StatusCallback endOpen(SessionState finalState) {
        if (state != SessionState.OPENING || pendingCallback == null) {
            throw new IllegalStateException("No pending open (state " + state + ")");
        }
        StatusCallback callback = pendingCallback;
        pendingCallback = null;
        state = finalState;
        return callback;
    }
}
