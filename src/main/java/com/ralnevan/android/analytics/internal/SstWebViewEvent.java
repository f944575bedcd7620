/*
 * Web-view analytics event carrying one URL under evpl.webviewurl. Its event id is always the
 * constant SST; the remaining identifying values are inherited from WebViewEventBase.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

@ExposeAsObject
public final class SstWebViewEvent extends WebViewEventBase {

    @ExposeAsProperty(key = "evpl.webviewurl")
    public final String webviewUrl;

    public SstWebViewEvent(String webviewUrl) {
        this.webviewUrl = webviewUrl;
    }

    @Override
    @ExposeAsProperty(key = "evid")
    public final String getEventId() {
        return "SST";
    }
}
