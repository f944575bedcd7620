/*
 * Checks that the SDK's activity lifecycle callbacks have no visible effect before initialization,
 * and that once the SDK is started they drive the heartbeat service: onResume sends it an intent
 * whose action ends in START_HEARBEAT, and onPause sends one ending in STOP_HEARBEAT. The same
 * Ralnevan instance is used in both phases, so the uninitialized calls must run before
 * StandIn.startSdk.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.analytics.HeartbeatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void lifecycleOnlyLogsBeforeInitializeAndDrivesTheHeartbeatAfter() throws Exception {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Ralnevan sdk = Ralnevan.getInstance();
        sdk.onCreate();
        sdk.onStart();
        sdk.onResume();
        sdk.onPause();
        sdk.onStop();
        sdk.onRestart();
        sdk.onDestroy();
        assertFalse(Ralnevan.isInitialized());
        assertNull(app.getNextStartedService());

        StandIn.startSdk();
        // Services started during startup are discarded here, so the next started service can only
        // come from onResume.
        app.clearStartedServices();
        sdk.onResume();
        Intent start = app.getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getAction().endsWith("START_HEARBEAT"));
        sdk.onPause();
        assertTrue(app.getNextStartedService().getAction().endsWith("STOP_HEARBEAT"));
    }
}
