/*
 * Declares the leaderboard operations: fetch one, several or all leaderboards, read top scores or
 * one user's score, and update or delete the current user's score. Every result arrives through a
 * Leaderboard callback.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.User;

import java.util.List;

public interface LeaderboardService {
  
  public void getLeaderboard(
      String leaderboardId,
      Leaderboard.IGetLeaderboardCallback callback);
  
  public void getLeaderboards(
      List<String> leaderboardIds,
      Leaderboard.IGetLeaderboardsCallback callback);

  public void getAllLeaderboards(
      Leaderboard.IGetAllLeaderboardsCallback callback);

  /**
   * count and startIndex are passed through to the request without local range checks.
   */
  public void getScores(
      GameLeaderboard leaderboard,
      int count,
      int startIndex,
      Leaderboard.IGetScoresCallback callback);
  
  /**
   * The score lookup needs both the leaderboard and the user to identify one entry.
   */
  public void getScore(
      GameLeaderboard gameLeaderboard,
      User user,
      Leaderboard.IGetScoreCallback callback);
  
  /**
   * Only the current user's score can be written or deleted; no user is passed.
   */
  public void updateCurrentUserScore(
      GameLeaderboard gameLeaderboard,
      double score,
      Leaderboard.IUpdateCurrentUserScoreCallback callback);
  
  public void deleteCurrentUserScore(
      GameLeaderboard gameLeaderboard,
      Leaderboard.IDeleteCurrentUserScoreCallback callback);
}
