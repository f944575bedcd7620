/*
 * Adds the send time, the milliseconds since this processor was built, and the default time zone's
 * display name to each event.
 */
package com.ralnevan.android.analytics.internal;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final public class DeviceStateProcessor implements EventProcessor {

    private long startTime;

    public DeviceStateProcessor() {
        super();
        startTime = System.currentTimeMillis();
    }

    final public void fill(JSONObject eventObject) throws JSONException {
        long now = System.currentTimeMillis();
        eventObject.put("evts", now);
        // A processor built at 10,000 ms and filled at 13,500 ms gives a "seqdt" of 3,500.
        long timeSinceStart = now - startTime;
        eventObject.put("seqdt", timeSinceStart);
        String timeZone = TimeZone.getDefault().getDisplayName();
        eventObject.put("tz", timeZone);
    }

}
