/*
 * Sends one GET request to the CPI endpoint and reports the outcome through a single callback. The
 * request path is the given path with a leading slash. Owner id, user id and type go as the query
 * parameters o, u and cpitype. The reply body is never read: success means the request completed.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONObject;

public final class CpiService {
	   /**
	    * A single callback that carries either success with a null error, or error with the Error
	    * that caused it.
	    */
	   public static interface CpiResponseHandler {
	        void onResult(SimpleAPIStatus status, Error error);
	    }
	    
	    /**
	     * Configuration problems are not thrown. They reach the handler as an
	     * INVALID_CONFIGURATION error.
	     */
	    public static void sendCpiRequest(ServiceProvider serviceProvider, final String appId, final String secret, final String path, final String ownerId, final String userId, final String type, final CpiResponseHandler handler) {

	        try {
	            ServiceClient serviceClient = serviceProvider.getClient(1);

	            serviceClient.setUrl(UrlBuilder.getCpiUrl(appId, secret));
	            HttpRequest request = new HttpRequest();
	            request.setMethod("GET");
	            // The path is prefixed with a slash, so "x" becomes "/x". Passing "/x" would give
	            // "//x".
	            request.setPath("/"+path);	            
	            request.addQueryParam("o", ownerId);	           
	            request.addQueryParam("u", userId);
	            request.addQueryParam("cpitype", type);
	            serviceClient.send(
	                            request, 
	                            new HttpResponseCallback() {

	                                            @Override
	                                            public void onSuccess(JSONObject response) {
	                                                // Success reports no data and a null error, whatever
	                                                // the body contains.
	                                                handler.onResult(SimpleAPIStatus.success, null);
	                                            }

	                                            @Override
	                                            public void onError(Error error,
	                                                            JSONObject response) {
	                                                // Server errors are forwarded unchanged, paired with
	                                                // the error status.
	                                                handler.onResult(SimpleAPIStatus.error, error);
	                                            }
	            }
	                            );
	        
	        } catch (InvalidCredentialsConfigurationException e) {
	            // Raised by getClient or URL building before any request is sent, so the handler
	            // is called synchronously here.
	            DebugLog.logErrorWithThrowable("USCPIService","Invalid config", e);
	            handler.onResult(SimpleAPIStatus.error,
	                             new Error(com.ralnevan.global.android.lang.ErrorMap.INVALID_CONFIGURATION,
	                                       e));
	        }
	    }
	    
}
