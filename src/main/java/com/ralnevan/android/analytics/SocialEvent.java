/*
 * Analytics event for an interaction with a friend, built from a caller-supplied id, friend id and
 * JSON payload. Like GameEvent it implements IAnalyticsEvent directly. So it defines its own event
 * class and source type constants, and getEventId returns the caller's id unchanged.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

import org.json.JSONObject;

@PublicAPI
@ExposeAsObject
public class SocialEvent implements IAnalyticsEvent {

    @ExposeAsProperty(key = "evid")
    public final String evid;
    /**
     * Friend id is exposed at the top-level key frid, outside the evpl payload.
     */
    @ExposeAsProperty(key = "frid")
    public final String frid;
    @ExposeAsProperty(key = "evpl")
    public final JSONObject evpl;
    

    /**
     * Constructor
     *
     * @param eventId event id
     * @param friendId friend id
     * @param payload payload
     */
    public SocialEvent(String eventId, String friendId, JSONObject payload) {
        this.evid = eventId;
        this.frid = friendId;
        // The payload object is stored by reference; changes the caller makes afterwards show up
        // in the event.
        this.evpl = payload;
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventPayload()
     */
    @Override
    public EventPayload getEventPayload() {
        // Empty marker payload; the caller's JSON object is carried in the evpl field.
        return new EventPayload() {
        };
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventClass()
     */
    @ExposeAsProperty(key = "evcl")
    public String getEventClass() {
        // Fixed event class shared by every social event, exposed as evcl.
        return "SOCL";
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getSourceType()
     */
    @Override
    @ExposeAsProperty(key = "srcty")
    public String getSourceType() {
        // Same source type constant that GameEvent returns.
        return "GC";
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventId()
     */
    @Override
    public String getEventId() {
        return evid;
    }
}
