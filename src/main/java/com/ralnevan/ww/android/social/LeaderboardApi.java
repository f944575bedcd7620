/*
 * Static wrappers for a leaderboard web service that fetch leaderboards and scores and update or
 * delete the current user's score. Each public method follows the same path: it gets a
 * ServiceClient from the ServiceProvider, builds an HttpRequest with a method, optional query
 * parameters and, for updates, a JSON body, points the client at a URL from UrlBuilder, logs the
 * request line, and sends it. An anonymous HttpResponseCallback then turns the reply into
 * GameLeaderboard or Score objects, or into an Error passed to the caller's handler. Every
 * outcome, including a failure to get the client, is reported through the caller's handler rather
 * than as a thrown exception. The only shared state is the static log tag.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnDeleteCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetAllLeaderboardsResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetFriendsScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetLeaderboardResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetLeaderboardsResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetTopScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnUpdateCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.auth.JsonStringEntity;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaderboardApi extends AbstractSocialService
{
    /**
     * Tag passed to DebugLog for every request line logged by this class. It is static but not
     * final, so all methods log under whatever value it holds.
     */
    private static String logTag = "USCommonLeaderboardImpl";

    /**
     * Joins the strings with a single comma and no spaces. Checking hasNext after each append
     * keeps a trailing comma out: ["a","b","c"] gives "a,b,c", ["a"] gives "a", and an empty list
     * gives an empty string. A null list throws NullPointerException.
     */
    private static String joinValues(final List<String> ids){
        StringBuffer sb = new StringBuffer();
        ListIterator<String> li = ids.listIterator();
        while(li.hasNext()){
            sb.append(li.next());
            if(li.hasNext()){
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Adds a "fields" query parameter only when the list has at least one entry, so an empty list
     * sends no "fields" key at all. For ["id","title"] the value is "id,title". A null list throws
     * NullPointerException from size().
     */
    private static void addFieldsParam(HttpRequest request, final List<String> fields){
        if(fields.size() > 0){
            request.addQueryParam("fields", joinValues(fields));
        }        
    }
    
    /**
     * Gets the specified leaderboard's information.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param leaderboardId The leaderboard id to use.
     * @param options Object used to modify the returned data. Converted to a
     * comma seperated String.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnGetLeaderboardResponseHandler OnGetLeaderboardResponseHandler}
     */
    public static void getLeaderboard(final ServiceProvider serviceProvider,
                                      final String userId,
                                      final String appId,
                                      final String leaderboardId,
                                      final List<String> options,
                                      final OnGetLeaderboardResponseHandler callback)
    {
        try
        {
            // Getting the client can throw InvalidCredentialsConfigurationException. That is
            // caught at the end of the method, so nothing is sent and the handler gets
            // RALNEVAN_NOT_INITIALIZED instead.
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            request.setMethod("GET");
        
            // Options are added before the request is sent, so the server receives them as the
            // comma-joined "fields" value.
            addFieldsParam(request, options);
        
            // The URL goes to the client, not to the request. The request only meets it when
            // building the logged request line below.
            String url = UrlBuilder.leaderboardUrl(userId, appId, leaderboardId);
             client.setUrl(url);

            // Logs the method and full URI at debug level. getUriRequest is given the same url
            // handed to the client, so the log shows the request that is about to be sent.
            DebugLog.logDebug(logTag, "getLeaderboard url:" + request.getUriRequest(url).getRequestLine());

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // The whole reply body is read as one leaderboard. No "entry" array is
                    // expected here, unlike the multi-leaderboard calls.
                    final GameLeaderboard response = new GameLeaderboard(jsonObject);
                    callback.onSuccess(response);
                }

                @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // An error the callback layer has already mapped is passed on unchanged. The
                    // accompanying JSON body is dropped.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // Expects an error body shaped like {"error": <int>, "error_msg": <string>}.
                    // When both keys parse, the server's code and message travel to the handler as
                    // a ServerError that keeps the original throwable.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }

    /**
     * Gets the information for multiple leaderboards at once.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param leaderboardIds The list of leaderboard id's.
     * @param options Object used to modify the returned data. Converted to a
     * comma seperated String.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnGetLeaderboardsResponseHandler OnGetLeaderboardsResponseHandler}
     */
    public static void getLeaderboards(final ServiceProvider serviceProvider,
                                       final String userId,
                                       final String appId,
                                       final List<String> leaderboardIds,
                                       final List<String> options,
                                       final OnGetLeaderboardsResponseHandler callback)
    {
        try
        {
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            request.setMethod("GET");
        
            // As in getLeaderboard, an empty options list leaves "fields" off the request.
            addFieldsParam(request, options);
        
            // Several ids travel as one comma-joined string, so ["lb1","lb2"] reaches UrlBuilder
            // as "lb1,lb2". An empty id list passes an empty string.
            String url = UrlBuilder.leaderboardsUrl(userId, appId, joinValues(leaderboardIds));            
            client.setUrl(url);

            DebugLog.logDebug(logTag, "getLeaderboards url:" + request.getUriRequest(url).getRequestLine());

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // The reply may come in two shapes, and both end up as a list, so the handler
                    // always receives a list and never null.
                    final List<GameLeaderboard> response = new ArrayList<GameLeaderboard>();
                    JSONArray entries;
                    // When an "entry" array is present, each element that is a JSON object becomes
                    // a leaderboard in array order. Any other element is skipped, so [obj, 5, obj]
                    // yields two leaderboards.
                    if( (entries = jsonObject.optJSONArray("entry")) != null ){
                        for(int i = 0; i < entries.length() ; i++){
                            JSONObject entry;
                            if( (entry = entries.optJSONObject(i)) != null ){
                                response.add(new GameLeaderboard(entry));
                            }
                        }
                    }else{
                        // Without an "entry" array, the body is read as a single leaderboard. It
                        // is kept only if its id is non-empty, so a body with no usable id gives
                        // an empty list instead of a blank leaderboard.
                        GameLeaderboard leaderboard = new GameLeaderboard(jsonObject);
                        if(leaderboard.getId().length() > 0){
                            response.add(leaderboard);
                        }
                    }
                    
                    callback.onSuccess(response);
                }

                 @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // Already-mapped errors pass straight through, the same as in the other
                    // methods.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // Failure bodies are decoded the same way as in getLeaderboard: code and
                    // message become a ServerError, a malformed body becomes BAD_REQUEST, and any
                    // other exception becomes NETWORK_UNAVAILABLE.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }


    /**
     * Gets all the leaderboards for the given user and application.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param options Object used to modify the returned data. Converted to a
     * comma seperated String.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnGetAllLeaderboardsResponseHandler OnGetAllLeaderboardsResponseHandler}
     */
    public static void getAllLeaderboards(final ServiceProvider serviceProvider,
                                          final String userId,
                                          final String appId,
                                          final List<String> options,
                                          final OnGetAllLeaderboardsResponseHandler callback)
    {
        try
        {
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            request.setMethod("GET");
        
            // Only the optional "fields" parameter is sent. The user and app ids go into the URL.
            addFieldsParam(request, options);
        
            String url = UrlBuilder.allLeaderboardsUrl(userId,appId);
            client.setUrl(url);

            DebugLog.logDebug(logTag,  "getAllLeaderboards url:" + request.getUriRequest(url).getRequestLine());

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // Unlike getLeaderboards, there is no single-object fallback. A reply without
                    // an "entry" array produces an empty list, and non-object array elements are
                    // skipped.
                    final List<GameLeaderboard> response = new ArrayList<GameLeaderboard>();
                    JSONArray entries;
                    if( (entries = jsonObject.optJSONArray("entry")) != null ){
                        for(int i = 0; i < entries.length() ; i++){
                            JSONObject entry;
                            if( (entry = entries.optJSONObject(i)) != null ){
                                response.add(new GameLeaderboard(entry));
                            }
                        }
                    }
                    callback.onSuccess(response);
                }

                 @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // The mapped error is forwarded as is, and its JSON body is not used.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // The error code and message are read from the failure body. If it cannot be
                    // parsed, the handler gets BAD_REQUEST; any other exception gives
                    // NETWORK_UNAVAILABLE.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }

    /**
     * Gets the top scores for the specified leaderboard.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param leaderboardId The leaderboard id to use.
     * @param options Object used to modify the returned data. Converted to a
     * comma seperated String.
     * @param pagingOptions Object used to modify the returned paged result.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnGetTopScoresListResponseHandler OnGetTopScoresListResponseHandler}
     */
    public static void getTopScoresList(final ServiceProvider serviceProvider,
                                        final String userId,
                                        final String appId,
                                        final String leaderboardId,
                                        final List<String> options,
                                        final PagingOption pagingOptions,
                                        final OnGetTopScoresListResponseHandler callback)
    {
        try
        {
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            request.setMethod("GET");
        
            addFieldsParam(request, options);
            // Paging is always sent, even if options is empty. The ints are turned into strings by
            // concatenation, so count 10 and start 0 give count=10 and startIndex=0. A null
            // pagingOptions throws NullPointerException here, outside the caught exception type.
            request.addQueryParam("count", "" + pagingOptions.count);
            request.addQueryParam("startIndex", "" + pagingOptions.start);
        
            // The leaderboard id only shapes the URL path through UrlBuilder. It is not added as a
            // query parameter.
            String url = UrlBuilder.topScoresUrl(userId, appId, leaderboardId);
            client.setUrl(url);

            DebugLog.logDebug(logTag,  "getTopScoresList url:" + request.getUriRequest(url).getRequestLine());

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // Each object in the "entry" array becomes a Score, in server order. A missing
                    // array gives an empty list, which also happens when a page starts past the
                    // last score.
                    final List<Score> response = new ArrayList<Score>();
                    JSONArray entries;
                    if( (entries = jsonObject.optJSONArray("entry")) != null ){
                        for(int i = 0; i < entries.length() ; i++){
                            JSONObject entry;
                            if( (entry = entries.optJSONObject(i)) != null ){
                                response.add(new Score(entry));
                            }
                        }
                    }
                    callback.onSuccess(response);
                }

                 @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // Forwards the already-mapped error and drops the body.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // The failure body is parsed for "error" and "error_msg", following the same
                    // three-way mapping used by every call in this class.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }

    /**
     * Gets the friend scores for the specified leaderboard.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param leaderboardId The leaderboard id to use.
     * @param options Object used to modify the returned data. Converted to a
     * comma seperated String.
     * @param pagingOptions Object used to modify the returned paged result.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnGetFriendsScoresListResponseHandler OnGetFriendsScoresListResponseHandler}
     */
    public static void getFriendsScoresList(final ServiceProvider serviceProvider,
                                            final String userId,
                                            final String appId,
                                            final String leaderboardId,
                                            final List<String> options,
                                            final PagingOption pagingOptions,
                                            final OnGetFriendsScoresListResponseHandler callback)
    {
        try
        {
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            request.setMethod("GET");
        
            addFieldsParam(request, options);
            // Same paging rules as getTopScoresList: both parameters are always present, and
            // pagingOptions must not be null.
            request.addQueryParam("count", "" + pagingOptions.count);
            request.addQueryParam("startIndex", "" + pagingOptions.start);
        
            // Only the URL differs from the top-scores call. Request parameters and reply parsing
            // are the same.
            String url = UrlBuilder.friendsScoresUrl(userId, appId, leaderboardId);
            client.setUrl(url);

            DebugLog.logDebug(logTag, "getFriendsScoresList url:" + request.getUriRequest(url).getRequestLine());

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // Friend scores arrive in the same "entry" array shape. Non-object elements
                    // are skipped, and a missing array gives an empty list.
                    final List<Score> response = new ArrayList<Score>();
                    JSONArray entries;
                    if( (entries = jsonObject.optJSONArray("entry")) != null ){
                        for(int i = 0; i < entries.length() ; i++){
                            JSONObject entry;
                            if( (entry = entries.optJSONObject(i)) != null ){
                                response.add(new Score(entry));
                            }
                        }
                    }
                    callback.onSuccess(response);
                }

                 @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // The mapped error reaches the handler without its JSON body.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // Decoding here matches the other calls: a ServerError when code and message
                    // parse, BAD_REQUEST for an unreadable body, and NETWORK_UNAVAILABLE for any
                    // other exception.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }

    /**
     * Gets the score for the specified user on the specified leaderboard.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param leaderboardId The leaderboard id to use.
     * @param scoreUserId The userId to retrieve score for.
     * @param options Object used to modify the returned data. Converted to a
     * comma seperated String.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnGetScoreResponseHandler OnGetScoreResponseHandler}
     */
    public static void getScore(final ServiceProvider serviceProvider,
                                final String userId,
                                final String appId,
                                final String leaderboardId,
                                final String scoreUserId,
                                final List<String> options,
                                final OnGetScoreResponseHandler callback)
    {
        try
        {
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            request.setMethod("GET");
        
            addFieldsParam(request, options);
        
            // Two user ids are involved. userId goes into the URL along with the app, and
            // scoreUserId picks the player whose score is read.
            String url = UrlBuilder.scoreUrl(userId, appId, leaderboardId, scoreUserId);
            client.setUrl(url);

            DebugLog.logDebug(logTag,  "getScore url:" + request.getUriRequest(url).getRequestLine());

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // The whole body is read as one Score. There is no "entry" array handling, so
                    // a list-shaped reply is not split into items.
                    final Score response = new Score(jsonObject);
                    callback.onSuccess(response);
                }

                 @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // The already-mapped error is passed through.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // The failure body becomes a ServerError when "error" and "error_msg" both
                    // parse, BAD_REQUEST when they do not, and NETWORK_UNAVAILABLE on any other
                    // exception.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }

    /**
     * Updates the current user's score on the specified leaderboard.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param leaderboardId The leaderboard id to use.
     * @param scoreValue double Value of the score to post.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnUpdateCurrentUserScoreResponseHandler OnUpdateCurrentUserScoreResponseHandler}
     */
    public static void updateCurrentUserScore(final ServiceProvider serviceProvider,
                                              final String userId,
                                              final String appId,
                                              final String leaderboardId,
                                              final double scoreValue,
                                              final OnUpdateCurrentUserScoreResponseHandler callback)
    {
        try
        {
            // Set-up follows the same pattern as the read calls, but this request uses PUT with a
            // JSON body instead of "fields" options.
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            request.setMethod("PUT");

            final String url = UrlBuilder.updateCurrentUserScoreUrl(userId, appId, leaderboardId);
            client.setUrl(url);
            
            // The "fields" value is fixed to "value" rather than taken from the caller, so the
            // caller cannot choose which fields come back.
            final String fields = "value";
            request.addQueryParam("fields", fields);
        
            // The header states that the body is UTF-8 JSON, matching the JsonStringEntity set
            // below.
            request.setHeader("Content-Type", "application/json; charset=utf-8");

            DebugLog.logDebug(logTag,  "updateCurrentUserScore url:" + request.getUriRequest(url).getRequestLine());
            
            // The body is built after the client URL has been set. If building it fails, the
            // method returns with that URL already set but without sending anything.
            try
            {
                final JSONObject requestBody = new JSONObject();
                // The body holds a single "value" member with the score as a double, so 1500
                // becomes a body with "value" set to that number. org.json rejects NaN and
                // infinite doubles with JSONException, which leads to the INVALID_DATA branch
                // below.
                requestBody.put("value", scoreValue);

                request.setBody(new JsonStringEntity(requestBody.toString()));
            }
            catch (JSONException jse)
            {
                jse.printStackTrace();
                // A score that cannot be encoded is reported as INVALID_DATA. The return keeps
                // send from running with a missing body.
                callback.onError(new Error(ErrorMap.INVALID_DATA, jse));
                return;
            }
            catch (final UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
                // An entity encoding failure is treated the same way: INVALID_DATA, and no request
                // is sent.
                callback.onError(new Error(ErrorMap.INVALID_DATA, ex));
                return;
            }            

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // The server's reply is read back as a Score, so the handler gets the stored
                    // score as returned by the server, not the value that was sent.
                    final Score response = new Score(jsonObject);
                    callback.onSuccess(response);
                }

                 @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // An error that is already mapped is forwarded unchanged.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // An unsuccessful update is decoded like the read calls: a ServerError from
                    // "error" and "error_msg", BAD_REQUEST for an unparseable body, and
                    // NETWORK_UNAVAILABLE otherwise.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }

    /**
     * Deletes the current user's score from the specified leaderboard.
     * 
     * @param serviceProvider The service provider to be used for getting services.
     * @param userId The userId to retrieve.
     * @param appId The application id to use.
     * @param leaderboardId The leaderboard id to use.
     * @param callback Object that implements
     * {@link IRalnevanHttpResponseHandler.__private.OnDeleteCurrentUserScoreResponseHandler OnDeleteCurrentUserScoreResponseHandler}
     */
    public static void deleteCurrentUserScore(final ServiceProvider serviceProvider,
                                              final String userId,
                                              final String appId,
                                              final String leaderboardId,
                                              final OnDeleteCurrentUserScoreResponseHandler callback)
    {
        try
        {
            final ServiceClient client = serviceProvider.getServiceClient(1);
            final HttpRequest request = new HttpRequest();
            // DELETE sends no query parameters and no body. The user, app and leaderboard are
            // identified by the URL alone.
            request.setMethod("DELETE");
        
            String url = UrlBuilder.deleteCurrentUserScoreUrl(userId, appId, leaderboardId);
            client.setUrl(url);

            DebugLog.logDebug(logTag,  "deleteCurrentUserScore url:" + request.getUriRequest(url).getRequestLine());

            client.send(request, new HttpResponseCallback(callback)
            {

                @Override
                public void onSuccess (final JSONObject jsonObject)
                {
                    // Any reply body is ignored. The handler's no-argument onSuccess only signals
                    // that the delete succeeded.
                    callback.onSuccess();
                }

                 @Override
                public void onError (final Error ralnevanError, final JSONObject jsonObject)
                {
                    // The mapped error goes to the handler as is.
                    callback.onError(ralnevanError);
                }

                @Override
                public void onFailure (final Throwable throwable, final String responseString)
                {
                    // A failed delete is decoded with the same three-way mapping as the other
                    // calls: ServerError, then BAD_REQUEST, then NETWORK_UNAVAILABLE.
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        final int errorCode = jsonObject.getInt("error");
                        final String errorMsg = jsonObject.getString("error_msg");
                        final ServerError error = new ServerError(errorCode, errorMsg, throwable);
                        callback.onError(error);
                    }
                    catch (final JSONException ignored)
                    {
                        final Error ralnevanError = new Error(ErrorMap.BAD_REQUEST, throwable);
                        callback.onError(ralnevanError);
                    }
                    catch (Exception e)
                    {
                        final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
                        callback.onError(error);
                    }
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onError(error);
        }
    }
}
