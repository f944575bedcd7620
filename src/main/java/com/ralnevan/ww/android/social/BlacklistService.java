/*
 * Queries a user's blacklist over REST, either as a page of entries or as a yes/no check for one
 * target. Both public methods take client 1 from the provider, build a GET URL from appId, secret
 * and the owner's id, and send it with a callback that turns the JSON reply into a
 * PageOptionsResult through toPageOptionsResult. A failure whose body carries Error.Code 404 is
 * read as "nothing listed": an empty result or false. Other failures are reported as
 * NETWORK_UNAVAILABLE. Configuration errors are sent to the handler and the method returns before
 * any request is made.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API calling service for the list of blacklists of the user
 * 
 */
public final class BlacklistService {

	/**
	 * Fetches ownerId's blacklist. When targetId is given, only that one entry is fetched.
	 */
	public static void checkBlacklist(final String ownerId,
			final String targetId, final PagingOption pagingOption,
			ServiceProvider serviceProvider, final String appId,
			final String secret,
			final IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler handler) {

		ServiceClient serviceClient = null;

		try {
			serviceClient = serviceProvider.getClient(1);

		} catch (InvalidCredentialsConfigurationException e) {
			e.printStackTrace();
			handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			// Returning here keeps the code below from running with a null client.
			return;
		}

		HttpRequest request = new HttpRequest();
		request.setMethod("GET");

		String baseUrl = UrlBuilder.getBlacklistUrl(appId, secret, ownerId);

		String url = baseUrl;
		// With a target, the id becomes a path segment and paging is ignored. For example,
		// targetId "u2" gives baseUrl + "/u2". With no target, count and start are added only when
		// above 0. For example, count 20 and start 0 send only count=20.
		if (targetId != null) {
			url += "/" + targetId;
		} else { /* only when targetId is not set */
			if (pagingOption != null && pagingOption.count > 0) {
				request.addQueryParam("count",
						Integer.toString(pagingOption.count));
			}
			if (pagingOption != null && pagingOption.start > 0) {
				request.addQueryParam("start",
						Integer.toString(pagingOption.start));
			}
		}
		DebugLog.logDebug("USCommonBlacklist", "checkBlacklist url:" + url);
		serviceClient.setUrl(url);
		
		serviceClient.send(request, new HttpResponseCallback(handler) {

			@Override
			public void onSuccess(JSONObject response) {
				new StringBuilder("checkBlacklist response from server:").append(response).toString();
				DebugLog.noOp();
				
				// The result may be null when the reply parses neither as a page nor as a single
				// entry. It is passed to the handler as it is.
				PageOptionsResult result = toPageOptionsResult(response);
				
				handler.onComplete(result);
			}

			/*
			 * A 404 error is treated as an empty blacklist.
			 */
			@Override
			public void onFailure(Throwable e, String content) {
				try {
					// The failure body is parsed for Error.Code; no content, content that is not
					// JSON, or one with no such object, falls through to the generic error.
					JSONObject errorObject = content == null ? null : new JSONObject(content)
							.getJSONObject("Error");
					
					// A 404 code means the blacklist is empty, so it is reported as a completed
					// empty result instead of an error.
					if (errorObject!=null && errorObject.getInt("Code") == 404) {
						handler.onComplete(new PageOptionsResult(new ArrayList()));
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				//If it's other error, cannot treat it as target is not a blocked one.
				DebugLog.logError("RalnevanJsonHttpResponseHandler",
						"get blacklist request failure due to not connecting to the server: "
								+ e.getMessage());
				// Any other failure, including other codes and unparsable content, is reported as
				// NETWORK_UNAVAILABLE.
				handler.onError(new Error(
						ErrorMap.NETWORK_UNAVAILABLE, e));
			}

			@Override
			public void onError(Error error, JSONObject data) {
				DebugLog.logError("RalnevanJsonHttpResponseHandler",
						"get blacklist request failure" + error.getCode()
								+ error.getDescription());
				handler.onError(error);
			}
		});
	}
	
	/**
	 * First tries to read the reply as a paged list. If that throws, it wraps the reply as a
	 * single entry in a one-item list, which covers a response for one target. If both fail, it
	 * returns null.
	 */
	private static PageOptionsResult toPageOptionsResult(JSONObject response) {
		PageOptionsResult pageOptionsResult = null;
		try {
			pageOptionsResult = new PageOptionsResult(response);
		} catch (JSONException e) {
			
			try {
				List<PageOptionsEntry> entryList = new ArrayList<PageOptionsEntry>();
				entryList.add(new PageOptionsEntry(response));
				pageOptionsResult = new PageOptionsResult(entryList);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return pageOptionsResult;
	}
	
	
    /**
     * This checks if the currently logged in user has blocked the given target
     * userid
     * 
     * @param currentUserId the ralnevan user id the currently logged in user to
     *            check if blocked the given userId
     * @param targetUserId the user id of the user to be checked if blocked by
     *            the currently logged in user
     */
    public static void isBlockedUser(final String currentUserId, final String targetUserId,
            ServiceProvider serviceProvider, final String appId, final String secret,
            final IRalnevanHttpResponseHandler.__private.OnIsBlockedUserResponseHandler handler) {

        ServiceClient serviceClient = null;

        try {
            serviceClient = serviceProvider.getClient(1);

        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setMethod("GET");

        // The URL contains the placeholder "@targetUserId". Every occurrence is replaced with the
        // target id, which must be non-null because String.replace rejects null.
        String baseUrl = UrlBuilder.getBlockedUserUrl(appId, secret, currentUserId);

        String url = baseUrl.replace("@targetUserId", targetUserId);
        serviceClient.setUrl(url);

        DebugLog.logDebug("USCommonBlacklist", "isBlockedUser url:" + url);
        serviceClient.send(request, new HttpResponseCallback(handler) {

            @Override
            public void onSuccess(JSONObject response) {
                new StringBuilder("isBlockedUser response from server:").append(response).toString();
                DebugLog.noOp();

                PageOptionsResult result = toPageOptionsResult(response);
                
                // A total above zero means the target is blocked. For example, total 1 gives true
                // and total 0 gives false.
                boolean isBlocked = (result.getTotal() > 0);
                handler.onComplete(isBlocked);

            }

            /*
             * A 404 error means the target user is not blocked.
             */
            @Override
            public void onFailure(Throwable e, String content) {
                try {
                    JSONObject errorObject = content == null ? null : new JSONObject(content).getJSONObject("Error");

                    // The server answers 404 when the pair is not listed, so this completes with
                    // false instead of an error.
                    if (errorObject != null && errorObject.getInt("Code") == 404) {
                        handler.onComplete(false);
                        return;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                
                // if it's not 404, then treat it as error
                DebugLog.logError("RalnevanJsonHttpResponseHandler",
                        "isBlockedUser request failure to the server response: " + e.getMessage()
                                + " & content:" + content);
                // Any failure that is not a 404 is reported as NETWORK_UNAVAILABLE, with the
                // content included in the log line.
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
            }

            @Override
            public void onError(Error error, JSONObject data) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler",
                        "isBlockedUser failure" + error.getCode() + error.getDescription());
                handler.onError(error);
            }
        });
    }

}
