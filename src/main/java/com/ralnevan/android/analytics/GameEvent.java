/*
 * Game-defined analytics event whose id, payload and player state are all supplied by the caller,
 * as a string and two JSON objects. It implements IAnalyticsEvent directly rather than through a
 * base class. So it fixes its own event class and source type constants and returns the caller's
 * id unchanged.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

import org.json.JSONObject;

@PublicAPI
@ExposeAsObject
public class GameEvent implements IAnalyticsEvent {

    @ExposeAsProperty(key = "evid")
    public final String evid;
    @ExposeAsProperty(key = "evpl")
    public final JSONObject evpl;
    /**
     * Player state is exposed under the nested key evpl.plst, next to the payload object exposed
     * as evpl.
     */
    @ExposeAsProperty(key = "evpl.plst")
    public final JSONObject plst;

    /**
     * Constructor
     *
     * @param eventName  event id
     * @param payload payload
     * @param playerState player state
     */
    public GameEvent(String eventName, JSONObject payload, JSONObject playerState) {
        this.evid = eventName;
        this.evpl = payload;
        // Both JSON objects are stored by reference, so later changes the caller makes to them are
        // visible through this event.
        plst = playerState;
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventPayload()
     */
    @Override
    public EventPayload getEventPayload() {
        // Returns an empty marker object; the caller's payload travels in the evpl field.
        return new EventPayload() {
        };
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventClass()
     */
    @ExposeAsProperty(key = "evcl")
    public String getEventClass() {
        // Fixed event class shared by every game event, exposed as evcl.
        return "GAME";
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getSourceType()
     */
    @Override
    @ExposeAsProperty(key = "srcty")
    public String getSourceType() {
        // Fixed source type; SocialEvent returns the same constant.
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
