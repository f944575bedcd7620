/*
 * Each static method either delegates to a ServiceUrls builder or appends a fixed path, with the
 * caller's ids spliced in, to ServiceUrls.rootUrl(host, apiVer). Nothing is validated: a null id
 * becomes the text "null" in the URL.
 */
package com.ralnevan.ww.android.network.util;

import com.ralnevan.ww.android.network.auth.ServiceUrls;

/**
 * The 002 names for the service URLs: https://host/1/apiVer/path. Ids are inserted unencoded.
 */
public final class UrlBuilder {

  public static String getAuthorizeTokenUrl(String host, String apiVer) {
    return ServiceUrls.authorizeUrl(host, apiVer);
  }

  /**
   * The method names here differ from those in ServiceUrls; the profanity URL, for example, comes
   * from ngWordUrl.
   */
  public static String buildProfanityUrl(String host, String apiVer) {
    return ServiceUrls.ngWordUrl(host, apiVer);
  }

  public static String getAppDataUrl(String host, String apiVer) {
    return ServiceUrls.appDataUrl(host, apiVer);
  }

  public static String buildCurrentUserUrl(String host, String apiVer) {
    return ServiceUrls.selfPeopleUrl(host, apiVer);
  }

  public static String buildUsersUrl(String host, String apiVer, String userId) {
    return ServiceUrls.userPeopleUrl(host, apiVer, userId);
  }

  public static String forNotifications(String host, String apiVer) {
    return ServiceUrls.remoteNotificationUrl(host, apiVer);
  }

  public static String sessionUrl(String host, String apiVer) {
    return ServiceUrls.sessionUrl(host, apiVer);
  }

  public static String leaderboardUrl(String host, String apiVer, String leaderboardId) {
    return ServiceUrls.leaderboardUrl(host, apiVer, leaderboardId);
  }

  /**
   * leaderboardIds goes in as a single string, so the caller must already have joined several ids
   * into it.
   */
  public static String leaderboardsUrl(String host, String apiVer, String leaderboardIds) {
    return ServiceUrls.leaderboardIdsUrl(host, apiVer, leaderboardIds);
  }

  /**
   * Targets every leaderboard, unlike leaderboardsUrl, which targets only the ids given.
   */
  public static String allLeaderboardsUrl(String host, String apiVer) {
    return ServiceUrls.leaderboardsUrl(host, apiVer);
  }

  public static String topScoresUrl(String host, String apiVer, String leaderboardId) {
    return ServiceUrls.leaderboardScoresUrl(host, apiVer, leaderboardId);
  }

  public static String scoreUrl(String host, String apiVer, String leaderboardId, String userId) {
    return ServiceUrls.userLeaderboardUrl(host, apiVer, leaderboardId, userId);
  }

  public static String updateCurrentUserScoreUrl(String host, String apiVer, String leaderboardId) {
    return ServiceUrls.selfLeaderboardUrl(host, apiVer, leaderboardId);
  }

  /**
   * Uses selfLeaderboardUrlAlt, a different builder from the one updateCurrentUserScoreUrl uses,
   * so the update and delete URLs need not match.
   */
  public static String deleteCurrentUserScoreUrl(String host, String apiVer, String leaderboardId) {
    return ServiceUrls.selfLeaderboardUrlAlt(host, apiVer, leaderboardId);
  }

  public static String getCpiUrl(String host, String apiVer) {
    // From here on each URL is rootUrl followed directly by a fixed suffix, with no separator
    // added; here the suffix is "cpi".
    return ServiceUrls.rootUrl(host, apiVer) + "cpi";
  }

  public static String forUser(String host, String apiVer) {
    // Ends at opensocial/people with no user segment; buildUsersUrl adds one through ServiceUrls
    // instead.
    return ServiceUrls.rootUrl(host, apiVer) + "opensocial/people";
  }

  public static String forUserUpdates(String host, String apiVer) {
    return ServiceUrls.rootUrl(host, apiVer) + "opensocial/user_updates/@me/@self";
  }

  public static String getBlacklistUrl(String host, String apiVer, String ownerId) {
    // With ownerId "42" the suffix is opensocial/blacklist/42/@all.
    return ServiceUrls.rootUrl(host, apiVer) + "opensocial/blacklist/" + ownerId + "/@all";
  }

  /**
   * The caller replaces the literal "@targetUserId".
   */
  public static String getBlockedUserUrl(String host, String apiVer, String userId) {
    // With userId "42" the result ends in opensocial/blacklist/42/@all/@targetUserId, still
    // holding the literal placeholder.
    return ServiceUrls.rootUrl(host, apiVer) + "opensocial/blacklist/" + userId + "/@all/@targetUserId";
  }

  public static String buildFriendsUrl(String host, String apiVer, String userId) {
    // userId fills the owner segment; "42" gives opensocial/people/42/@friends.
    return ServiceUrls.rootUrl(host, apiVer) + "opensocial/people/" + userId + "/@friends";
  }

  public static String buildSendFriendInviteUrl(String host, String apiVer) {
    return ServiceUrls.rootUrl(host, apiVer) + "opensocial/friend_invite/@me/@self";
  }

  public static String friendsScoresUrl(String host, String apiVer, String leaderboardId) {
    // The @me/@friends tail is fixed, so only the leaderboard id varies between calls.
    return ServiceUrls.rootUrl(host, apiVer) + "opensocial/leaderboards/@app/" + leaderboardId + "/@me/@friends";
  }

  public static String passwordResetUrl(String host, String apiVer) {
    // This and the two methods below take no ids; each is rootUrl plus a single word.
    return ServiceUrls.rootUrl(host, apiVer) + "password_reset";
  }

  public static String registrationUrl(String host, String apiVer) {
    return ServiceUrls.rootUrl(host, apiVer) + "registration";
  }

  public static String validationUrl(String host, String apiVer) {
    return ServiceUrls.rootUrl(host, apiVer) + "validation";
  }
}
