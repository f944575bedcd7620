/*
 * Static entry points for token authorization and user upgrade, each forwarding to an AuthService
 * installed through setBackend, which the AuthImpl class is expected to call once the static block
 * loads it by name. Upgrade results arrive with a CancelableAPIStatus, and token authorization
 * arrives with a SimpleAPIStatus plus a verifier string.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

import java.util.List;

@PublicAPI
public final class Auth
{
  /**
   * Assigned before the static block runs, since static initializers execute in text order, so the
   * failure log has a tag.
   */
  private static final String tag = Auth.class.getSimpleName();
  private static AuthService backend;

  // Loading the implementation class makes it register itself as the backend.
  static
  {
    try {
      Class.forName("com.ralnevan.global.android.social.common.AuthImpl"); } catch (ClassNotFoundException e) {
        DebugLog.logErrorWithThrowable(tag, "Not implemented", e);
      }
  }

  /**
   * Package-private hook; whichever service was passed last is the one every call below uses.
   */
  static void setBackend(AuthService service) {
    backend = service;
  }

  public static void authorizeToken(String tokenId, IAuthorizeTokenCallback onComplete) {
    backend.authorizeToken(tokenId, onComplete);
  }

  public static void executeUserUpgrade(Activity parent, IExecuteUserUpgradeCallback onComplete) {
    backend.executeUserUpgrade(parent, onComplete);
  }

  /**
   * keys and values are handed over as given, with no pairing or length check at this level.
   */
  public static void executeUserUpgradeWithParams(Activity parent, List<String> keys, List<String> values, IExecuteUserUpgradeWithParamsCallback onComplete) {
    backend.executeUserUpgradeWithParams(parent, keys, values, onComplete);
  }

  @PublicAPI
  public static abstract interface IExecuteUserUpgradeWithParamsCallback
  {
    public abstract void onComplete(CancelableAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IExecuteUserUpgradeCallback
  {
    public abstract void onComplete(CancelableAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IAuthorizeTokenCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, String verifier);
  }
}
