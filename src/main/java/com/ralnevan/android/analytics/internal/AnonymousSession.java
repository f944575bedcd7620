/*
 * Keeps one LoggedInSession as a delegate and forwards reporting, raw events, shutdown, open state
 * and the session id to it. The constructor and logout both clear the stored user and then call
 * rebuild, which replaces the delegate with a new one. Each new delegate makes its own session id
 * and reports its own start event. Login stores the user and forwards it to the current delegate,
 * which adds the identity to its processors.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;

import java.util.concurrent.ExecutorService;

/**
 * An event reporter session transmitting events to the
 * analytics service. The events are automatically enriched
 * with client information.
 * 
 * It represents an anonymous session.
 *
 */
final public class AnonymousSession implements IEventReporterSession {

    private ExecutorService executor;
    private Iterable<EventProcessor> filters;
    private String sessionSeed;
    private String startPayload;
    private EventTransport sender;

    /**
     * Replaced under the object lock by rebuild. The forwarding methods use whichever delegate is
     * current, and every delegate gets the same executor, transport and filters.
     */
    private LoggedInSession delegate;
    private long loggedInUid;
    private String loggedInUser;
    private Context context;

    public AnonymousSession(ExecutorService executor, EventTransport sender, Iterable<EventProcessor> filters, String sessionSeed, String startPayload, Context context) throws IEventReporter.EventReportException {
        this.executor = executor;
        this.sender = sender;
        this.filters = filters;
        loggedInUid = 0;
        loggedInUser = null;
        this.sessionSeed = sessionSeed;
        this.startPayload = startPayload;
        this.context = context;
        rebuild();
    }

    /**
     * Uses the identity constructor only when a non-zero uid and a non-null user are both stored;
     * otherwise the new delegate is anonymous. An EventReportException from the delegate's start
     * event propagates to the caller.
     */
    final private void rebuild() throws IEventReporter.EventReportException {
        synchronized (this) {
            if (0 != loggedInUid && null != loggedInUser) {
                delegate = new LoggedInSession(this.executor, this.sender, this.filters, loggedInUid, loggedInUser, sessionSeed, startPayload, context);
            } else {
                delegate = new LoggedInSession(this.executor, this.sender, this.filters, sessionSeed, startPayload, context);
            }
        }
    }

    @Override
    final public void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
        delegate.report(event);
    }

    @Override
    final public void shutdown() throws Exception {
        delegate.shutdown();
    }

    @Override
    final public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    final public synchronized void login(long ralnevanUserId, String username) throws AlreadyLoggedInException {
        synchronized (this) {
            this.loggedInUid = ralnevanUserId;
            this.loggedInUser = username;
        }

        // The delegate throws AlreadyLoggedInException if it already carries a UserIdentity.
        delegate.login(ralnevanUserId, username);
    }

    @Override
    final public synchronized void logout() throws IEventReporter.EventReportException {
        synchronized (this) {
            loggedInUid = 0;
            loggedInUser = null;
            rebuild();
        }
    }

    /**
     * Returns the session id for the current session.
     * 
     */
    @Override
    final public String getSessionId() {
        return delegate.getSessionId();
    }

    @Override
    final public void reportRaw(String eventJson) throws IEventReporter.EventReportException {
        delegate.reportRaw(eventJson);
    }

}
