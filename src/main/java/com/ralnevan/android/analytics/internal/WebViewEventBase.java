/*
 * Abstract client event base that adds the default locale's language as "lang" and returns an
 * empty payload object.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeAsProperty;

import java.util.Locale;

@ExposeAsObject
abstract public class WebViewEventBase extends ClientEventBase {

    @ExposeAsProperty(key = "lang")
    public final String language;

    public WebViewEventBase() {
        super();
        Locale locDefault = Locale.getDefault();
        // Captured when the event is built, so a later locale change does not alter it; an English
        // locale gives "en".
        language = locDefault.getLanguage();

    }

    @Override
    public IAnalyticsEvent.EventPayload getEventPayload() {
        return new IAnalyticsEvent.EventPayload() {

        };
    }
}
