package com.ralnevan.us.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a native login or registration returned: the system messages, the user's profile and the
 * Facebook data, if any.
 */
public class SessionData {
    /**
     * messages starts as an empty list. user and facebookData stay null until assigned.
     */
    public List<SystemMessage> messages = new ArrayList<SystemMessage>();
    public MBUUser user;
    public FacebookData facebookData;

    public static class FacebookData {
        /** The "facebook" object of the session reply, as received. */
        public final JSONObject json;

        private FacebookData(JSONObject json) {
            this.json = json;
        }

        /**
         * Keeps the object as given and reads no keys from it.
         */
        public static FacebookData fromJSON(JSONObject json) throws JSONException {
            return new FacebookData(json);
        }
    }
}
