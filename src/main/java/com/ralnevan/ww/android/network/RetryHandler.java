/*
 * Decides for the Apache HTTP client whether a failed request is executed again. Exception classes
 * are matched exactly against two fixed sets, so subclasses of the listed types fall through to
 * the general rules. Within the retry limit, an exception in the always set retries, a request not
 * yet sent retries, and a sent request retries unless it is a POST. Each retry first blocks the
 * calling thread for 1.5 seconds.
 */
package com.ralnevan.ww.android.network;

import java.io.IOException;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class RetryHandler implements org.apache.http.client.HttpRequestRetryHandler
{
  private static HashSet<Class<?>> neverRetry = new HashSet();
  private static HashSet<Class<?>> alwaysRetry = new HashSet();
  
  private final int maxRetries;
  
  static
  {
    alwaysRetry.add(org.apache.http.NoHttpResponseException.class);
    alwaysRetry.add(java.net.UnknownHostException.class);
    alwaysRetry.add(java.net.SocketException.class);
    
    neverRetry.add(java.io.InterruptedIOException.class);
    neverRetry.add(SSLHandshakeException.class);
  }
  
  public RetryHandler(int retries)
  {
    maxRetries = retries;
  }
  
  public final boolean retryRequest(IOException exception, int executionCount, HttpContext context)
  {
    boolean tryAgain = false;
    
    Boolean b = (Boolean)context.getAttribute("http.request_sent");
    boolean sent = (b != null) && (b.booleanValue());
    
    // executionCount is 1 after the first failed attempt, so with maxRetries 3 the fourth failure
    // stops retrying.
    if ((executionCount <= maxRetries) && (!neverRetry.contains(exception.getClass())))
    {
      if (alwaysRetry.contains(exception.getClass())) {
        tryAgain = true;






      }
      else if (!sent)
      {

        tryAgain = true;
      }
      else
      {
        // A sent POST is not repeated; for example, a read timeout after a POST was sent returns
        // false.
        HttpUriRequest request = (HttpUriRequest)context.getAttribute("http.request");
        
        if (!request.getMethod().equals("POST"))
        {
          tryAgain = true;
        }
      }
    }
    
    if (tryAgain) {
      android.os.SystemClock.sleep(1500L);
    } else {
      exception.printStackTrace();
    }
    
    return tryAgain;
  }
}
