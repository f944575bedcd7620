package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "messages" array of a session reply, kept as received.
 */
public class SystemMessage {
    public final JSONObject json;

    private SystemMessage(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads no keys, so any object is accepted, and the body itself cannot throw.
     */
    public static SystemMessage fromJSON(JSONObject json) throws JSONException {
        return new SystemMessage(json);
    }
}
