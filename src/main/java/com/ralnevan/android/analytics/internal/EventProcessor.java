package com.ralnevan.android.analytics.internal;

import org.json.JSONObject;

/**
 * Interface used by processors of event data. Processors 
 * are used on outgoing events on the client.
 * 
 *
 */
public interface EventProcessor {
    
    /**
     * Implementors modify the <code>eventObject</code> as appropriate. 
     * The event object is a JSON formatted event. 
     * 
     * @param eventObject the JSON object to analyze and enrich
     */
    void fill(JSONObject eventObject) throws Exception;
}
