/*
 * Immutable value built once from a stored row: its id, priority, type and payload are final and
 * set only by the constructor.
 */
package com.ralnevan.ww.android.network.auth;

/**
 * One row of the requests table.
 */
public final class QueuedRequest {
  private final int id;
  private final int priority;
  private final String type;
  private final String payload;

  public QueuedRequest(int id, int priority, String type, String payload) {
    this.id = id;
    this.priority = priority;
    this.type = type;
    this.payload = payload;
  }

  public int getId() {
    return id;
  }

  public String getPayload() {
    return payload;
  }
}
