/*
 * Fetches user profiles, either a list of users by id or the signed-in user, and turns the JSON
 * responses into User objects delivered through callbacks. Both requests ask for a fixed set of
 * profile fields: getUserFields collects them and joinFieldKeys renders them as a comma list for
 * the "fields" query parameter. getUsers checks its input and reports setup problems to the
 * callback, while getCurrentUser lets client-creation failures reach its caller as an exception.
 * Response parsing accepts either a single user object or a collection carrying "totalResults" and
 * "entry".
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRequests {
    /**
     * The class's simple name, "UserRequests", is used as the log tag.
     */
    private final static String TAG = UserRequests.class.getSimpleName();

    public static void getUsers(List<String> ids, ClientFactory clientFactory, String host,
            String appId,
            final People.IGetUsersCallback callback) throws InvalidParameterException {
        // A null list is a caller error and is thrown rather than reported through the callback.
        if (ids == null) {
            throw new InvalidParameterException();
        }

        // Handle empty ids
        if (ids.isEmpty()) {
            // An empty list succeeds at once with an empty result and sends no request.
            callback.onComplete(SimpleAPIStatus.success, null, new ArrayList<User>());
            return;
        }

        HttpRequest request = new HttpRequest();
        User.Field[] fields = getUserFields();
        if (fields != null) {
            request.addQueryParam("fields", joinFieldKeys(fields));
        }

        OAuthHttpClient client;
        try {
            client = clientFactory.createClient(1);
        } catch (InvalidCredentialsConfigurationException e) {
            // Client-creation failure is reported here as INVALID_CONFIGURATION.
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
            return;
        }

        // Make sure ids are not null
        for (int i = 0; i < ids.size(); i++) {
            // Any null id fails the whole call before the URL is built, so no request is sent.
            if (ids.get(i) == null) {
                Error e = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
                DebugLog.logErrorWithThrowable(TAG, e.getDescription(), e);
                callback.onComplete(SimpleAPIStatus.error, e, null);
                return;
            }
        }
        // Ids are joined as given, without URL-encoding; ["u1","u2"] becomes "u1,u2".
        client.setUrl(ServiceUrls.userPeopleUrl(host, appId, TextUtils.join(",", ids)));

        client.execute(request, new JsonResponseHandler() {

            @Override
            public final void onUnexpectedObject(JSONObject responseObject) {
                // A null body is treated as a server error instead of being parsed.
                if (responseObject == null) {
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.SERVER_ERROR), null);
                    return;
                }
                List<User> userArray = new ArrayList<User>();

                // This is a single object or an array
                boolean isArray = responseObject.has("totalResults") && responseObject.has("entry");

                try {
                    if (isArray) {
                        JSONArray jsonEntryArray = responseObject.getJSONArray("entry");

                        int size = jsonEntryArray.length();

                        for (int i = 0; i < size; i++) {
                            userArray.add(User.createFromJson(jsonEntryArray.getJSONObject(i)));
                        }
                    } else {
                        User user = User.createFromJson(responseObject);
                        userArray.add(user);
                    }
                } catch (JSONException e) {
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.PARSE_ERROR, e), null);
                    return;
                }

                callback.onComplete(SimpleAPIStatus.success, null, userArray);
            }

            @Override
            public final void onError(Error error, JSONObject responseObject) {
                DebugLog.logErrorWithThrowable(TAG, "getUsers request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }

        });

    }

    public static void getCurrentUser(ClientFactory clientFactory, String host,
            String appId,
            final People.IGetCurrentUserCallback callback) throws InvalidCredentialsConfigurationException {
        // InvalidCredentialsConfigurationException escapes to the caller here and does not reach
        // the callback.
        OAuthHttpClient client = clientFactory.createClient(1);
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        User.Field[] fields = getUserFields();
        if (fields != null) {
            request.addQueryParam("fields", joinFieldKeys(fields));
        }

        String url = ServiceUrls.selfPeopleUrl(host, appId);
        client.setUrl(url);

        DebugLog.logDebug(TAG, "getCurrentUser url:" + url);

        client.execute(request, new JsonResponseHandler() {

            @Override
            public final void onUnexpectedObject(JSONObject responseObject) {
                DebugLog.logDebug(TAG, "getCurrentUser response from server:" + responseObject);
                // Unlike getUsers, the body is always read as a single user, with no null or
                // collection check.
                User user = User.createFromJson(responseObject);
                callback.onComplete(SimpleAPIStatus.success, null, user);
            }

            @Override
            public final void onError(Error error, JSONObject responseObject) {
                DebugLog.logErrorWithThrowable(TAG, "getCurrentUser request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }

        });
    }

    /**
     * HAS_APP is added twice, but the set keeps one copy, so the array holds eight distinct
     * fields. Its order follows HashSet iteration rather than insertion, so the order of keys in
     * the fields parameter is not fixed.
     */
    private static User.Field[] getUserFields() {
        HashSet<User.Field> fieldSet = new HashSet<User.Field>();
        fieldSet.add(User.Field.ID);
        fieldSet.add(User.Field.USER_ID);
        fieldSet.add(User.Field.NICKNAME);
        fieldSet.add(User.Field.HAS_APP);
        fieldSet.add(User.Field.THUMBNAIL_URL);
        fieldSet.add(User.Field.DISPLAY_NAME);
        fieldSet.add(User.Field.HAS_APP);
        fieldSet.add(User.Field.AGE_RESTRICTED);
        fieldSet.add(User.Field.AGE);
        return fieldSet.toArray(new User.Field[fieldSet.size()]);
    }

    private static String joinFieldKeys(User.Field[] fields) {
        String keys = "";
        String key = null;
        for (int i = 0; i < fields.length; i++) {
            // The server expects "id" in place of "user_id"
            key = fields[i].getKey();
            if (key.equalsIgnoreCase("user_id")) {
                key = "id";
            }
            keys += key + ",";
        }

        // Removes the trailing comma left by the loop: "id,nickname," becomes "id,nickname". An
        // empty array leaves "".
        if (!keys.equals("")) {
            keys = keys.substring(0, keys.lastIndexOf(","));
        }
        return keys;
    }
}
