/*
 * Process-wide registry of analytics activities, used to fan lifecycle calls out to every
 * registered one. Activities are held by weak references, so registration never keeps one alive.
 * Each loop skips entries whose activity has been collected, and removeActivity compares by
 * identity.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.annotations.proguard.PrivateAPI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

@PrivateAPI
public class AnalyticsActivityManager {

    private ArrayList<WeakReference<IAnalyticsActivity>> activities = new ArrayList<WeakReference<IAnalyticsActivity>>();

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AnalyticsActivityManager instance = null;

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static AnalyticsActivityManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsActivityManager();
        }
        return instance;
    }

    public void addActivity(IAnalyticsActivity activity) {

        // Duplicates are not checked: adding the same activity twice makes each *All method call
        // it twice, and removeActivity drops one entry per call.
        activities.add(new WeakReference<IAnalyticsActivity>(activity));
    }

    public void removeActivity(IAnalyticsActivity activity) {
        // Stops at the first entry holding this exact object; cleared references are passed over,
        // not removed.
        for (Iterator<WeakReference<IAnalyticsActivity>> itr = activities.iterator(); itr.hasNext();) {
            WeakReference<IAnalyticsActivity> ref = itr.next();
            IAnalyticsActivity current = ref.get();
            if (current != null) {
                if (current == activity) {
                    itr.remove();
                    break;
                }
            }
        }
    }

    public IAnalyticsActivity findActivity(final Class<? extends IAnalyticsActivity> activityClass) {
        for (WeakReference<IAnalyticsActivity> ref : activities) {
            IAnalyticsActivity activity = ref.get();
            // Requires the exact runtime class, so a subclass of activityClass does not match.
            // Returns the earliest registered live instance, or null when none matches.
            if (activity != null && activity.getClass() == activityClass) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Calls onResume on each live activity in registration order. Callbacks must not add or remove
     * activities, since the for-each iterator would then throw ConcurrentModificationException.
     */
    public void resumeAll() {
        for (WeakReference<IAnalyticsActivity> ref : activities) {
            IAnalyticsActivity activity = ref.get();
            if (activity != null) {
                activity.onResume();
            }
        }
    }

    public void pauseAll() {
        for (WeakReference<IAnalyticsActivity> ref : activities) {
            IAnalyticsActivity activity = ref.get();
            if (activity != null) {
                activity.onPause();
            }
        }
    }

    public void startAll() {
        for (WeakReference<IAnalyticsActivity> ref : activities) {
            IAnalyticsActivity activity = ref.get();
            if (activity != null) {
                activity.onStart();
            }
        }
    }

    public void stopAll() {
        for (WeakReference<IAnalyticsActivity> ref : activities) {
            IAnalyticsActivity activity = ref.get();
            if (activity != null) {
                activity.onStop();
            }
        }
    }

}
