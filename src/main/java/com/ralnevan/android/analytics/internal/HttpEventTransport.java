/*
 * Posts serialized events over HTTP to a fixed path on the analytics host. The constructor gives
 * the HTTP client a single-thread executor and a base URL built from the host. After shutdown
 * stops that executor, isOpen reports false and send drops each payload with an info log instead
 * of throwing.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.BaseHttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ResponseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpHost;
import org.apache.http.entity.StringEntity;

/**
 * Sends events to the pipes HTTP endpoint.
 * 
 *
 */
public final class HttpEventTransport implements EventTransport {

    private HttpHost host;
    private BaseHttpClient httpClient;
    private ExecutorService executor;
    private Context context;

    HttpEventTransport(HttpHost serviceHost, Context context) {
        this.httpClient = new BaseHttpClient();
        
        // Creates one worker thread; the cast holds because newFixedThreadPool returns a
        // ThreadPoolExecutor.
        this.executor = Executors.newFixedThreadPool(1);
        this.httpClient.setExecutor((ThreadPoolExecutor) executor);

        this.host = serviceHost;
        // HttpHost.toURI yields the scheme, host name and port, which become the client's base
        // URL.
        this.httpClient.setBaseUrl(this.host.toURI());
          
        this.context = context;
    }

    /**
     * Send a pre-formatted event
     * 
     * @param eventPayload
     * @param responseHandler
     * @throws Exception
     */
    final public void send(String eventPayload, ResponseHandler responseHandler) throws Exception {
        synchronized (this) {
            // Checked under the same lock that shutdown takes, so this check and a concurrent
            // shutdown do not interleave.
            if (executor.isShutdown()) {
                DebugLog.logInfo("NGPipesSender", "Closed. Dropping message:"+eventPayload);
                return;
            }
        }
        // The body is encoded as UTF-8 whatever the platform's default charset is.
        StringEntity e = new StringEntity(eventPayload, "utf-8");
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(e);

        request.setPath("/pipes/r.2/bulk_record_stats");
        request.setHeader("X-Ngpipes-Api", "1.0");
        request.setHeader("If-None-Match", "0");
        // The ralnevan.server setting, read on every send, replaces the analytics host and port.
        String srv = System.getProperty("ralnevan.server");
        if (srv != null) {
            this.httpClient.setBaseUrl("https://" + srv);
        }
        this.httpClient.send(request, responseHandler);
    }

    final public void shutdown() throws Exception {
        synchronized (this) {
            // ExecutorService.shutdown lets work already queued finish but accepts no new tasks.
            executor.shutdown();
        }
    }

    synchronized public boolean isOpen() {
        if (!executor.isShutdown()) {
            return true;
        }
        return false;
    }

}
