/*
 * Exposes reading, writing and deleting of key/value app data as static calls that forward to an
 * AppDataService kept in a static field. The static block loads AppdataImpl by name, and that
 * class is expected to call setBackend while it loads, so a backend must be set before any call
 * here. Results come back through the nested callback interfaces, each giving a status, an error
 * and key lists.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@PublicAPI
public class Appdata
{
  /**
   * Static initializers run in text order, so this is assigned before the static block below and
   * the failure log already has a tag.
   */
  private static String tag = Appdata.class.getSimpleName();
  private static AppDataService backend;

  // Loading the implementation class makes it register itself as the backend.
  static
  {
    try {
      Class.forName("com.ralnevan.global.android.social.common.AppdataImpl"); } catch (ClassNotFoundException e) {
        DebugLog.logErrorWithThrowable(tag, "Not implemented", e);
      }
  }

  /**
   * Package-private, so only classes in this package can install the backend; a later call
   * replaces the earlier service.
   */
  static void setBackend(AppDataService service) {
    backend = service;
  }

  public static void getEntries(List<String> key, IGetEntriesCallback onComplete) {
    backend.getEntries(key, onComplete);
  }

  public static void updateEntries(Map<String, String> entries, IUpdateEntriesCallback onComplete) {
    ArrayList<String> key = new ArrayList<String>();
    ArrayList<String> val = new ArrayList<String>();

    // Fills two parallel lists in the map's iteration order, so key.get(i) pairs with val.get(i);
    // for {"a":"1","b":"2"} iterated a then b, key becomes [a, b] and val becomes [1, 2].
    for (String k : entries.keySet())
    {
      String v = entries.get(k);
      key.add(k);
      val.add(v);
    }

    updateEntries(key, val, onComplete);
  }

  public static void updateEntries(List<String> key, List<String> val, IUpdateEntriesCallback onComplete) {
    backend.updateEntries(key, val, onComplete);
  }

  public static void deleteEntries(List<String> key, IDeleteEntriesCallback onComplete) {
    backend.deleteEntries(key, onComplete);
  }

  @PublicAPI
  public static abstract interface IDeleteEntriesCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<String> keys);
  }

  @PublicAPI
  public static abstract interface IUpdateEntriesCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<String> keys);
  }

  @PublicAPI
  public static abstract interface IGetEntriesCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<String> keys, List<String> values);
  }
}
