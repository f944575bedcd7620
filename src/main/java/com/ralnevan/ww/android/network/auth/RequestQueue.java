/*
 * Wraps RequestDatabaseHelper as a queue and adds a one-permit semaphore that callers can use so
 * only one holder works at a time.
 */
package com.ralnevan.ww.android.network.auth;

import android.content.Context;

import java.util.concurrent.Semaphore;

public final class RequestQueue {
  private RequestDatabaseHelper database;
  private Semaphore lock = new Semaphore(1);

  public RequestQueue(Context context) {
    this.database = new RequestDatabaseHelper(context);
  }

  /**
   * Returns false at once instead of waiting when the permit is taken.
   */
  public boolean tryLock() {
    return lock.tryAcquire(1);
  }

  public void unlock() {
    lock.release();
  }

  /**
   * Each call starts a new thread, and the helper's synchronized methods make the merge run one at
   * a time with enqueue, peek and remove.
   */
  public void mergePayloadsAsync(final String type) {
    new Thread(new Runnable() {
      public void run() {
        database.mergePayloads(type);
      }
    }).start();
  }

  public void enqueue(String type, String payload) {
    database.enqueue(type, payload);
  }

  public QueuedRequest peek() {
    return database.peekNext();
  }

  public void remove(int id) {
    database.removeById(id);
  }
}
