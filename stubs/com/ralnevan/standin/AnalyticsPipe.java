/*
 * Stand-in for the platform's analytics pipe (part of the PlatformServer stand-in):
 * POST /pipes/r.2/bulk_record_stats records each CRLF-ended JSON line of the body, and keeps
 * every body as it arrived (accepted or not).
 */
package com.ralnevan.standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsPipe {
    private final List<JSONObject> lines = new ArrayList<JSONObject>();
    private final List<String> bodies = new ArrayList<String>();
    private int failStatus;
    private String failBody;

    AnalyticsPipe(PlatformServer server) {
        server.route("POST", "/pipes/r\\.2/bulk_record_stats", new PlatformServer.Endpoint() {
            @Override
            public void handle(PlatformServer.Call call) throws Exception {
                record(call);
            }
        });
    }

    private void record(PlatformServer.Call call) throws Exception {
        synchronized (this) {
            bodies.add(call.body());
            if (failStatus != 0) {
                call.reply(failStatus, failBody);
                return;
            }
        }
        List<JSONObject> batch = new ArrayList<JSONObject>();
        for (String line : call.body().split("\r\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                batch.add(new JSONObject(line));
            } catch (JSONException e) {
                call.reply(200, new JSONObject().put("success", false));
                return;
            }
        }
        synchronized (this) {
            lines.addAll(batch);
        }
        call.reply(200, new JSONObject().put("success", true));
    }

    /** Every line recorded so far, in arrival order. */
    public synchronized List<JSONObject> lines() {
        return new ArrayList<JSONObject>(lines);
    }

    /** The recorded lines whose evid is the given one. */
    public synchronized List<JSONObject> lines(String evid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject line : lines) {
            if (evid.equals(line.optString("evid"))) {
                out.add(line);
            }
        }
        return out;
    }

    /** Every request body received so far, in arrival order, whatever the answer was. */
    public synchronized List<String> bodies() {
        return new ArrayList<String>(bodies);
    }

    /** From now on answer every batch with this HTTP status and record nothing; 0 records again. */
    public synchronized void failWith(int status) {
        failWith(status, "{\"success\":false}");
    }

    /** As failWith(status), answering with this body (e.g. one that is not JSON). */
    public synchronized void failWith(int status, String body) {
        failStatus = status;
        failBody = body;
    }
}
