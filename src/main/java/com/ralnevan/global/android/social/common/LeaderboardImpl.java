/*
 * Backs the Leaderboard API by turning each call into a LeaderboardRequests network request, and
 * the static initializer registers an instance with Leaderboard.setBackend. Each request takes a
 * new client factory, the first app config value and the app key from the Ralnevan singletons, and
 * the results go straight to the caller's callback. Leaderboard lookups ask for the fixed field
 * list from getLeaderboardFields, score lookups for the one from getScoreFields. Missing arguments
 * are caught locally and answered with an error callback carrying
 * COMMON_APIMETHOD_INVALID_ARGUMENT, and no request is sent.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.social.LeaderboardRequests;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardImpl extends SocialBase implements LeaderboardService {
    static {
        // Runs once when the class is loaded, so Leaderboard has a backend only after
        // LeaderboardImpl has been loaded.
        Leaderboard.setBackend(new LeaderboardImpl());
    }
    
    @Override
    public void getLeaderboard(
            String leaderboardId,
            Leaderboard.IGetLeaderboardCallback callback) {
        // Both null and the empty string are rejected, e.g. "" gets the invalid-argument error and
        // a null leaderboard without any network call.
        if (leaderboardId != null && leaderboardId.equals("") == false) {
            LeaderboardRequests.getLeaderboard(
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(), Ralnevan.getInstance().getAppKey(),
                    leaderboardId,
                    getLeaderboardFields(),
                    callback);
        }
        else {
            callback.onComplete(
                    SimpleAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT),
                    null);
        }
    }
    
    @Override
    public void getLeaderboards(
            List<String> leaderboardIds,
            Leaderboard.IGetLeaderboardsCallback callback) {
        // Only null is rejected; an empty list still goes to LeaderboardRequests.
        if (leaderboardIds != null) {
            LeaderboardRequests.getLeaderboards(
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(),
                    Ralnevan.getInstance().getAppKey(),
                    leaderboardIds, getLeaderboardFields(),
                    callback);
        }
        else {
            // The message is read from the app's string resources only to be logged; the callback
            // receives the Error alone.
            final String errorMsg = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_missing_entries"));
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
            DebugLog.logErrorWithThrowable("LeaderboardImpl", errorMsg, error);
            callback.onComplete(
                    SimpleAPIStatus.error,
                    error,
                    null);
        }
    }
    
    @Override
    public void getAllLeaderboards(
            Leaderboard.IGetAllLeaderboardsCallback callback) {
        // Takes no caller input apart from the callback, so there is nothing to check before the
        // request.
        LeaderboardRequests.getAllLeaderboards(
                RalnevanImpl.getInstance().newClientFactory(),
                RalnevanImpl.getInstance().getAppConfig().getFirst(), Ralnevan.getInstance().getAppKey(),
                getLeaderboardFields(),
                callback);
    }
    
    @Override
    public void getScores(
            GameLeaderboard leaderboard,
            int count,
            int startIndex,
            Leaderboard.IGetScoresCallback callback) {
        // Only a null leaderboard is checked; count and startIndex go through untouched.
        if (leaderboard == null) {
            callback.onComplete(
                    SimpleAPIStatus.error,
                    new Error(
                            ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT),
                    null);
        }
        else {
            // Only the leaderboard's id is sent, so the rest of the GameLeaderboard object plays
            // no part in the request.
            LeaderboardRequests.getTopScores(
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(), Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(),
                    getScoreFields(),
                    count,
                    startIndex,
                    callback);
        }
    }
    
    @Override
    public void getScore(
            GameLeaderboard leaderboard,
            User user,
            Leaderboard.IGetScoreCallback callback) {
        // Both objects are needed because the request is keyed by leaderboard id and user id;
        // either one null gives the invalid-argument error.
        if (leaderboard == null || user == null) {
            callback.onComplete(
                    SimpleAPIStatus.error,
                    new Error(
                            ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT),
                    null);
        }
        else {
            LeaderboardRequests.getScore(
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(), Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(), user.getId(),
                    getScoreFields(),
                    callback);
        }
    }
    
    @Override
    public void updateCurrentUserScore(
            GameLeaderboard leaderboard,
            double score,
            Leaderboard.IUpdateCurrentUserScoreCallback callback) {
        if (leaderboard == null) {
            callback.onComplete(
                    SimpleAPIStatus.error,
                    new Error(
                            ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT),
                    null);
        }
        else {
            // The score is passed as a double without any range or precision check.
            LeaderboardRequests.updateCurrentUserScore(
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(), Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(), score,
                    callback);
        }
    }
    
    @Override
    public void deleteCurrentUserScore(
            GameLeaderboard leaderboard,
            Leaderboard.IDeleteCurrentUserScoreCallback callback) {
        if (leaderboard == null) {
            // The delete callback has no result parameter, so the error carries only status and
            // Error.
            callback.onComplete(
                    SimpleAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
        }
        else {
            LeaderboardRequests.deleteCurrentUserScore(
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(), Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(),
                    callback);
        }
    }
    
    /**
     * Builds a new list on each call, so callers or requests may change it without affecting later
     * calls; it names the 13 leaderboard fields that leaderboard lookups request.
     */
    private static List<String> getLeaderboardFields() {
        List<String> fields = new ArrayList<String>();
        String[] arr = {
                "id",
                "appId",
                "title",
                "unit",
                "scoreFormat",
                "scorePrecision",
                "iconUrl",
                "allowLowerScore",
                "reverse",
                "defaultScore",
                "archived",
                "published",
                "updated"
        };
        for (int i = 0; i < arr.length; i++) {
            fields.add(arr[i]);
        }
        return fields;
    }
    
    /**
     * Builds a new list of the 5 score fields that getScores and getScore request.
     */
    private static List<String> getScoreFields() {
        List<String> fields = new ArrayList<String>();
        String[] arr = {
                "userId",
                "value",
                "displayValue",
                "rank",
                "updated"
        };
        for (int i = 0; i < arr.length; i++) {
            fields.add(arr[i]);
        }
        return fields;
    }
}
