/*
 * Defines report, which can fail with the nested checked EventReportException; that exception
 * keeps both a message and the underlying cause for the caller.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Takes analytics events for one session.
 */
@PublicAPI
public interface IEventReporter {
    void report(IAnalyticsEvent event) throws EventReportException;

    @PublicAPI
    class EventReportException extends Exception {

        private static final long serialVersionUID = 1L;

        public EventReportException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
