package com.ralnevan.android.analytics.internal;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

final public class SessionId implements EventProcessor {

    private static SecureRandom random = new SecureRandom();
    private String sessionId;

    /**
     * A null name counts as empty. The id is at most 8 normalized name characters followed
     * by a random 512-bit number in base 32, up to 103 digits.
     */
    public SessionId(String sessionName) {
        if (sessionName==null) {
            sessionName = "";
        }
        String prefix = ClientInfoProcessor.normalize(sessionName);
        if (prefix.length() > 8) {
            prefix = prefix.substring(0,8);
        }
        sessionId = prefix + new BigInteger(512, random).toString(32);
    }

    public final String getSessionId(){
        return sessionId;
    }

    @Override
    final public void fill(JSONObject eventObject) throws JSONException {
        eventObject.put("sid", sessionId);
    }

}
