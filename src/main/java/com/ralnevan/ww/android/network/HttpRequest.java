/*
 * Collects a call's method, path, query parameters, headers and body through setters.
 * getUriRequest then turns them into an Apache request against a base URL given at send time.
 * Because getUriRequest reads these fields but never changes them, one object can be turned into
 * requests for several base URLs.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.util.Pair;
import com.ralnevan.ww.android.network.auth.FormParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Method, path, query parameters, headers and body of one call, independent of the client that
 * sends it.
 */
public class HttpRequest
{
  /**
   * Any value other than exactly POST, PUT or DELETE, including lowercase spellings, becomes a
   * GET.
   */
  private String method = "GET";
  private String path = "";
  /**
   * A list rather than a map, so repeated names are kept and sent in the order they were added.
   */
  private List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
  /**
   * Insertion-ordered; setting a name again replaces its value but keeps its original position.
   */
  private Map<String, String> headers = new LinkedHashMap<String, String>();
  private HttpEntity body;
  
  public HttpRequest() {}
  
  public void setMethod(String method) { this.method = method; }
  
  public String getMethod() { return method; }
  
  public void setPath(String path) { this.path = path; }
  
  public String getPath() { return path; }
  
  public void addQueryParam(String name, String value)
  {
    queryParams.add(new Pair<String, String>(name, value));
  }
  
  /**
   * Returns the field itself, so changes made through it alter later requests.
   */
  public List<Pair<String, String>> getQueryParams() { return queryParams; }
  
  public void setHeader(String name, String value) { headers.put(name, value); }
  
  public void setBody(HttpEntity body) { this.body = body; }
  
  public void setBody(FormParams params)
  {
    try {
      body = params.toEntity();
    } catch (UnsupportedEncodingException e) {
      // Wraps the encoding failure in an unchecked exception, so callers need not handle it.
      throw new RuntimeException(e);
    }
  }
  
  public HttpEntity getBody() { return body; }
  
  /**
   * Builds the Apache request for baseUrl + path, with the query parameters appended to the URL
   * for every method.
   */
  public HttpUriRequest getUriRequest(String baseUrl)
  {
    String url = baseUrl + path;
    if (!queryParams.isEmpty()) {
      List<NameValuePair> pairs = new ArrayList<NameValuePair>();
      for (Pair<String, String> p : queryParams) {
        // A null value is sent as an empty one; for example ("q", null) becomes q=.
        pairs.add(new BasicNameValuePair(p.first, p.second == null ? "" : p.second));
      }
      // Uses & when the URL already has a query: base "h/" with path "x?a=1" and parameter b=2
      // gives "h/x?a=1&b=2". Names and values are form-encoded as UTF-8.
      url = url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(pairs, "UTF-8");
    }
    HttpUriRequest request;
    if ("POST".equals(method)) {
      HttpPost post = new HttpPost(url);
      post.setEntity(body);
      request = post;
    } else if ("PUT".equals(method)) {
      HttpPut put = new HttpPut(url);
      put.setEntity(body);
      request = put;
    } else if ("DELETE".equals(method)) {
      // DELETE and GET carry no entity, so a body set for them is dropped.
      request = new HttpDelete(url);
    } else {
      request = new HttpGet(url);
    }
    // Headers are applied last, each replacing any earlier header of the same name.
    for (Map.Entry<String, String> h : headers.entrySet()) {
      request.setHeader(h.getKey(), h.getValue());
    }
    return request;
  }
}
