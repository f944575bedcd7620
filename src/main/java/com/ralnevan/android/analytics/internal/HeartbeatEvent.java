/*
 * A client event with id "SHB" that carries a caller-supplied JSON object as its "evpl" payload;
 * its source type, class and language come from its base classes.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsProperty;

import org.json.JSONObject;

final public class HeartbeatEvent extends WebViewEventBase {

    @ExposeAsProperty(key = "evpl")
    public JSONObject payload;

    public HeartbeatEvent(JSONObject payload) {
        this.payload = payload;
    }

    @Override
    public IAnalyticsEvent.EventPayload getEventPayload() {
        // Returns an empty payload object; the payload data is held in the annotated field.
        return new IAnalyticsEvent.EventPayload() {

        };
    }

    @ExposeAsProperty(key = "evid")
    final public String getEventId() {
        return "SHB";
    }


}
