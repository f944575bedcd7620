/*
 * Analytics event marking that a user reached a numbered stage of a named funnel. The constructor
 * copies the funnel name into the exposed evid field and the stage number and name into keys under
 * evpl. getEventId returns that same funnel name, so each funnel reports under its own id.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.FunnelStageEventBase;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

@PublicAPI
@ExposeAsObject
public class FunnelStageEvent extends FunnelStageEventBase {

    @ExposeAsProperty(key = "evpl.stage")
    public final int stage;
    @ExposeAsProperty(key = "evpl.stageName")
    public final String stageName;
    @ExposeAsProperty(key = "evid")
    public final String evid;

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventPayload()
     */
    @Override
    public EventPayload getEventPayload() {
        // Empty marker payload; the stage data is exposed through the evpl.* fields.
        return new EventPayload() {
        };
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventId()
     */
    @Override
    public String getEventId() {
        return evid;
    }

    /**
     * Constructor
     *
     * @param funnelName  funnel name
     * @param funnelStage funnel stage
     * @param funnelStageName funnel stage name
     */
    public FunnelStageEvent(String funnelName, int funnelStage, String funnelStageName) {
        // The funnel name becomes the event id, so events from different funnels are told apart by
        // evid rather than by a fixed constant.
        this.evid = funnelName;
        this.stage = funnelStage;
        this.stageName = funnelStageName;
    }
}
