/*
 * Analytics event recording a move between two screens and the button that triggered it. The three
 * constructor strings are exposed under evpl.fro, evpl.to and evpl.btnid. The event id is always
 * the constant NAV; source type and event class are inherited from its base class.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.NavigationEventBase;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

@PublicAPI
@ExposeAsObject
public class NavigationEvent extends NavigationEventBase {

    @Override
    public EventPayload getEventPayload() {
        return new EventPayload() {
        };
    }

    @ExposeAsProperty(key = "evpl.fro")
    public final String from;
    @ExposeAsProperty(key = "evpl.to")
    public final String to;
    /**
     * Id of the button that started the navigation; stored as given, including null.
     */
    @ExposeAsProperty(key = "evpl.btnid")
    public final String btnid;

    /**
     * Constructor
     *
     * @param from  from
     * @param to  to
     * @param btnid  source button
     */
    public NavigationEvent(String from, String to, String btnid) {
        this.from = from;
        this.to = to;
        this.btnid = btnid;
    }

    @ExposeAsProperty(key = "evid")
    @Override
    public String getEventId() {
        return "NAV";
    }
}
