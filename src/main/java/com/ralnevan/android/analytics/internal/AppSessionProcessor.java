/*
 * Stamps each event with a "seq" number that starts at 1 and rises by one per fill call.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppSessionProcessor implements EventProcessor {

    long sequence = 1;

    public AppSessionProcessor() {
        super();
    }

    @Override
    public final void fill(JSONObject eventObject) throws JSONException {
        long seq;
        // The lock makes the read and the increment one step, so concurrent fills never get the
        // same number.
        synchronized (this) {
            seq = sequence;
            sequence += 1;
        }
        eventObject.put("seq", seq);
    }

}
