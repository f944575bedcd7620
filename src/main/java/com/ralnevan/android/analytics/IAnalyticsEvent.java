/*
 * Contract for every analytics event: each one reports an id, source type, event class and
 * payload. The annotations map each getter to the short property key it is exposed under.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

@PublicAPI
@ExposeAsObject
public interface IAnalyticsEvent {
    /**
     * Marker type with no members; the events in this package return empty anonymous instances of
     * it.
     */
    @ExposeAsObject
    public interface EventPayload {

    }

    @ExposeAsProperty(key = "evid")
    String getEventId();

    @ExposeAsProperty(key = "srcty")
    String getSourceType();

    @ExposeAsProperty(key = "evcl")
    String getEventClass();

    @ExposeAsProperty(key = "evpl")
    EventPayload getEventPayload();
}
