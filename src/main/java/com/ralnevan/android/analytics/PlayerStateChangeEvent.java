/*
 * Analytics event describing a change to the player's state. It carries the change itself and the
 * resulting full state as JSON objects, plus a caller-supplied action name stored in the evid
 * field.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.PlayerStateChangeEventBase;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

import org.json.JSONObject;

@PublicAPI
@ExposeAsObject
public class PlayerStateChangeEvent extends PlayerStateChangeEventBase {

    /**
     * The change object is exposed at the top-level key change, not under evpl.
     */
    @ExposeAsProperty(key = "change")
    public final JSONObject change;
    @ExposeAsProperty(key = "evpl.plst")
    public final JSONObject plst;
    @ExposeAsProperty(key = "evid")
    public final String evid;

    /**
     * Returns the constant PLSTCHANGE regardless of the constructor arguments, exposed as evcl;
     * the caller's action is exposed separately through the evid field.
     */
    @ExposeAsProperty(key = "evcl")
    public String getEventId() {
        return "PLSTCHANGE";
    }

    @Override
    public EventPayload getEventPayload() {
        return new EventPayload() {
        };
    }

    /**
     * Constructor
     *
     * @param action  event id
     * @param change player state change payload
     * @param playerState player state payload
     */
    public PlayerStateChangeEvent(String action, JSONObject change, JSONObject playerState) {
        this.change = change;
        this.evid = action;
        // Both JSON objects are kept by reference, not copied.
        plst = playerState;
    }
}
