/*
 * Turns an HTTP response body into JSON and routes the result to subclass callbacks. onSuccess
 * parses the body with a JSONTokener and checks JSON objects for error flags with isErrorResponse.
 * Objects that pass go to handleObject, whose default treats any object as unexpected and reports
 * it through onError; subclasses override handleObject to accept data. onFailure maps HTTP status
 * codes and other exceptions onto ErrorMap kinds and also ends in onError, which every concrete
 * handler must implement. When there is nothing to attach, these paths give onError an empty
 * JSONObject rather than null.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.auth.Authenticatable;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonResponseHandler
  extends ResponseHandler
{
  /**
   * Requester given at construction; onFinish only tests it against Authenticatable. It is null
   * when the no-argument constructor is used.
   */
  private Object target;
  
  public JsonResponseHandler() {}
  
  public JsonResponseHandler(Object requester)
  {
    target = requester;
  }
  



  /**
   * A JSON object flagged as an error is routed to onError; otherwise it goes to handleObject. A
   * top-level array or bare value is always an error, and unparseable text goes to onFailure.
   */
  @Override
  public final void onSuccess(String responseBody, String cookie)
  {
    DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "onSuccess");
    try
    {
      // nextValue reads one JSON value and stops, so the result may be a JSONObject, a JSONArray,
      // a String, a Number, a Boolean or JSONObject.NULL. Text after that value is not checked. An
      // empty body throws JSONException and goes to onFailure.
      Object simpleJsonValue = parseJson(responseBody);
      if ((simpleJsonValue instanceof JSONObject)) {
        JSONObject obj = (JSONObject)simpleJsonValue;
        // The check runs before handleObject, so a flagged object never reaches subclass parsing.
        if (isErrorResponse(obj))
        {
          if (obj.has("error")) {
            // An "error" that is no number, such as true, gives code 0. A missing "error_msg"
            // throws JSONException, which sends the response to onFailure.
            int errorCode = obj.optInt("error");
            String errorMsg = obj.getString("error_msg");
            onError(new ServerError(errorCode, errorMsg), obj);
          }
          else if (obj.has("Error")) {
            JSONObject msgObject = obj.getJSONObject("Error");
            // A non-numeric Code gives code 0.
            int errorCode = msgObject.optInt("Code");
            String errorMsg = msgObject.getString("Message");
            onError(new ServerError(errorCode, errorMsg), obj);
          }
          else {
            // The object is flagged but has neither key, e.g. {"success":false}; the whole object
            // text becomes the message, with code 0.
            onError(new ServerError(0, obj.toString()), obj);
          }
        }
        else
          handleObject((JSONObject)simpleJsonValue, cookie);
      }
      else if ((simpleJsonValue instanceof JSONArray)) {
        JSONArray arrayValue = (JSONArray)simpleJsonValue;
        DebugLog.logError("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
        try {
          // The array is wrapped under the key "array" so that onError, which takes a JSONObject,
          // still receives the payload.
          JSONObject wrapper = new JSONObject().put("array", arrayValue);
          onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), wrapper);
        } catch (JSONException e) {
          onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), new JSONObject());
        }
      }
      else {
        // A bare string, number, boolean or null is no answer either.
        onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received a value response")), new JSONObject());
      }
    }
    catch (JSONException e) {
      DebugLog.logError("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + responseBody);
      onFailure(e, responseBody);
    }
  }
  
  /**
   * The default rejects every object. Subclasses that expect data override this and receive the
   * cookie that was passed to onSuccess.
   */
  public void handleObject(JSONObject json, String cookie) {
    onUnexpectedObject(json);
  }
  
  public void onUnexpectedObject(JSONObject jsonObject) {
    DebugLog.logError("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
    onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), jsonObject);
  }
  











  /**
   * Single sink for every outcome from this class that is not handleObject: server-declared errors
   * arrive as ServerError, and wrong JSON shapes, HTTP status failures and parse failures arrive
   * as Error with an ErrorMap kind.
   */
  public abstract void onError(Error error, JSONObject jsonObject);
  











  @Override
  public void onFailure(Throwable error, String responseBody)
  {
    DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + responseBody, error);
    try
    {
      // Rethrowing lets the catch clauses below dispatch on the exception type. Anything that is
      // not an HttpResponseException reaches the final Throwable clause, so a JSONException passed
      // in from onSuccess ends as UNKNOWN_ERROR.
      throw error;
    }
    catch (HttpResponseException hre) {
      // 400, 401 and 403 map to fixed kinds without reading the body; only the 401 case keeps the
      // exception as its cause.
      if (hre.getStatusCode() == HttpStatus.SC_BAD_REQUEST)
      {
        onError(new Error(ErrorMap.BAD_REQUEST), new JSONObject());
      }
      else if (hre.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
      {
        onError(new Error(ErrorMap.UNAUTHORIZED, hre), new JSONObject());
      }
      else if (hre.getStatusCode() == HttpStatus.SC_FORBIDDEN)
      {
        onError(new Error(ErrorMap.PERMISSION_DENIED), new JSONObject());
      }
      else if (responseBody != null) {
        try
        {
          Object respObject = parseJson(responseBody);
          if ((respObject instanceof JSONObject)) {
            JSONObject errorObject = (JSONObject)respObject;
            onError(new Error(ErrorMap.SERVER_ERROR), errorObject);
          }
          else {
            onError(new Error(ErrorMap.SERVER_ERROR), new JSONObject());
          }
        } catch (JSONException je) {
          DebugLog.logError("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + responseBody);
          onError(new Error(ErrorMap.SERVER_ERROR, je), new JSONObject());
        }
      } else {
        // Any other status with a null body is reported as NETWORK_UNAVAILABLE, with the original
        // exception kept.
        onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error), new JSONObject());
      }
    } catch (Throwable e) {
      onError(new Error(ErrorMap.UNKNOWN_ERROR, e), new JSONObject());
    }
  }
  
  @Override
  public final void onFinish()
  {
    if ((target instanceof Authenticatable)) {
      Authenticatable authenticatable = (Authenticatable)target;
    }
  }
  
  /**
   * "success" decides first (false means error), then a boolean "error", then the mere presence of
   * "Error". A value that is not boolean makes getBoolean throw; the exception is swallowed and
   * the result stays false, so {"error":1} is not flagged and reaches handleObject.
   */
  private static boolean isErrorResponse(JSONObject obj) {
    boolean error = false;
    try {
      if (obj.has("success")) {
        error = !obj.getBoolean("success");
      } else if (obj.has("error")) {
        error = obj.getBoolean("error");
      } else if (obj.has("Error")) {
        error = true;
      }
    }
    catch (JSONException e) {}
    

    return error;
  }
  
  private static Object parseJson(String json) throws JSONException {
    return new JSONTokener(json).nextValue();
  }
}
