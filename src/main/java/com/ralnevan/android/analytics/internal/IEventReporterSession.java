/*
 * Session-level reporter contract. Besides the event reporting and closing it inherits, a session
 * can send a raw payload, switch between logged-in and anonymous states and expose its session id.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

public interface IEventReporterSession extends IEventReporter, ClosableSession {

    void reportRaw(String payload) throws EventReportException;

    void login(long ralnevanUserId, String username) throws AlreadyLoggedInException;

    /**
     * Logout of the session.
     */
    void logout() throws EventReportException;

    class AlreadyLoggedInException extends Exception {

        private static final long serialVersionUID = 1L;

        public AlreadyLoggedInException(String explanation) {
            super(explanation);
        }
    }

    String getSessionId();
}
