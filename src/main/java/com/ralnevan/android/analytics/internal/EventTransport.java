package com.ralnevan.android.analytics.internal;

import com.ralnevan.ww.android.network.ResponseHandler;

/**
 * Means of transmitting an event over a network.
 * 
 *
 */
public interface EventTransport extends ClosableSession {

    /**
     * eventPayload is the event already serialized to a JSON string.
     */
    void send(String eventPayload, ResponseHandler responseHandler) throws Exception;

}
