package com.ralnevan.ww.android.network;

import org.apache.http.client.CookieStore;

/**
 * The client as the 002 services see it; BaseHttpClient implements it.
 */
public interface ServiceClient
{
  void setUrl(String url);
  
  void setCredentials(String baseUrl);
  
  void send(HttpRequest request, ResponseHandler handler);
  
  /**
   * Returns a ServiceClient so the setting can be chained with other calls.
   */
  ServiceClient setRetryCount(int retries);
  
  void setCookieStore(CookieStore store);
}
