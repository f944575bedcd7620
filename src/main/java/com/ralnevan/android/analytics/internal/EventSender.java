package com.ralnevan.android.analytics.internal;

/**
 * Means of transmitting an event over a transport to the analytics service.
 * 
 *
 */
public interface EventSender extends EventTransport{
}
