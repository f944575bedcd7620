/*
 * Static user lookups (current user, one user by ID, several by ID) that forward to a
 * PeopleService installed through setBackend. The static block loads PeopleImpl by name, and that
 * class is expected to register itself, so a backend must exist before any call.
 * RemoteNotification and Service resolve user IDs through getUser here.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

import java.util.List;

@PublicAPI
public class People
{
  /**
   * Assigned before the static block runs, because static initializers execute in text order.
   */
  private static final String tag = People.class.getSimpleName();
  private static PeopleService backend;

  // Loading the implementation class makes it register itself as the backend.
  static
  {
    try {
      Class.forName("com.ralnevan.global.android.social.common.PeopleImpl"); } catch (ClassNotFoundException e) {
        DebugLog.logErrorWithThrowable(tag, "Not implemented", e);
      }
  }

  /**
   * Package-private; the last service set is the one that every lookup uses.
   */
  static void setBackend(PeopleService service) {
    backend = service;
  }

  public static void getCurrentUser(IGetCurrentUserCallback onComplete) {
    backend.getCurrentUser(onComplete);
  }

  public static void getUser(String userID, IGetUserCallback onComplete) {
    backend.getUser(userID, onComplete);
  }

  /**
   * The ID list is passed on as is, with no deduplication or empty-list check at this level.
   */
  public static void getUsers(List<String> userIDs, IGetUsersCallback onComplete) {
    backend.getUsers(userIDs, onComplete);
  }

  @PublicAPI
  public static abstract interface IGetUsersCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<User> users);
  }

  @PublicAPI
  public static abstract interface IGetUserCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, User user);
  }

  @PublicAPI
  public static abstract interface IGetCurrentUserCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, User user);
  }
}
