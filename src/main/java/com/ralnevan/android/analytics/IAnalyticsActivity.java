package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An event reporter tied to an activity's lifecycle.
 */
@PublicAPI
public interface IAnalyticsActivity extends IEventReporter {
    /**
     * AnalyticsActivityManager calls these four callbacks on every registered activity.
     */
    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
