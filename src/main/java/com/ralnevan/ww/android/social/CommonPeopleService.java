/*
 * Wraps the social user endpoints. Each public method builds an HttpRequest, takes a ServiceClient
 * from the provider, points it at a URL from UrlBuilder and sends the request with an anonymous
 * callback. The callback turns the JSON reply into users or an Error and passes it to the caller's
 * handler, which is the only route the result takes. Transport failures become
 * NETWORK_UNAVAILABLE, server error replies are passed on unchanged, and replies that cannot be
 * read become SERVER_UNEXPECTED_RESPONSE. getUsersByIds sends one request per id and joins the
 * replies through a batch entry in RequestResultCache, keyed by a random UUID.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpResponseCallback;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RequestResultCache;
import com.ralnevan.ww.android.network.ServiceClient;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.auth.JsonStringEntity;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonPeopleService extends AbstractSocialService {

    /**
     * Used only for the URL debug lines; the callbacks log under their own fixed tag.
     */
    private static String logTag = "USCommonPeopleImpl";

    // ////////////////////////////////////////////////////////////////////////
    //
    // Public Static Methods
    //
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Get the current user
     */
    public static void getCurrentUser(ServiceProvider serviceProvider, String clientId, String clientSecret,
                                      final IRalnevanHttpResponseHandler.OnGetUserResponseHandler handler) throws InvalidCredentialsConfigurationException {
        // A credentials configuration failure here is thrown to the caller before any request is
        // built, rather than reported through the handler.
        ServiceClient serviceClient = serviceProvider.getServiceClient(1);

        HttpRequest request = new HttpRequest();
        request.setMethod("GET");

        // getDefaultFields builds a fresh, non-empty array on each call, so the "fields" parameter
        // is added here and in every method below.
        MBUUser.Field[] fields = getDefaultFields();
        if (fields != null) {
            request.addQueryParam("fields", buildFieldsParam(fields));
        }
        String url = UrlBuilder.buildCurrentUserUrl(clientId, clientSecret);
        serviceClient.setUrl(url);
        DebugLog.logDebug(logTag, "getCurrentUser url:" + url);
        // This method returns nothing itself; the user or the error reaches the handler only
        // through one of the three callback methods.
        serviceClient.send(request, new HttpResponseCallback() {
            public void onSuccess(JSONObject response) {
                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getCurrentUser response from server:" + response);

                // The reply body is the user object itself, not a paged list, so it is parsed
                // directly.
                MBUUser user = MBUUser.fromJson(response);

                handler.onComplete(user);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "getCurrentUser request failure due to not connecting to the server: " + error.getMessage());
                // The throwable is kept as the cause of the NETWORK_UNAVAILABLE error; the content
                // string is only received, never used.
                handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE, error));
            }

            public void onErrorResponse(com.ralnevan.global.android.lang.Error error, JSONObject errorResponse) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "getCurrentUser request failure" + error.getCode() + error.getDescription());
                // The server's own Error is forwarded as is, so the handler sees its code and
                // description.
                handler.onError(error);
            }
        });
    }

    /**
     * Get list of friends of the user
     */
    public static void getFriends(String userId, PagingOption pagingOption, ServiceProvider serviceProvider,
                                  String clientId, String clientSecret, final IRalnevanHttpResponseHandler.OnGetUsersResponseHandler handler)
            throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // A null or empty id throws before any client is fetched or any request is sent.
        if (userId == null || userId.length() == 0) {
            throw new InvalidParameterException();
        }

        ServiceClient serviceClient = serviceProvider.getServiceClient(1);

        HttpRequest request = new HttpRequest();
        request.setMethod("GET");

        MBUUser.Field[] fields = getDefaultFields();
        if (fields != null) {
            request.addQueryParam("fields", buildFieldsParam(fields));
        }

        // Without a paging option, neither count nor startIndex is sent. For example, count 20 and
        // start 1 give count=20 and startIndex=1.
        if (pagingOption != null) {
            request.addQueryParam("count", "" + pagingOption.count);
            request.addQueryParam("startIndex", "" + pagingOption.start);
        }

        String url = UrlBuilder.buildFriendsUrl(clientId, clientSecret, userId);
        DebugLog.logDebug(logTag, "getFriends url:" + url);
        serviceClient.setUrl(url);
        serviceClient.send(request, new HttpResponseCallback() {
            public void onSuccess(JSONObject response) {
                PageOptionsResult result = null;
                List<MBUUser> ralnevanUsers = new ArrayList<MBUUser>();

                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getFriends response from server:" + response);

                try {
                    // parsePageOptionsResult also accepts a bare single-user body, so a lone
                    // friend comes back as a one-entry list.
                    result = parsePageOptionsResult(response);

                    JSONArray entry = result.getEntry();
                    for (int index = 0; index < entry.length(); index++) {
                        JSONObject element = entry.getJSONObject(index);
                        MBUUser ralnevanUser = MBUUser.fromJson(element);
                        ralnevanUsers.add(ralnevanUser);
                    }
                } catch (JSONException ex) {
                    com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(
                            com.ralnevan.global.android.lang.ErrorMap.SERVER_UNEXPECTED_RESPONSE, ex);
                    handler.onError(error);
                    return;
                }

                // The paging result is passed along so the caller can read the counts and plan the
                // next page.
                handler.onComplete(ralnevanUsers, result);
                return;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler",
                        "getFriends request failure due to not connecting to the server: " + error.getMessage());
                handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE,
                        error));
            }

            public void onErrorResponse(com.ralnevan.global.android.lang.Error error, JSONObject errorResponse) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "getFriends request failure" + error.getCode() + error
                        .getDescription());
                handler.onError(error);
            }
        });
    }

    /**
     * Get users from server using provided user ids
     */
    public static void getUsersByIds(List<String> userIds, ServiceProvider serviceProvider,
                                     String clientId, String clientSecret, final IRalnevanHttpResponseHandler.OnGetUsersResponseHandler handler)
            throws InvalidParameterException {
        // A null list throws. An empty list completes at once with an empty list and a null paging
        // result, and sends no request.
        if (userIds == null) {
            throw new InvalidParameterException();
        }

        if (userIds.isEmpty()) {
            handler.onComplete(new ArrayList<MBUUser>(), null);
            return;
        }

        // This one request object, carrying only the fields parameter, is sent once for every id
        // in the loop below.
        HttpRequest request = new HttpRequest();
        MBUUser.Field[] fields = getDefaultFields();
        if (fields != null) {
            request.addQueryParam("fields", buildFieldsParam(fields));
        }

        // one request per user; the responses are collected under a shared id
        // until all of them have arrived
        final UUID requestId = UUID.randomUUID();
        // The batch completes only when this many results have arrived; if no client can be
        // obtained, the batch is dropped and the handler hears the error once.
        final int count = userIds.size();
        // The batch entry is registered before the first send, so every callback can find it.
        // Vector's methods are synchronized, so each single add or size call on it is atomic.
        RequestResultCache.getResults().put(requestId, new Vector<>());

        // Each id gets its own client and URL. The replies may arrive in any order, and the joined
        // list follows arrival order, not the order of userIds.
        for (String id : userIds) {
            ServiceClient serviceClient;
            try {
                // If this fails partway through the loop, requests already sent for earlier ids
                // find no batch entry when they reply, so they report nothing more.
                serviceClient = serviceProvider.getServiceClient(1);
            } catch (InvalidCredentialsConfigurationException e) {
                e.printStackTrace();
                RequestResultCache.getResults().remove(requestId);
                handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
                return;
            }

            String url = UrlBuilder.buildUsersUrl(clientId, clientSecret, id);
            DebugLog.logDebug(logTag, "getUsers url:" + url);
            serviceClient.setUrl(url);
            serviceClient.send(request, new HttpResponseCallback(handler) {
                // Pairs one reply's user with its paging result. A null in either field marks that
                // reply as failed when the batch is joined.
                final class UserResult {
                    private User user;
                    private PageOptionsResult result;

                    public final User getUser() {
                        return user;
                    }

                    public final void setUser(User user) {
                        this.user = user;
                    }

                    public final PageOptionsResult getResult() {
                        return result;
                    }

                    public final void setResult(PageOptionsResult result) {
                        this.result = result;
                    }
                }

                public void onSuccess(JSONObject response) {
                    PageOptionsResult result = null;
                    User user = null;

                    // A single-user body becomes a one-entry result. The result is null when the
                    // body matches neither form.
                    result = parsePageOptionsResult(response);
                    if (result != null) {
                        JSONArray list = result.getEntry();
                        JSONObject entry = new JSONObject();

                        // An empty entry list leaves user null, so the batch fails when it is
                        // joined.
                        if (list.length() > 0) {
                            try {
                                // If element 0 is not an object, the exception is only printed,
                                // and createFromJson is called with the empty JSONObject made
                                // above.
                                entry = list.getJSONObject(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            user = User.createFromJson(entry);
                        }
                    } else {
                        com.ralnevan.global.android.lang.Error error =
                                new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
                    }

                    // When the result is null, both fields stay null here, and the join reports
                    // SERVER_UNEXPECTED_RESPONSE.
                    UserResult userResult = new UserResult();
                    userResult.setUser(user);
                    userResult.setResult(result);

                    Vector<UserResult> resultVector = (Vector<UserResult>) RequestResultCache.getResults().get(requestId);
                    // A missing entry means the batch already finished or was dropped after an
                    // error, so this late reply is ignored.
                    if (resultVector == null) return;
                    resultVector.add(userResult);

                    // The reply whose add brings the vector to count triggers the join. For
                    // example, with three ids, the third reply to arrive does it.
                    if (count == resultVector.size()) {
                        boolean isSuc = true;
                        PageOptionsResult commonResult = new PageOptionsResult();
                        // Start is fixed at 1, while count and total are summed over the replies.
                        // For example, three replies that each report count 1 and total 1 give
                        // count 3 and total 3.
                        commonResult.setStart(1);

                        List<User> users = new ArrayList<User>();

                        Iterator<UserResult> iter = resultVector.iterator();
                        while (iter.hasNext()) {
                            UserResult tmp = iter.next();
                            // A single failed reply fails the whole batch; users collected before
                            // it are discarded.
                            if (tmp.getUser() == null || tmp.getResult() == null) {
                                isSuc = false;
                                break;
                            }
                            users.add(tmp.getUser());
                            commonResult.setCount((commonResult.getCount() + tmp.getResult().getCount()));
                            int total = commonResult.getTotal();
                            total += tmp.getResult().getTotal();
                            commonResult.setTotal(total);
                        }

                        if (isSuc) {
                            // The entry is removed before the handler is called, so a later error
                            // callback for this batch finds nothing and stays silent.
                            RequestResultCache.getResults().remove(requestId);
                            handler.onComplete(users, commonResult);
                        } else {
                            RequestResultCache.getResults().remove(requestId);
                            com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(
                                    ErrorMap.SERVER_UNEXPECTED_RESPONSE);
                            handler.onError(error);
                        }
                    }
                }

                // The first network or server error drops the batch and calls onError; later
                // errors and successes of the same batch find no entry and report nothing.
                @Override
                public void onFailure(Throwable error, String content) {
                    DebugLog.logError("RalnevanJsonHttpResponseHandler",
                            "getUsers request failure due to not connecting to the server: " + error.getMessage());
                    if (RequestResultCache.getResults().remove(requestId) != null)
                        handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE,
                                error));
                }

                public void onErrorResponse(com.ralnevan.global.android.lang.Error error, JSONObject errorResponse) {
                    DebugLog.logError("RalnevanJsonHttpResponseHandler", "getUsers request failure" + error.getCode() + error
                            .getDescription());
                    if (RequestResultCache.getResults().remove(requestId) != null)
                        handler.onError(error);
                }
            });
        }
    }

    /**
     * Send friend invite to email if possible
     */
    public static void sendFriendInviteToEmailIfPossible(String recipientId, final ServiceProvider serviceProvider,
                                                         String clientId, final String clientSecret, final IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler handler)
            throws
            InvalidParameterException, InvalidCredentialsConfigurationException {
        String paramName = "recipient_id";
        if (paramName.length() == 0) {
            throw new InvalidParameterException();
        }
        // A null or empty recipient skips all of this and throws in the else branch, before any
        // client is fetched.
        if ((recipientId != null) && (recipientId.length() != 0)) {
            final ServiceClient serviceClient;
            JSONObject jsonParams;
            JsonStringEntity body;

            // As in getFriends, a credentials configuration failure is thrown to the caller and
            // does not reach the handler.
            serviceClient = serviceProvider.getServiceClient(1);

            final HttpRequest request = new HttpRequest();
            request.setMethod("POST");
            // The POST body is a JSON object with the recipient id under "recipient_id".
            jsonParams = new JSONObject();
            body = null;
            try {
                jsonParams.put(paramName, recipientId);
                body = new JsonStringEntity(jsonParams.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            request.setBody(body);

            final String url = UrlBuilder.buildSendFriendInviteUrl(clientId, clientSecret);
            serviceClient.setUrl(url);
            DebugLog.logDebug(logTag, "sendFriendInviteToEmailIfPossible url:" + url);
            serviceClient.send(request, new HttpResponseCallback(handler) {
                public void onSuccess(JSONObject response) {
                    DebugLog.logDebug(
                            "RalnevanJsonHttpResponseHandler",
                            "sendFriendInviteToEmailIfPossible response from server:" + response);
                    // The reply content is only logged; any successful reply completes the invite.
                    handler.onComplete();
                    return;
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    DebugLog.logError("RalnevanJsonHttpResponseHandler",
                            "sendFriendInviteToEmailIfPossible request failure due to not connecting to the server: " + error.getMessage());
                    handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE,
                            error));
                }

                public void onErrorResponse(com.ralnevan.global.android.lang.Error error, JSONObject errorResponse) {
                    DebugLog.logError("RalnevanJsonHttpResponseHandler",
                            "sendFriendInviteToEmailIfPossible request failure" + error.getCode() + error
                                    .getDescription());
                    handler.onError(error);
                }
            });
        } else {
            throw new InvalidParameterException();
        }
    }

    /**
     * Get list of friends of the user that has the app
     */
    public static void getFriendsWithGame(String userId, PagingOption pagingOption,
                                          ServiceProvider serviceProvider, String clientId, String clientSecret,
                                          final IRalnevanHttpResponseHandler.OnGetUsersResponseHandler handler)
            throws InvalidParameterException {
        // A null or empty id throws. The credentials failure just below is reported through the
        // handler as RALNEVAN_NOT_INITIALIZED and is not thrown.
        if (userId == null || userId.length() == 0) {
            throw new InvalidParameterException();
        }
        ServiceClient serviceClient;
        try {
            serviceClient = serviceProvider.getServiceClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");

        MBUUser.Field[] fields = getDefaultFields();
        if (fields != null) {
            request.addQueryParam("fields", buildFieldsParam(fields));
        }

        if (pagingOption != null) {
            request.addQueryParam("count", "" + pagingOption.count);
            request.addQueryParam("startIndex", "" + pagingOption.start);
        }
        // These three parameters ask the same friends endpoint as getFriends for only those
        // friends whose hasApp equals true.
        request.addQueryParam("filterBy", "hasApp");
        request.addQueryParam("filterOp", "equals");
        request.addQueryParam("filterValue", "true");

        String url = UrlBuilder.buildFriendsUrl(clientId, clientSecret, userId);
        DebugLog.logDebug(logTag, "getFriendsWithGame url:" + url);
        serviceClient.setUrl(url);
        serviceClient.send(request, new HttpResponseCallback() {
            public void onSuccess(JSONObject response) {
                PageOptionsResult result = null;
                List<MBUUser> ralnevanUsers = new ArrayList<MBUUser>();

                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getFriendsWithGame response from server:" + response);

                try {
                    // Unlike getFriends, this builds the result directly, so a bare single-entry
                    // response throws and is reported as an unexpected response.
                    result = new PageOptionsResult(response);

                    JSONArray entry = result.getEntry();
                    for (int index = 0; index < entry.length(); index++) {
                        JSONObject element = entry.getJSONObject(index);
                        MBUUser ralnevanUser = MBUUser.fromJson(element);
                        ralnevanUsers.add(ralnevanUser);
                    }
                } catch (JSONException ex) {
                    com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(
                            com.ralnevan.global.android.lang.ErrorMap.SERVER_UNEXPECTED_RESPONSE, ex);
                    handler.onError(error);
                    return;
                }

                // Paging from the reply is passed along together with the filtered users.
                handler.onComplete(ralnevanUsers, result);
                return;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "getFriendsWithGame request failure due to not connecting to " +
                        "the server: " + error.getMessage());
                handler.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE, error));
            }

            public void onErrorResponse(com.ralnevan.global.android.lang.Error error, JSONObject errorResponse) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "getFriendsWithGame request failure" + error.getCode() + error
                        .getDescription());
                handler.onError(error);
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // Private Static Methods
    //
    // ////////////////////////////////////////////////////////////////////////

    private static PageOptionsResult parsePageOptionsResult(JSONObject response) {
        // The paged form is tried first; if it fails, the body is wrapped as a single entry. When
        // both fail, the second exception is only printed and null is returned.
        PageOptionsResult result = null;
        // assume if response contains entry inside, it's a PageOptionsResult.
        try {
            // test if it's an object of PageOptionsResult
            result = new PageOptionsResult(response);
        } catch (JSONException ex) {
            // if not, response must be a PageOptionsEntry (separate user)
            try {
                PageOptionsEntry poe = new PageOptionsEntry(response);
                List<PageOptionsEntry> list = new ArrayList<PageOptionsEntry>();
                list.add(poe);
                result = new PageOptionsResult(list);
            } catch (JSONException ex1) {
                ex1.printStackTrace();
            }
        }

        return result;
    }

    private static MBUUser.Field[] getDefaultFields() {
        // The set stores HAS_APP only once, although it is added twice, so the array holds eight
        // distinct fields. Its order follows the HashSet's iteration order, not the order of the
        // adds.
        Set<MBUUser.Field> fields = new HashSet<MBUUser.Field>();
        fields.add(MBUUser.Field.ID);
        fields.add(MBUUser.Field.USER_ID);
        fields.add(MBUUser.Field.NICKNAME);
        fields.add(MBUUser.Field.HAS_APP);

        fields.add(MBUUser.Field.THUMBNAIL_URL);
        fields.add(MBUUser.Field.DISPLAY_NAME);
        fields.add(MBUUser.Field.HAS_APP);
        fields.add(MBUUser.Field.AGE_RESTRICTED);
        fields.add(MBUUser.Field.AGE);
        return fields.toArray(new MBUUser.Field[fields.size()]);
    }

    private static String buildFieldsParam(MBUUser.Field[] fields) {
        // The keys are joined with commas, and the key "user_id" (matched in any case) is sent as
        // "id". For example, the keys user_id and nickname give "id,nickname".
        String encoded = "";
        for (int index = 0; index < fields.length; index++) {
            String singleKey = fields[index].getKey();
            if (singleKey.equalsIgnoreCase("user_id")) {
                singleKey = "id";
            }
            encoded += singleKey + ",";
        }
        // This cuts the trailing comma. An empty array yields the empty string and skips the cut.
        if (!encoded.equals("")) {
            encoded = encoded.substring(0, encoded.lastIndexOf(","));
        }
        return encoded;
    }
}
