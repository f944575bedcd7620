/*
 * Checks how ServerMode resolves its hosts with and without the ralnevan.server system property,
 * and that initializing in TESTING mode leaves the SDK without an analytics event reporter.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ralnevan.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {
    @Test
    public void settingPointsEveryHostAtThisMachineAndAbsentChangesNothing() {
        System.clearProperty("ralnevan.server");
        assertEquals("app-sandbox.gameplatform.example", ServerMode.SANDBOX.getSocialServerUrl());
        assertEquals("bank.gameplatform.example", ServerMode.PRODUCTION.getBankServerUrl());
        assertEquals("", ServerMode.TESTING.getAssetsServerUrl());

        // With the property set, every mode returns the property's value unchanged for every host,
        // including the webview URL for a null argument.
        System.setProperty("ralnevan.server", "localhost:4443");
        for (ServerMode mode : ServerMode.values()) {
            assertEquals("localhost:4443", mode.getSocialServerUrl());
            assertEquals("localhost:4443", mode.getBankServerUrl());
            assertEquals("localhost:4443", mode.getAssetsServerUrl());
            assertEquals("localhost:4443", mode.getWebviewUrl(null));
        }
        // Cleared again so later code in the same JVM sees the built-in hosts.
        System.clearProperty("ralnevan.server");
    }

    @Test
    public void aModeWithNoAnalyticsTargetStartsWithoutAnalytics() throws Exception {
        StandIn.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(activity, ServerMode.TESTING, StandIn.APP_KEY, "1.0", "key", "secret");
        assertTrue(Ralnevan.isInitialized());
        assertEquals(ServerMode.TESTING, Ralnevan.getInstance().getServerMode());
        // The reporter is null in TESTING mode, whereas StartTest shows the SANDBOX start sending
        // analytics lines.
        assertNull(RalnevanImpl.getInstance().getRalnevanEventReporter());
    }
}
