/*
 * A client event with id "SFN" that LoggedInSession.shutdown reports as the session's final event.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeAsProperty;

final public class SessionStartEvent extends WebViewEventBase {

    public SessionStartEvent() {
        super();
    }

    @ExposeAsProperty(key = "evid")
    final public String getEventId() {
        return "SFN";
    }

}
