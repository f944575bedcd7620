package com.ralnevan.ww.android.network;

import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Results gathered per batch id while a batch of requests completes; callbacks arrive on several
 * threads.
 */
public final class RequestResultCache
{
  /**
   * One map per process; ConcurrentHashMap rejects null batch ids and null result lists.
   */
  private static final Map<UUID, Vector<?>> results = new ConcurrentHashMap<UUID, Vector<?>>();
  
  public static Map<UUID, Vector<?>> getResults()
  {
    return results;
  }
}
