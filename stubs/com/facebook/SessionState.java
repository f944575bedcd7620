// Stand-in for the Facebook SDK 3 sign-in: the session states (com.facebook.SessionState) that
// FacebookLogin and the Session stand-in use.
package com.facebook;

/**
 * State of a {@link Session}: CREATED after {@code build()}, OPENING while an open waits for the
 * test to finish it, then OPENED, CLOSED_LOGIN_FAILED or (after closeAndClearTokenInformation) CLOSED.
 */
public enum SessionState {
    /**
     * The SDK also has CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
     */
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
