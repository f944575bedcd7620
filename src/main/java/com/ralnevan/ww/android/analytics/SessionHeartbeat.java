/*
 * Builds and reports heartbeat events carrying a session id, a sequence number and the
 * milliseconds since the previous heartbeat. send() builds the JSON, wraps it in a HeartbeatEvent
 * and passes it to the shared event reporter, logging and dropping any exception. Session state
 * lives in the instance, so one object must be reused for the sequence to advance.
 */
package com.ralnevan.ww.android.analytics;

import com.ralnevan.android.analytics.internal.HeartbeatEvent;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.DebugLog;

import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionHeartbeat {
    private static final String TAG = SessionHeartbeat.class.getSimpleName();

    private final Random random;

    {
        // Seeded with the current time, so session ids differ between instances created at
        // different milliseconds.
        random = new Random(System.currentTimeMillis());
    }

    private long sequence = 0;
    private String sessionId;
    private Date lastBeat;

    public final void send() {
        try {
            HeartbeatEvent event = new HeartbeatEvent(buildEvent());
            RalnevanImpl.getInstance().getRalnevanEventReporter().report(event);
        } catch (Exception e) {
            DebugLog.logDebugWithThrowable(TAG, "Error when sending the session heartbeat event", e);
        }
    }

    private JSONObject buildEvent() throws JSONException {
        Date now = new Date();
        if (lastBeat == null) {
            // On the first beat lastBeat equals now, so seqdt starts at 0.
            lastBeat = now;
        }
        // A new session starts after 15 minutes without a heartbeat.
        if (sessionId == null || now.getTime() - lastBeat.getTime() >= 15 * 60 * 1000) {
            // The session id is four 8-character hex chunks, 32 characters in all, and the
            // sequence restarts at 0 with each new id.
            StringBuffer session = new StringBuffer();
            for (int i = 0; i < 4; ++i) {
                session.append(randomHex());
            }
            sessionId = session.toString();
            sequence = 0;
        }
        JSONObject rv = new JSONObject();
        rv.put("seq", sequence++);
        // lastBeat is not reset for a new session, so seqdt is still the real gap: beats 30 s
        // apart give 30000, while a 16-minute gap gives 960000 with seq 0.
        rv.put("seqdt", now.getTime() - lastBeat.getTime());
        rv.put("sid", sessionId);
        lastBeat = now;
        return rv;
    }

    private String randomHex() {
        StringBuffer rv = new StringBuffer();
        // toHexString of a small positive int is short (26 gives "1a"), so chunks are appended
        // until at least 8 characters exist and then cut to 8.
        while (rv.length() < 8) {
            rv.append(Integer.toHexString(random.nextInt()));
        }
        return rv.toString().substring(0, 8);
    }
}
