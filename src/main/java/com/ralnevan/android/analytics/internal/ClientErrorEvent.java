/*
 * Client-side error event whose id is chosen by the caller. The evpl.error field is always null
 * here, so only the id and the values inherited from ClientEventBase describe the event.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsProperty;

public final class ClientErrorEvent extends ClientEventBase {


    String eventId;

    @ExposeAsProperty(key = "evpl.error")
    public final String error;

    public ClientErrorEvent(String eventId) {
        this.eventId = eventId;
        this.error = null;
    }


    @ExposeAsProperty(key = "evid")
    public final String getEventId() {
        return eventId;
    }

    @Override
    public final IAnalyticsEvent.EventPayload getEventPayload() {
        // Empty marker payload, as in the public event classes.
        return new IAnalyticsEvent.EventPayload() {
        };
    }
}
