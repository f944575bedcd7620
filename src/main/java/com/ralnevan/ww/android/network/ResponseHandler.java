package com.ralnevan.ww.android.network;

import android.os.Looper;

/**
 * Callbacks of one request. They run on the Looper of the thread that created the handler, or on
 * the worker thread when that thread has no Looper.
 */
public abstract class ResponseHandler
{
  final Looper looper;
  
  public ResponseHandler()
  {
    // myLooper returns null on a thread without a Looper.
    looper = Looper.myLooper();
  }
  
  public void onStart() {}
  
  /**
   * The cookie is the client's cookies as a Cookie header value, or null when there are none.
   */
  public void onSuccess(String content, String cookie)
  {
    // The default drops the cookie, then falls through to onSuccess(content) and onResponse.
    onSuccess(content);
  }
  
  public void onSuccess(String content)
  {
    onResponse(content);
  }
  
  public void onResponse(String content) {}
  
  /**
   * A null content means no reply was received.
   */
  public void onFailure(Throwable error, String content) {}
  
  /**
   * Overriding onFailure alone also covers errors, unless onError is overridden.
   */
  public void onError(Throwable error, String content)
  {
    onFailure(error, content);
  }
  
  public void onFinish() {}
}
