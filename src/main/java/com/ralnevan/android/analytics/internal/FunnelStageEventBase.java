/*
 * Abstract event base whose annotated getters supply the class "FUNNEL" and the source type "GC"
 * to the JSON conversion.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

@ExposeAsObject
public abstract class FunnelStageEventBase implements IAnalyticsEvent{

    @ExposeAsProperty(key="evcl")
    public String getEventClass() {
        return "FUNNEL";
    }

    @ExposeAsProperty(key="srcty")
    public String getSourceType() {
        // Because this is "GC" rather than "PC", these events get no distribution entry.
        return "GC";
    }

}
