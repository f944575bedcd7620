// Stand-in for the Facebook SDK 3 sign-in: the exception a cancelled sign-in reports
// (com.facebook.FacebookOperationCanceledException).
package com.facebook;

/**
 * Passed to {@link Session.StatusCallback#call} with {@link SessionState#CLOSED_LOGIN_FAILED} when
 * the user cancels the sign-in ({@link Session#cancelPendingOpen()}).
 */
public class FacebookOperationCanceledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The SDK class has more constructors.
     */
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
