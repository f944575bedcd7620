/*
 * Builds analytics reporter sessions that share one single-thread executor, one persistent request
 * queue and a fixed list of app and context processors. Each new session gets its own batch sender
 * for the configured server and a fresh processor pipeline. The login state at that moment decides
 * whether the session is logged in or anonymous. Anonymous sessions are tracked weakly so that
 * later login and logout calls reach them; login state and tracking are guarded by this object's
 * monitor.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.auth.RequestQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;

public final class EventReporterSessionFactory {

    public enum TargetServer {
        sandbox, staging, production
    }

    /**
     * Set by login and cleared by logout; createSession checks it to choose the session type.
     */
    String loggedInUser;
    long loggedInUid;
    String webviewBaseUrl;

    private ExecutorService executor;
    /**
     * Used as a weak set: every value is null, and an entry disappears once its session is no
     * longer referenced elsewhere.
     */
    private WeakHashMap<IEventReporterSession, Void> sessions = new WeakHashMap<IEventReporterSession, Void>();
    /**
     * Shared processors placed at the front of every session's pipeline.
     */
    private List<EventProcessor> processors = new ArrayList<EventProcessor>();
    private Context context;
    private RequestQueue requestStore;
    private TargetServer targetServer;

    public EventReporterSessionFactory(final TargetServer targetServer, final String regionId, final String appId,
            final String appVersion, final String ndkVersion, String webviewBaseURL, Context context)
            throws IEventReporter.EventReportException {
        this.targetServer = targetServer;
        this.webviewBaseUrl = webviewBaseURL;

        processors.add(new AppInfoProcessor(regionId, appId, appVersion, ndkVersion));
        processors.add(new ContextInfoProcessor(context));
        this.context = context;

        requestStore = new RequestQueue(context);
        // Payloads stored under the analytics key are merged in the background at startup;
        // BatchSender enqueues failed batches under the same key.
        requestStore.mergePayloadsAsync("analytics");

        // One worker thread, passed to and shared by every session this factory creates.
        executor = Executors.newFixedThreadPool(1);
    }

    public final synchronized IEventReporterSession createSession(final String sessionName)
            throws IEventReporter.EventReportException {

        // loggedInUser is read under the lock that login and logout hold.
        if (this.loggedInUser != null) {
            // Logged-in sessions are returned without being tracked, so later login or logout
            // calls do not reach them.
            return new LoggedInSession(executor, createSender(), buildProcessors(), this.loggedInUid, this.loggedInUser,
                    sessionName, this.webviewBaseUrl, context);
        }

        // Only anonymous sessions are registered, so a later login can be applied to them.
        AnonymousSession session = new AnonymousSession(executor, createSender(), buildProcessors(), sessionName,
                this.webviewBaseUrl, context);
        synchronized (this) {
            sessions.put(session, null);
        }
        return session;
    }

    /**
     * Each session gets a new list: the shared processors first, then new per-session instances in
     * the order shown.
     */
    private List<EventProcessor> buildProcessors() {
        List<EventProcessor> pipe;
        pipe = new ArrayList<EventProcessor>();
        pipe.addAll(this.processors);
        pipe.add(new AppSessionProcessor());
        pipe.add(new DeviceStateProcessor());
        pipe.add(new ClientInfoProcessor());
        pipe.add(new UserAgentProcessor());
        return pipe;
    }

    private EventSender createSender() throws IEventReporter.EventReportException {
        HttpHost targetHost = null;
        try {
            // sandbox and staging resolve to the same test host and production to its own host,
            // all over HTTPS on port 443. A null targetServer makes the switch throw
            // NullPointerException, which is rethrown as EventReportException like the default
            // case.
            switch (targetServer) {
            case sandbox:
                targetHost = new HttpHost("events-test.analytics.example", 443, "https");
                break;
            case staging:
                targetHost = new HttpHost("events-test.analytics.example", 443, "https");
                break;
            case production:
                targetHost = new HttpHost("events.analytics.example", 443, "https");
                break;
            default:
                throw new Exception("Unsupport target server value:" + targetServer.toString());
            }
        } catch (Exception e) {
            throw new IEventReporter.EventReportException("Error getting http host", e);
        }

        // Each call builds a new transport and BatchSender with its own flush timer, but all of
        // them share the factory's request queue.
        return new BatchSender(new HttpEventTransport(targetHost, context), requestStore);
    }

    /**
     * Login.
     */
    public final void login(final long ralnevanUserId, final String username) {
        // Records the user so that sessions created later are logged in, then logs in each tracked
        // anonymous session. A session that is already logged in only causes a logged error, and
        // the loop continues.
        synchronized (this) {
            this.loggedInUid = ralnevanUserId;
            this.loggedInUser = username;
            for (IEventReporterSession session : sessions.keySet()) {
                try {
                    session.login(ralnevanUserId, username);
                } catch (IEventReporterSession.AlreadyLoggedInException e) {
                    e.printStackTrace();
                    DebugLog.logErrorWithThrowable(EventReporterSessionFactory.class.getSimpleName(),
                            "Already logged in for a analytics session.", e);
                }
            }
        }
    }

    /**
     * Logout
     */
    public final void logout() {
        // Clears the user so that new sessions are anonymous, then logs out each tracked session;
        // a failure is logged per session and does not stop the loop.
        synchronized (this) {
            this.loggedInUid = 0;
            this.loggedInUser = null;
            for (IEventReporterSession session : sessions.keySet()) {
                try {
                    session.logout();
                } catch (IEventReporter.EventReportException e) {
                    DebugLog.logErrorWithThrowable(EventReporterSessionFactory.class.getSimpleName(),
                            "EventReportException", e);
                }
            }
        }
    }
}
