/*
 * Wraps the leaderboard web service: each public method fetches, updates or deletes leaderboard
 * data and reports the outcome through the caller's callback instead of a return value. Every
 * method follows the same steps: create an OAuth client from the factory, build an HttpRequest
 * with a method and query parameters, set the service URL on the client, log the request line, and
 * execute with a JsonResponseHandler. The parsed body arrives in onUnexpectedObject and is turned
 * into GameLeaderboard or Score objects, while server failures arrive in onError. Exceptions
 * raised while setting up the request are caught and reported to the same callback as errors.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.JsonStringEntity;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request builders and keeps no state between calls, so calls do not depend on
 * each other or on their order.
 */
public final class LeaderboardRequests {
    /**
     * Add fields as a param to the request.
     */
    private static void addFieldsParam(HttpRequest request, List<String> fields) {
        // An empty list adds no "fields" parameter, so the server picks the fields. ["id","name"]
        // gives fields=id,name. The list must not be null, because size() would throw before any
        // callback runs.
        if (fields.size() > 0) {
            request.addQueryParam("fields", TextUtils.join(",", fields));
        }
    }

    /**
     * Get a leaderboard.
     */
    public static void getLeaderboard(ClientFactory clientFactory, String host, String appId,
            String leaderboardId, List<String> fields, final Leaderboard.IGetLeaderboardCallback callback)
    {
        try {
            // Client creation can throw InvalidCredentialsConfigurationException, which the catch
            // below reports as RALNEVAN_NOT_INITIALIZED.
            OAuthHttpClient client = clientFactory.createClient(1);
            HttpRequest request = new HttpRequest();

            // Build Request
            request.setMethod("GET");

            addFieldsParam(request, fields);

            // The id is URL-encoded because it becomes a path segment. A space becomes "%20" and a
            // slash becomes "%2F".
            String url = ServiceUrls.leaderboardUrl(host, appId,
                    URLEncoder.encode(leaderboardId, "utf-8").replace("+", "%20"));
            // The URL goes on the client, while the method and query parameters stay on the
            // request object passed to execute.
            client.setUrl(url);

            // getUriRequest combines the request with the URL only to build the logged request
            // line, so the log shows the query parameters too.
            DebugLog.logDebug("WWLeaderboard", "getLeaderboard url:"
                    + request.getUriRequest(url).getRequestLine());

            client.execute(request, new JsonResponseHandler() {

                // Success path: the whole response object is read as one leaderboard, with a null
                // error.
                @Override
                public final void onUnexpectedObject(JSONObject responseObject) {
                    callback.onComplete(SimpleAPIStatus.success, null,
                            new GameLeaderboard(responseObject));
                }

                // The handler's Error is passed through unchanged, with a null leaderboard.
                @Override
                public final void onError(Error error, JSONObject responseObject) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        } catch (UnsupportedEncodingException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), null);
        }
    }

    /**
     * Get a list of leaderboards.
     */
    public static void getLeaderboards(ClientFactory clientFactory, String host, String appId,
            List<String> leaderboardIds, List<String> fields,
            final Leaderboard.IGetLeaderboardsCallback callback)
    {
        try {
            OAuthHttpClient client = clientFactory.createClient(1);
            HttpRequest request = new HttpRequest();

            // Build Request
            request.setMethod("GET");

            // The same field list applies to every leaderboard in the batch.
            addFieldsParam(request, fields);

            // Create list as a CSV
            String leaderboardIdsCsv = "";
            // Each id is encoded on its own before joining, so a comma inside an id stays "%2C"
            // and does not split it. For example, ["a b","c,d"] gives "a%20b,c%2Cd". An empty list
            // gives "".
            for (int i = 0; i < leaderboardIds.size(); i++) {
                if (i > 0) {
                    leaderboardIdsCsv += ",";
                }
                leaderboardIdsCsv += URLEncoder.encode(leaderboardIds.get(i), "utf-8").replace("+", "%20");
            }

            // The joined ids form a single URL segment, so one GET request covers all of them.
            String url = ServiceUrls.leaderboardIdsUrl(host, appId, leaderboardIdsCsv);
            client.setUrl(url);

            DebugLog.logDebug("WWLeaderboard", "getLeaderboards url:"
                    + request.getUriRequest(url).getRequestLine());

            client.execute(request, new JsonResponseHandler() {

                @Override
                public final void onUnexpectedObject(JSONObject responseObject) {
                    List<GameLeaderboard> leaderboardList;
                    leaderboardList = new ArrayList<GameLeaderboard>();

                    JSONArray leaderboardJsonArray;
                    // When the response has an "entry" array, each element becomes one
                    // GameLeaderboard; elements that are not JSON objects are skipped rather than
                    // failing the whole list.
                    leaderboardJsonArray = responseObject.optJSONArray("entry");
                    if (leaderboardJsonArray != null) {
                        for (int ii = 0; ii < leaderboardJsonArray.length(); ii++) {
                            JSONObject entryJsonObject;
                            entryJsonObject = leaderboardJsonArray.optJSONObject(ii);
                            if (entryJsonObject != null) {
                                leaderboardList.add(new GameLeaderboard(entryJsonObject));
                            }
                        }
                    } else {
                        // With no "entry" array, the response is read as a single leaderboard and
                        // kept only if getId() is non-empty, so a body with no id yields an empty
                        // list.
                        GameLeaderboard leaderboard;
                        leaderboard = new GameLeaderboard(responseObject);
                        if (leaderboard.getId().length() > 0) {
                            leaderboardList.add(leaderboard);
                        }
                    }

                    // Success always delivers a list, possibly empty, never null.
                    callback.onComplete(SimpleAPIStatus.success, null, leaderboardList);
                }

                @Override
                public final void onError(Error error, JSONObject responseObject) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        } catch (UnsupportedEncodingException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), null);
        }
    }

