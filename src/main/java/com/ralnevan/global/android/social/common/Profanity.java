/*
 * Checks a message for profanity by forwarding it to a ProfanityService that ProfanityImpl is
 * expected to register through setBackend when the static block loads it.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

@PublicAPI
public class Profanity
{
  private static ProfanityService backend;

  // Loading the implementation class makes it register itself as the backend.
  static
  {
    try {
      Class.forName("com.ralnevan.global.android.social.common.ProfanityImpl"); } catch (ClassNotFoundException e) {
        // Uses a literal tag because this class declares no tag field.
        DebugLog.logErrorWithThrowable("Profanity", "Not implemented", e);
      }
  }

  static void setBackend(ProfanityService service) {
    backend = service;
  }

  public static void checkProfanity(String message, ICheckProfanityCallback onComplete) {
    backend.checkProfanity(message, onComplete);
  }

  @PublicAPI
  public static abstract interface ICheckProfanityCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, boolean valid);
  }
}
