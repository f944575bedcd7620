/*
 * Turns analytics events into JSON, runs them through an ordered list of processors and hands the
 * result to a transport. Construction builds the processor list (an optional identity, then the
 * supplied filters, then a new SessionId) and at once reports a start event. report and reportRaw
 * convert the event on the caller's thread and queue the rest on the executor, where each
 * processor fills the event in list order before it is sent. Processing and sending failures are
 * only logged; callers see an exception only when conversion fails.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.models.JSONBuilder;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.util.DistributionName;
import com.ralnevan.ww.android.network.ResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event reporter session transmitting events to the
 * analytics service. The events are automatically enriched
 * with client information.
 */
final public class LoggedInSession implements IEventReporterSession {

    /**
     * Applied in order on the executor thread, so a later processor overwrites keys set by an
     * earlier one; login appends to this same list.
     */
    private ArrayList<EventProcessor> processors = new ArrayList<EventProcessor>();
    private String sessionId;
    private ExecutorService executor;
    private EventTransport sender;
    private Context context;

    public LoggedInSession(ExecutorService executor, EventTransport sender, Iterable<EventProcessor> filters, long ralnevanUserId, String username, String sessionName, String webviewUrl, Context context) throws IEventReporter.EventReportException {
        processors.add(new UserIdentity(ralnevanUserId, username));

        // The identity goes in before the filters, so it is the first processor to run.
        init(executor, sender, filters, sessionName, webviewUrl, context);
    }

    public LoggedInSession(ExecutorService executor, EventTransport sender, Iterable<EventProcessor> filters, String sessionName, String webviewUrl, Context context) throws IEventReporter.EventReportException {
        init(executor, sender, filters, sessionName, webviewUrl, context);
    }

    final private void init(ExecutorService executor, EventTransport sender, Iterable<EventProcessor> filters, String sessionName, String webviewUrl, Context context) throws IEventReporter.EventReportException{

        this.context = context;

        this.executor = executor;
        this.sender = sender;

        Iterator<EventProcessor> it = filters.iterator();
        while (it.hasNext()) {
            EventProcessor proc = it.next();
            processors.add(proc);
        }

        // Added last, so "sid" is written after every filter; the id is also kept for
        // getSessionId.
        SessionId sid = new SessionId(sessionName);
        processors.add(sid);
        this.sessionId = sid.getSessionId();

        IAnalyticsEvent startEvent = new SstWebViewEvent(webviewUrl);
        // The start event is queued before the constructor returns, ahead of any event a caller
        // can report.
        report(startEvent);
    }

    @Override
    final public String getSessionId() {
        return sessionId;
    }

    @Override
    final public void login(long ralnevanUserId, String username) throws AlreadyLoggedInException {

        // Looks for any UserIdentity, whether it came from the identity constructor or from an
        // earlier login.
        Iterator<EventProcessor> it = processors.iterator();
        UserIdentity uid = null;
        while (it.hasNext()) {
            EventProcessor pr = it.next();
            if (pr instanceof UserIdentity) {
                uid = (UserIdentity) pr;
                break;
            }
        }

        if (uid != null) {
            throw new AlreadyLoggedInException("User already logged in");
        }

        // Appended at the end, so events after login get "uid" and "plus" written after all other
        // processors.
        processors.add(new UserIdentity(ralnevanUserId, username));

    }

    @Override
    final public void logout() {
        // nop
    }

    @Override
    final public void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
        JSONBuilder converter = new JSONBuilder();
        try {
            // A JSONConversionException is wrapped in an EventReportException and rethrown, and
            // nothing is queued.
            JSONObject jsonObject = converter.toJSONObject(event);
            dispatch(jsonObject);
        } catch (JSONBuilder.JSONConversionException e) {
             throw new IEventReporter.EventReportException("Error constructing event request", e);
        }
    }

    @Override
    final public void reportRaw(String eventJson) throws IEventReporter.EventReportException {
        try {
            // Malformed text fails here with an EventReportException before anything is queued.
            JSONObject jsonObject = new JSONObject(eventJson);
            dispatch(jsonObject);
        } catch (JSONException e) {
            throw new IEventReporter.EventReportException("Error constructing event request", e);
        }
    }

    final private void dispatch(final JSONObject event) throws IEventReporter.EventReportException {

        executor.submit(new Runnable() {

            private ResponseHandler responseHandler = new ResponseHandler() {

            };

            public void run() {
                String packedEvent = "";
                try {
                    // The distribution entry is added before the processors run, so every
                    // processor, including a size check, sees it.
                    if (event.has("srcty")) {
                        if ("PC".equals(event.getString("srcty")) ) {
                            if (event.has("evpl")) {
                               // Insert the apk distribution into evpl for PC-sourced events
                               JSONObject evpl = event.getJSONObject("evpl");
                               evpl.put("distribution", DistributionName.getDistributionName(context));
                            }
                        }
                    }
                    // An exception from any processor, such as UserAgentProcessor rejecting an
                    // oversized event, drops the event after logging it, and nothing is sent.
                    Iterator<EventProcessor> it = processors.iterator();
                    while(it.hasNext()) {
                        EventProcessor proc = it.next();
                        proc.fill(event);
                    }
                    packedEvent = event.toString();
                } catch (Exception e) {
                    DebugLog.logErrorWithThrowable("EventReporterSession", "Exception sending event:", e);
                    return;
                }

                try {
                    // A send failure is logged and not retried.
                    sender.send(packedEvent, responseHandler);
                } catch (Exception e) {
                    DebugLog.logErrorWithThrowable("EventReporterSession", "Exception sending event:", e);
                }
            }
        });

    }

    /**
     * Reports a final event and waits until the executor has buffered it, then shuts down the
     * transport (which flushes it) under the session lock. The session executor itself is not
     * shut down.
     */
    final public void shutdown() throws Exception {
        synchronized (this) {
            IAnalyticsEvent event = new SessionStartEvent();
            this.report(event);
            // get blocks the caller until this empty task, queued after the final event, has run
            // on the executor.
            executor.submit(new Runnable() { public void run() { } }).get();
            sender.shutdown();
        }
    }

    @Override
    final public boolean isOpen() {
        // The open state comes from the transport, so it turns false once shutdown has closed the
        // transport.
        return sender.isOpen();
    }

}
