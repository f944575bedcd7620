package com.ralnevan.android.analytics.internal;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

final public class SessionId implements EventProcessor {

    private static SecureRandom random = new SecureRandom();
    private String sessionId;

    /**
     * A null version counts as empty. The id is at most 8 normalized version characters followed
     * by a random 512-bit number in base 32, up to 103 digits.
     */
    public SessionId(String versionStr) {
        if (versionStr==null) {
            versionStr = "";
        }
        String vs = ClientInfoProcessor.normalize(versionStr);
        if (vs.length() > 8) {
            vs = vs.substring(0,8);
        }
        sessionId = vs + new BigInteger(512, random).toString(32);
    }

    public final String getSessionId(){
        return sessionId;
    }

    @Override
    final public void fill(JSONObject eventObject) throws JSONException {
        eventObject.put("sid", sessionId);
    }

}
