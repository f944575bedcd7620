/*
 * Declares one asynchronous text check that reports through a Profanity callback.
 */
package com.ralnevan.global.android.social.common;

public interface ProfanityService {
  public void checkProfanity(String text, Profanity.ICheckProfanityCallback callback);
}
