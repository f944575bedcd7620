/*
 * Groups the callback interfaces for the social service calls. Each nested interface extends this
 * one, so every handler has onError plus its own result method. The public handlers name that
 * method onComplete. Those inside the __private class, which is marked as private API, use
 * onComplete, onSuccess or onValid, and one also has onSuggestions.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.List;
import java.util.Map;

/**
 * Result handlers of the 002 social services. Every handler gets either its success call or
 * onError.
 */
@PublicAPI
public interface IRalnevanHttpResponseHandler {
    /**
     * Inherited by every nested handler; Error here is the project's own
     * com.ralnevan.global.android.lang.Error, which shadows java.lang.Error in this file.
     */
    void onError(Error error);

    public interface OnGetUserResponseHandler extends IRalnevanHttpResponseHandler {
        void onComplete(User user);
    }

    public interface OnGetUsersResponseHandler extends IRalnevanHttpResponseHandler {
        /**
         * Gets one page of users together with the PageOptionsResult for that page.
         */
        void onComplete(List<? extends User> users, PageOptionsResult result);
    }

    public interface OnCheckProfanityResponseHandler extends IRalnevanHttpResponseHandler {
        /**
         * The whole outcome of the check is this one flag.
         */
        void onComplete(boolean valid);
    }

    public interface OnAuthorizeTokenResponseHandler extends IRalnevanHttpResponseHandler {
        void onComplete(String verifier);
    }

    public interface OnGetAppDataResponseHandler extends IRalnevanHttpResponseHandler {
        /**
         * App data arrives as a map from string keys to string values.
         */
        void onComplete(Map<String, String> appData);
    }

    public interface OnUpdateAppDataResponseHandler extends IRalnevanHttpResponseHandler {
        /**
         * Gets a list of key strings as the result, the same shape as the delete handler below.
         */
        void onComplete(List<String> keys);
    }

    public interface OnDeleteAppDataResponseHandler extends IRalnevanHttpResponseHandler {
        void onComplete(List<String> keys);
    }

    public interface OnCheckBlacklistResponseHandler extends IRalnevanHttpResponseHandler {
        /**
         * Gets only a PageOptionsResult, with no list of entries.
         */
        void onComplete(PageOptionsResult result);
    }

    /**
     * Serves only as a namespace, so these handlers are named as
     * IRalnevanHttpResponseHandler.__private.X; nested interfaces need no instance.
     */
    @PrivateAPI
    public static class __private {
        public interface OnIsBlockedUserResponseHandler extends IRalnevanHttpResponseHandler {
            void onComplete(boolean isBlocked);
        }

        public interface OnSendFriendInviteToEmailIfPossibleResponseHandler extends IRalnevanHttpResponseHandler {
            /**
             * Success carries no value here, unlike most handlers.
             */
            void onComplete();
        }

        public interface OnGetLeaderboardResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess(GameLeaderboard leaderboard);
        }

        public interface OnGetLeaderboardsResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess(List<GameLeaderboard> leaderboards);
        }

        public interface OnGetAllLeaderboardsResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess(List<GameLeaderboard> leaderboards);
        }

        public interface OnGetTopScoresListResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess(List<Score> scores);
        }

        public interface OnGetFriendsScoresListResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess(List<Score> scores);
        }

        public interface OnGetScoreResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess(Score score);
        }

        public interface OnUpdateCurrentUserScoreResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess(Score score);
        }

        public interface OnDeleteCurrentUserScoreResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess();
        }

        /**
         * Has two success outcomes besides onError: onValid, or onSuggestions with a list of
         * strings.
         */
        public interface OnValidateGamerTagResponseHandler extends IRalnevanHttpResponseHandler {
            void onValid();

            void onSuggestions(List<String> suggestions);
        }

        public interface OnValidateEmailResponseHandler extends IRalnevanHttpResponseHandler {
            void onValid();
        }
    }
}
