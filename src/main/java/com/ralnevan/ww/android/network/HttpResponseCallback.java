package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;

import org.json.JSONObject;

/**
 * A JsonResponseHandler that passes a success object to onSuccess(JSONObject) and errors on to
 * onFailure(Error, JSONObject), then onErrorResponse.
 */
public abstract class HttpResponseCallback
  extends JsonResponseHandler
{
  public HttpResponseCallback() {}
  
  public HttpResponseCallback(Object requester)
  {
    super(requester);
  }
  
  public abstract void onSuccess(JSONObject response);
  
  /**
   * handleObject passes every non-error object here by default, so in this class every such object
   * reaches onSuccess rather than onError.
   */
  @Override
  public void onUnexpectedObject(JSONObject jsonObject)
  {
    onSuccess(jsonObject);
  }
  
  @Override
  public void onError(Error error, JSONObject jsonObject)
  {
    onFailure(error, jsonObject);
  }
  
  /**
   * This overload is separate from the inherited onFailure(Throwable, String), which ends in
   * onError.
   */
  public void onFailure(Error error, JSONObject jsonObject)
  {
    onErrorResponse(error, jsonObject);
  }
  
  public void onErrorResponse(Error error, JSONObject jsonObject) {}
}
