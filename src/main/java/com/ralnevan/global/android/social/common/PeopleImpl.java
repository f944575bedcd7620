/*
 * Backs the People API by sending user lookups through UserRequests, and the static initializer
 * registers an instance with People.setBackend. getCurrentUser and getUsers each make a request
 * with a new client factory and the first app config value; getUser has no request of its own and
 * goes through getUsers with a one-element list. Exceptions thrown while starting a request are
 * caught, logged under the class name and reported as an error callback with a null result.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.UserRequests;

import java.util.ArrayList;
import java.util.List;

public class PeopleImpl extends SocialBase implements PeopleService {
    
    // the origin of the API call
    private static final String logTag = PeopleImpl.class.getSimpleName();
    
    static {
        // register the instance
        com.ralnevan.global.android.social.common.People.setBackend(new PeopleImpl());
    }
    
    @Override
    public void getCurrentUser(final People.IGetCurrentUserCallback callback) {
        try {
            // The current-user request takes the third app config value where getUsers takes
            // Ralnevan's app key.
            UserRequests.getCurrentUser(
                    RalnevanImpl.getInstance()
                            .newClientFactory(),
                    RalnevanImpl.getInstance()
                            .getAppConfig()
                            .getFirst(),
                    RalnevanImpl.getInstance().getAppConfig().getThird(),
                    new People.IGetCurrentUserCallback() {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error error, User user) {
                            callback.onComplete(status, error, user);
                        }
                    });
        }
        catch (InvalidCredentialsConfigurationException e) {
            // A credentials configuration failure is reported as an invalid session, not as a bad
            // argument.
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION, e);
            DebugLog.logErrorWithThrowable(logTag, "Ralnevan not initialize", error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }
    
    public void getUser(String userId, final People.IGetUserCallback callback) {
        // The single id is wrapped in a list, so a null userId becomes a list holding null rather
        // than a null list.
        List<String> userIdList = new ArrayList<String>();
        userIdList.add(userId);
        getUsers(userIdList, new People.IGetUsersCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error,
                    List<User> users) {
                // Status and error pass through unchanged, so a call can report success with a
                // null user when the returned list is null or empty; with several users only the
                // first is returned.
                if (users != null && users.size() > 0) {
                    callback.onComplete(status, error, users.get(0));
                }
                else {
                    callback.onComplete(status, error, null);
                }
            }
        });
    }
    
    public void getUsers(List<String> userIds, final People.IGetUsersCallback callback) {
        try {
            UserRequests.getUsers(
                    userIds,
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(),
                    Ralnevan.getInstance().getAppKey(),
                    new People.IGetUsersCallback() {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error error, List<User> users) {
                            callback.onComplete(status, error, users);
                        }
                    });
        }
        catch (InvalidParameterException e) {
            // Argument problems from UserRequests.getUsers, logged as missing user ids, are turned
            // into an invalid-argument error.
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            DebugLog.logErrorWithThrowable(logTag, "Invalid parameters. Missing user id's", error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }
}
