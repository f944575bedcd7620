/*
 * A revenue event whose id is the given sub category, with class "REV", source type "PC" and an
 * optional JSON payload under "evpl".
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

import org.json.JSONObject;

@ExposeAsObject
public class RevenueEvent implements IAnalyticsEvent {

    @ExposeAsProperty(key = "evid")
    public String eventId;

    @ExposeAsProperty(key = "evcl")
    public final String eventClass = "REV";

    @ExposeAsProperty(key = "srcty")
    public final String sourceType = "PC";

    /**
     * Left null by the one-argument constructor. LoggedInSession adds the distribution entry only
     * when the converted event has an "evpl" object.
     */
    @ExposeAsProperty(key = "evpl")
    public JSONObject payload;

    /**
     * Create a revenue event with its sub category and payload.
     * 
     * @param sub
     * @param payload
     */
    public RevenueEvent(String sub, JSONObject payload) {
        // The sub category becomes the "evid" value unchanged.
        eventId = sub;
        this.payload = payload;
    }

    /**
     * Create a revenue event with its sub category.
     * 
     * @param sub
     */
    public RevenueEvent(String sub) {
        eventId = sub;
    }

    @Override
    public String getEventClass() {
        return eventClass;
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    @Override
    public IAnalyticsEvent.EventPayload getEventPayload() {
        // Returns an empty payload object; the data that is sent comes from the annotated payload
        // field.
        return new IAnalyticsEvent.EventPayload() {

        };
    }
}
