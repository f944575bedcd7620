/*
 * Writes the user id as "uid" and the given name as "plus" into every event it fills.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

final public class UserIdentity implements EventProcessor {

    private long userId;
    private String plusId;

    public UserIdentity(long userId, String plusId) {
        super();
        this.userId = userId;
        this.plusId = plusId;
    }

    @Override
    final public void fill(JSONObject eventObject) throws JSONException {
        eventObject.put("uid", userId);
        eventObject.put("plus", plusId);
    }

}
