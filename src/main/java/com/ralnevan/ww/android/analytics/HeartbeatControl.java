/*
 * Two-method contract for switching periodic session heartbeats on and off.
 */
package com.ralnevan.ww.android.analytics;

public interface HeartbeatControl {
    void start();
    void stop();
}
