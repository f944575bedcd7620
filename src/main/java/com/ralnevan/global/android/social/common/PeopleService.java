/*
 * Declares user lookups: the current user, one user by id, or several users by id.
 */
package com.ralnevan.global.android.social.common;

import java.util.List;

public interface PeopleService {
  public void getCurrentUser(People.IGetCurrentUserCallback callback);
  
  public void getUser(String userId, People.IGetUserCallback callback);
  
  public void getUsers(
      List<String> userIds,
      People.IGetUsersCallback callback);
  
}
