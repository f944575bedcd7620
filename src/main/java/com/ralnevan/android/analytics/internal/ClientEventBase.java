/*
 * Abstract event base whose annotated getters supply the class "PLUS" and the source type "PC" to
 * the JSON conversion.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

@ExposeAsObject
public abstract class ClientEventBase implements IAnalyticsEvent{

    @ExposeAsProperty(key="evcl")
    public String getEventClass() {
        return "PLUS";
    }

    @ExposeAsProperty(key="srcty")
    public String getSourceType() {
        // A "PC" source type makes LoggedInSession add a distribution entry to "evpl".
        return "PC";
    }
}
