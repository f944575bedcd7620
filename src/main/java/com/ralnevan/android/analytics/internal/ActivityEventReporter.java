/*
 * Ties one analytics session to an activity's lifecycle. Start and resume open a session through
 * the factory, stop and pause shut it down, and report forwards events to whichever session is
 * current. Every access to the session field is synchronized on this object, so lifecycle
 * callbacks and reports from other threads see one consistent session.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.util.DebugLog;

public final class ActivityEventReporter implements IAnalyticsActivity {
    final String TAG = "AnalyticsActivity";

    final String sessionName;
    /**
     * Null until the first successful open; after a shutdown it still holds the closed session
     * until the next open replaces it.
     */
    IEventReporterSession session;
    EventReporterSessionFactory factory;

    public ActivityEventReporter(String sessionName, EventReporterSessionFactory factory) {
        this.sessionName = sessionName;
        this.factory = factory;
    }

    public final void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
        synchronized (this) {
            // Throws only while no session was ever created, for example before the first onStart
            // or onResume, or when every creation so far has failed.
            if (session == null) {
                throw new IEventReporter.EventReportException("Couldn't send analytics event - ensure that onStart or onResume are called before sending event.", null);
            }
            session.report(event);
        }
    }

    public final void onStart() {
        openSession();
    }

    public final void onStop() {
        closeSession();
    }

    public final void onPause() {
        closeSession();
    }

    public final void onResume() {
        openSession();
    }

    private void openSession() {
        synchronized (this) {
            try {
                // A closed session is replaced rather than reopened, so each resume after a pause
                // gets a new session from the factory. An open one is kept, so onStart followed by
                // onResume creates only one session.
                if (session == null || !session.isOpen()) {
                    session = factory.createSession(sessionName);
                }
            } catch (IEventReporter.EventReportException e) {
                // Creation failures are only logged; the field keeps its previous value, and if
                // that was null, later reports throw.
                DebugLog.logErrorWithThrowable(TAG, "Error creating session", e);
            }
        }
     }

    private void closeSession() {
        synchronized (this) {
            try {
                // Null or already closed sessions are skipped, so onPause followed by onStop shuts
                // the session down once.
                if (session != null && session.isOpen()) {
                    session.shutdown();
                }
            } catch (Exception e) {
                DebugLog.logErrorWithThrowable(TAG, "Error closing session", e);
            }
        }
     }
}