    /**
     * Get a list of all leaderboards.
     */
    public static void getAllLeaderboards(ClientFactory clientFactory, String host, String appId,
            List<String> fields, final Leaderboard.IGetAllLeaderboardsCallback callback)
    {
        try {
            OAuthHttpClient client = clientFactory.createClient(1);
            HttpRequest request = new HttpRequest();

            // Build Request
            request.setMethod("GET");

            // Only the field list and the app id shape this request; no leaderboard ids are sent.
            addFieldsParam(request, fields);

            // No id is encoded here, so only InvalidCredentialsConfigurationException can reach
            // the catch below.
            String url = ServiceUrls.leaderboardsUrl(host, appId);
            client.setUrl(url);

            DebugLog.logDebug("WWLeaderboard", "getAllLeaderboards url:"
                    + request.getUriRequest(url).getRequestLine());

            client.execute(request, new JsonResponseHandler() {

                @Override
                public final void onUnexpectedObject(JSONObject responseObject) {
                    List<GameLeaderboard> leaderboardList;
                    leaderboardList = new ArrayList<GameLeaderboard>();

                    JSONArray leaderboardJsonArray;
                    leaderboardJsonArray = responseObject.optJSONArray("entry");
                    // Unlike getLeaderboards there is no single-object fallback, so a body without
                    // an "entry" array yields an empty list.
                    if (leaderboardJsonArray != null) {
                        for (int ii = 0; ii < leaderboardJsonArray.length(); ii++) {
                            JSONObject entryJsonObject;
                            entryJsonObject = leaderboardJsonArray.optJSONObject(ii);
                            if (entryJsonObject != null) {
                                leaderboardList.add(new GameLeaderboard(entryJsonObject));
                            }
                        }
                    }

                    callback.onComplete(SimpleAPIStatus.success, null, leaderboardList);
                }

                @Override
                public final void onError(Error error, JSONObject responseObject) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }

            });

        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Get the top scores of a leaderboard.
     */
    public static void getTopScores(ClientFactory clientFactory, String host, String appId,
            String leaderboardId, List<String> fields, int count, int startIndex,
            final Leaderboard.IGetScoresCallback callback)
    {
        try {
            OAuthHttpClient client = clientFactory.createClient(1);
            HttpRequest request = new HttpRequest();

            // Build Request
            request.setMethod("GET");

            addFieldsParam(request, fields);
            // Both paging values are always sent as decimal strings; count 10 and startIndex 20
            // give count=10&startIndex=20.
            request.addQueryParam("count", "" + count);
            request.addQueryParam("startIndex", "" + startIndex);

            String url = ServiceUrls.leaderboardScoresUrl(host, appId, leaderboardId);
            client.setUrl(url);

            DebugLog.logDebug("WWLeaderboard", "getTopScoresList url:"
                    + request.getUriRequest(url).getRequestLine());

            client.execute(request, new JsonResponseHandler() {

                @Override
                public final void onUnexpectedObject(JSONObject responseObject) {
                    List<Score> scoreList;
                    scoreList = new ArrayList<Score>();
                    JSONArray entryArray;
                    entryArray = responseObject.optJSONArray("entry");
                    // A missing "entry" array gives an empty list; entries that are not objects
                    // are skipped.
                    if (entryArray != null) {
                        for (int ii = 0; ii < entryArray.length(); ii++) {
                            JSONObject entryJsonObject;
                            entryJsonObject = entryArray.optJSONObject(ii);
                            if (entryJsonObject != null) {
                                scoreList.add(new Score(entryJsonObject));
                            }
                        }
                    }

                    callback.onComplete(SimpleAPIStatus.success, null, scoreList);
                }

                @Override
                public final void onError(Error error, JSONObject responseObject) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Get a score from a leaderboard.
     */
    public static void getScore(ClientFactory clientFactory, String host, String appId,
            String leaderboardId, String userId, List<String> fields,
            final Leaderboard.IGetScoreCallback callback)
    {
        try {
            OAuthHttpClient client = clientFactory.createClient(1);
            HttpRequest request = new HttpRequest();

            // Build Request
            request.setMethod("GET");

            addFieldsParam(request, fields);

            String url = ServiceUrls.userLeaderboardUrl(host, appId, leaderboardId, userId);
            client.setUrl(url);

            DebugLog.logDebug("WWLeaderboard", "getScore url:"
                    + request.getUriRequest(url).getRequestLine());

            client.execute(request, new JsonResponseHandler() {

                @Override
                public final void onUnexpectedObject(JSONObject responseObject) {
                    // The whole response is read as a single Score.
                    callback.onComplete(SimpleAPIStatus.success, null, new Score(responseObject));
                }

                @Override
                public final void onError(Error error, JSONObject responseObject) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Sends the current user's score as a JSON body in a PUT request and reports the score object
     * the server returns.
     */
    public static void updateCurrentUserScore(ClientFactory clientFactory, String host, String appId,
            String leaderboardId, double value, final Leaderboard.IUpdateCurrentUserScoreCallback callback)
    {
        try {
            OAuthHttpClient client = clientFactory.createClient(1);
            HttpRequest request = new HttpRequest();

            // Build Request
            request.setMethod("PUT");

            String url = ServiceUrls.selfLeaderboardUrl(host, appId, leaderboardId);
            client.setUrl(url);

            // The fields parameter is fixed to "value" here instead of taken from a caller's list.
            request.addQueryParam("fields", "value");
            request.setHeader("Content-Type", "application/json; charset=utf-8");

            // Example:
            // {"value":10000}

            DebugLog.logDebug("WWLeaderboard", "updateCurrentUserScore url:"
                    + request.getUriRequest(url).getRequestLine());

            // The body is built after logging but before execute, so a failure here means no
            // request is ever sent.
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject();

                // For a double, org.json's put throws JSONException when the value is NaN or
                // infinite, which lands in the catch below.
                jsonObject.put("value", value);

                JsonStringEntity entity;
                entity = new JsonStringEntity(jsonObject.toString());
                request.setBody(entity);

            } catch (JSONException e) {
                // Both body-building failures are reported as INVALID_DATA, and the early return
                // keeps execute from running with no body.
                callback.onComplete(SimpleAPIStatus.error,
                        new Error(ErrorMap.INVALID_DATA, e), null);
                return;
            } catch (UnsupportedEncodingException e) {
                callback.onComplete(SimpleAPIStatus.error,
                        new Error(ErrorMap.INVALID_DATA, e), null);
                return;
            }

            client.execute(request, new JsonResponseHandler() {

                @Override
                public final void onUnexpectedObject(JSONObject result) {
                    // The response to the PUT is parsed as a Score and handed back as the updated
                    // score.
                    callback.onComplete(SimpleAPIStatus.success, null, new Score(result));
                }

                @Override
                public final void onError(Error error, JSONObject result) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Deletes the current user's score; the callback takes only a status and an error, with no
     * payload.
     */
    public static void deleteCurrentUserScore(ClientFactory clientFactory, String host, String appId,
            String leaderboardId, final Leaderboard.IDeleteCurrentUserScoreCallback callback)
    {
        try {
            OAuthHttpClient client = clientFactory.createClient(1);
            HttpRequest request = new HttpRequest();

            // Build Request
            request.setMethod("DELETE");

            // Uses selfLeaderboardUrlAlt, not the selfLeaderboardUrl used by the PUT above.
            String url = ServiceUrls.selfLeaderboardUrlAlt(host, appId, leaderboardId);
            client.setUrl(url);

            DebugLog.logDebug("WWLeaderboard", "deleteCurrentUserScore url:"
                    + request.getUriRequest(url).getRequestLine());

            client.execute(request, new JsonResponseHandler() {

                @Override
                public final void onUnexpectedObject(JSONObject result) {
                    // Any JSON object response counts as success; its contents are ignored.
                    callback.onComplete(SimpleAPIStatus.success, null);
                }

                @Override
                public final void onError(Error error, JSONObject result) {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            // The two-argument callback form matches the delete callback, which has no result
            // value.
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }
}
