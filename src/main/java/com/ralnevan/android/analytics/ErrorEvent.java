/*
 * Analytics event for a reported error. It carries one error string under the payload key evpl.err
 * and always reports the fixed event id ERR; its other identifying values come from its base
 * class.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.ErrorEventBase;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

@PublicAPI
@ExposeAsObject
public class ErrorEvent extends ErrorEventBase {
    @Override
    public EventPayload getEventPayload() {
        // Empty marker payload; the error text is exposed through the annotated field.
        return new EventPayload() {
        };
    }

    @ExposeAsProperty(key = "evpl.err")
    public final String err;

    public ErrorEvent(String err) {
        this.err = err;
    }

    @Override
    @ExposeAsProperty(key = "evid")
    public String getEventId() {
        return "ERR";
    }
}
