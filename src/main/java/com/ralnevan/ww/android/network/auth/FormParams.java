/*
 * Collects form fields in a concurrent map and turns them into a UTF-8 URL-encoded request body.
 * Adding an existing key replaces its value, and a null key or value throws. Field order in the
 * body follows the map's iteration, not insertion order.
 */
package com.ralnevan.ww.android.network.auth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.entity.UrlEncodedFormEntity;

public final class FormParams {
  private ConcurrentHashMap<String, String> params = new ConcurrentHashMap();
  
  public FormParams() {}
  
  public void addParam(String key, String val) { params.put(key, val); }
  

  public UrlEncodedFormEntity toEntity()
    throws UnsupportedEncodingException
  {
    List<org.apache.http.message.BasicNameValuePair> posts = new ArrayList();
    
    for (Map.Entry<String, String> entry : params.entrySet()) {
      posts.add(new org.apache.http.message.BasicNameValuePair(entry.getKey(), entry.getValue()));
    }
    
    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(posts, "UTF-8");
    entity.setContentEncoding("UTF-8");
    return entity;
  }
}
