/*
 * Request body that carries a JSON string encoded as UTF-8, with a Content-type header that marks
 * it as JSON.
 */
package com.ralnevan.ww.android.network.auth;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public final class JsonStringEntity
  extends StringEntity
{
  public JsonStringEntity(String jsonString)
    throws UnsupportedEncodingException
  {
    super(jsonString, "UTF-8");
    super.setContentType(new BasicHeader("Content-type", "application/json; charset=utf-8"));
  }
}
