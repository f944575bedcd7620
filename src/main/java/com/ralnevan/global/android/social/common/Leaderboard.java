/*
 * Static leaderboard API whose every public method forwards its arguments unchanged to a
 * LeaderboardService held in a static field. The static block loads LeaderboardImpl by name, and
 * that class is expected to register itself through setBackend, so a backend must be in place
 * before any call. Lookups return GameLeaderboard objects, and the score calls take one of those,
 * so callers usually fetch a leaderboard first and then query or update scores on it. Every result
 * is delivered through the nested callback interfaces, each carrying a SimpleAPIStatus and an
 * Error.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

import java.util.List;

@PublicAPI
public class Leaderboard
{
  /**
   * Assigned before the static block because static initializers run in text order, so the failure
   * log has a tag.
   */
  private static final String tag = Leaderboard.class.getSimpleName();
  private static LeaderboardService backend;

  // Loading the implementation class makes it register itself as the backend.
  static
  {
    try {
      Class.forName("com.ralnevan.global.android.social.common.LeaderboardImpl"); } catch (ClassNotFoundException e) {
        DebugLog.logErrorWithThrowable(tag, "Not implemented", e);
      }
  }

  /**
   * Package-private; the last service installed here serves all calls.
   */
  static void setBackend(LeaderboardService service) {
    backend = service;
  }

  public static void getLeaderboard(String leaderboardID, IGetLeaderboardCallback onComplete) {
    backend.getLeaderboard(leaderboardID, onComplete);
  }

  public static void getLeaderboards(List<String> leaderboardIDs, IGetLeaderboardsCallback onComplete) {
    backend.getLeaderboards(leaderboardIDs, onComplete);
  }

  public static void getAllLeaderboards(IGetAllLeaderboardsCallback onComplete) {
    backend.getAllLeaderboards(onComplete);
  }

  /**
   * pageSize and pageNumber are passed through without range checks, so any paging rules are
   * enforced by the backend.
   */
  public static void getScores(GameLeaderboard leaderboard, int pageSize, int pageNumber, IGetScoresCallback onComplete) {
    backend.getScores(leaderboard, pageSize, pageNumber, onComplete);
  }

  public static void getScore(GameLeaderboard leaderboard, User user, IGetScoreCallback onComplete) {
    backend.getScore(leaderboard, user, onComplete);
  }

  /**
   * The score is handed on as a double, and the callback returns the resulting Score object.
   */
  public static void updateCurrentUserScore(GameLeaderboard leaderboard, double score, IUpdateCurrentUserScoreCallback onComplete) {
    backend.updateCurrentUserScore(leaderboard, score, onComplete);
  }

  public static void deleteCurrentUserScore(GameLeaderboard leaderboard, IDeleteCurrentUserScoreCallback onComplete) {
    backend.deleteCurrentUserScore(leaderboard, onComplete);
  }

  @PublicAPI
  public static abstract interface IDeleteCurrentUserScoreCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IUpdateCurrentUserScoreCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, Score score);
  }

  @PublicAPI
  public static abstract interface IGetScoreCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, Score score);
  }

  @PublicAPI
  public static abstract interface IGetScoresCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
  }

  @PublicAPI
  public static abstract interface IGetAllLeaderboardsCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
  }

  @PublicAPI
  public static abstract interface IGetLeaderboardsCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
  }

  @PublicAPI
  public static abstract interface IGetLeaderboardCallback
  {
    /**
     * Delivers a single GameLeaderboard; the batch lookups use the list-based callbacks above
     * instead.
     */
    public abstract void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
  }
}
