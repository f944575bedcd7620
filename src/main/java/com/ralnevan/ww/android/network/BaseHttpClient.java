/*
 * Runs HTTP requests off the calling thread and reports each outcome through a ResponseHandler.
 * signRequest turns an HttpRequest into an Apache request on the caller's thread. A worker from
 * the executor then runs perform, which makes a fresh DefaultHttpClient for each call, using the
 * retry count and cookie store captured when the request was submitted. Callbacks go through post:
 * onto the handler's Looper when it had one, otherwise straight on the current thread. A status
 * under 300 counts as success; anything from 300 up fails with an HttpResponseException.
 */
package com.ralnevan.ww.android.network;

import android.os.Handler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests on an executor and hands the outcome to a ResponseHandler: onStart, then
 * onSuccess(body, cookie) or onFailure(error, body or null), then onFinish.
 */
public class BaseHttpClient
  implements ServiceClient
{
  /**
   * Shared by all clients, since clients are made per call.
   */
  private static final ThreadPoolExecutor sharedExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
    TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
      // With a core size of zero, an unbounded maximum and a SynchronousQueue, the pool starts a
      // new thread for each task that finds no idle worker and ends workers left idle for 60
      // seconds; each is a daemon thread named RalnevanHttp.
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "RalnevanHttp");
        t.setDaemon(true);
        return t;
      }
    });
  
  private String baseUrl = "";
  private String userAgent;
  /**
   * Defaults to the shared pool; setExecutor replaces it for this client only.
   */
  private ThreadPoolExecutor executor = sharedExecutor;
  /**
   * Each client starts with its own store, so cookies from replies are reused only by calls sent
   * through this client unless setCookieStore installs a shared one.
   */
  private CookieStore cookieStore = new BasicCookieStore();
  /**
   * Given to the RetryHandler of each call, and read at submit time, so a change affects only
   * later sends.
   */
  private int retryCount = 3;
  
  public BaseHttpClient() {}
  
  public void setBaseUrl(String url) { baseUrl = url; }
  
  /**
   * setUrl, setRootUrl and setCredentials all only set the base URL; setCredentials stores no
   * credentials.
   */
  public final void setUrl(String url) { setBaseUrl(url); }
  
  public final void setRootUrl(String url) { setBaseUrl(url); }
  
  public final void setCredentials(String url) { setBaseUrl(url); }
  
  public String getBaseUrl() { return baseUrl; }
  
  public void setUserAgent(String ua) { userAgent = ua; }
  
  public void setExecutor(ThreadPoolExecutor e) { executor = e; }
  
  public void setCookieStore(CookieStore s) { cookieStore = s; }
  
  /**
   * Returns this so calls can be chained, matching ServiceClient's return type.
   */
  public BaseHttpClient setRetryCount(int n)
  {
    retryCount = n;
    return this;
  }
  
  /**
   * execute and send are final aliases of signRequest, so a subclass can change the sending path
   * only by overriding signRequest.
   */
  public final void execute(HttpRequest r, ResponseHandler h) { signRequest(r, h); }
  
  public final void send(HttpRequest r, ResponseHandler h) { signRequest(r, h); }
  
  /**
   * Builds the request on the calling thread, so the HttpRequest may be changed or sent again
   * right after this returns.
   */
  public void signRequest(HttpRequest r, final ResponseHandler h)
  {
    // The URL is fixed here from the current base URL, so a later setBaseUrl does not move a
    // request already submitted.
    final HttpUriRequest request = r.getUriRequest(getBaseUrl());
    decorateRequest(request);
    final CookieStore store = cookieStore;
    final int retries = retryCount;
    // Built on the calling thread from the looper captured when the ResponseHandler was
    // constructed; a null looper means callbacks run without posting.
    final Handler poster = h.looper == null ? null : new Handler(h.looper);
    try {
      executor.execute(new Runnable() {
        public void run() {
          perform(request, store, retries, h, poster);
        }
      });
    } catch (RejectedExecutionException e) {
      // When the executor refuses the task, the handler still gets onFailure with an IOException
      // wrapping the rejection, then onFinish, but never onStart.
      deliver(poster, h, false, new IOException(e), null, null);
    }
  }
  
  /**
   * Hook for subclasses in this package to add headers before sending; the base version sets
   * User-Agent only when one was given.
   */
  void decorateRequest(HttpUriRequest request)
  {
    if (userAgent != null) {
      request.setHeader("User-Agent", userAgent);
    }
  }
  
  private static void perform(HttpUriRequest request, CookieStore store, int retries, final ResponseHandler h, Handler poster)
  {
    // Posted before the network call, so on a Looper onStart is queued ahead of the result
    // callbacks.
    post(poster, new Runnable() {
      public void run() {
        h.onStart();
      }
    });
    DefaultHttpClient client = new DefaultHttpClient();
    // A new client for each call, so retry state and connections are not shared between requests.
    client.setHttpRequestRetryHandler(new RetryHandler(retries));
    BasicHttpContext context = new BasicHttpContext();
    // Passing the store through the context makes reply cookies land in it and go out on later
    // calls that use the same store.
    context.setAttribute(ClientContext.COOKIE_STORE, store);
    try {
      HttpResponse response = client.execute(request, context);
      HttpEntity entity = response.getEntity();
      // The whole body is read into memory as a UTF-8 string; a reply with no entity gives null.
      String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
      int status = response.getStatusLine().getStatusCode();
      if (status < 300) {
        // A success without a body delivers an empty string, never null; the cookie string is
        // built after this reply's cookies were added to the store.
        deliver(poster, h, true, null, body == null ? "" : body, cookieHeader(store));
      } else {
        // Error statuses still pass the body, which may be null, so handlers can read the server's
        // error reply.
        deliver(poster, h, false, new HttpResponseException(status, response.getStatusLine().getReasonPhrase()), body, null);
      }
    } catch (IOException e) {
      // Network failures deliver a null body, which ResponseHandler treats as no reply received.
      deliver(poster, h, false, e, null, null);
    } finally {
      // Runs after the outcome was delivered or posted, releasing the connection manager of this
      // call's client.
      client.getConnectionManager().shutdown();
    }
  }
  
  private static void deliver(Handler poster, final ResponseHandler h, final boolean success, final Throwable error,
    final String body, final String cookie)
  {
    post(poster, new Runnable() {
      public void run() {
        try {
          if (success) {
            h.onSuccess(body, cookie);
          } else {
            h.onFailure(error, body);
          }
        } finally {
          // onFinish runs even when the success or failure callback throws.
          h.onFinish();
        }
      }
    });
  }
  
  private static void post(Handler poster, Runnable r)
  {
    // Without a looper the callback runs inline: on the worker, or on the caller when the executor
    // rejected the task.
    if (poster == null) {
      r.run();
    } else {
      poster.post(r);
    }
  }
  
  /**
   * The store's cookies as "n1=v1; n2=v2", or null when it holds none.
   */
  private static String cookieHeader(CookieStore store)
  {
    List<Cookie> cookies = store.getCookies();
    // Null rather than an empty string, so callers can tell that there are no cookies.
    if (cookies.isEmpty()) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Cookie c : cookies) {
      if (sb.length() > 0) {
        sb.append("; ");
      }
      // Only names and values are joined, in the store's list order; domain, path and expiry are
      // dropped.
      sb.append(c.getName()).append('=').append(c.getValue());
    }
    return sb.toString();
  }
}
