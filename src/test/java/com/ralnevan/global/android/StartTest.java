/*
 * Starts the SDK against a PlatformServer and checks what initialization fills in: the app config
 * and stored consumer credentials, localized error descriptions, a push registration intent, and
 * the first analytics lines. The checks made before StandIn.startSdk fix the uninitialized
 * baseline, so they must run first.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.StringHolder;
import com.ralnevan.ww.android.network.auth.SessionCredentials;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void initializeFillsConfigCredentialsAnalyticsAndPushRegistration() throws Exception {
        final PlatformServer server = StandIn.server();
        assertFalse(Ralnevan.isInitialized());
        assertNull(ErrorMap.NETWORK_UNAVAILABLE.getLocalizedDescription());

        Activity activity = StandIn.startSdk();

        assertTrue(Ralnevan.isInitialized());
        // The config holds the server address in its first two slots and the consumer key and
        // secret in its fifth and sixth; the same key and secret must also be stored in
        // SessionCredentials.
        StringHolder config = RalnevanImpl.getInstance().getAppConfig();
        assertEquals(server.getAddress(), config.getFirst());
        assertEquals(server.getAddress(), config.getSecond());
        assertEquals(StandIn.APP_KEY, Ralnevan.getInstance().getAppKey());
        assertEquals("1.2", Ralnevan.getInstance().getAppVersion());
        assertEquals("consumer-key", config.getFifth());
        assertEquals("consumer-secret", config.getSixth());
        SessionCredentials credentials = SessionCredentials.getInstance(activity);
        assertEquals("consumer-key", credentials.getConsumerKey());
        assertEquals("consumer-secret", credentials.getConsumerSecret());

        // The description is null before start and afterwards equals the ralnevan_error_10002
        // string resource, so initialization is what loads localized descriptions.
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "ralnevan_error_10002", "string", activity.getPackageName())),
                ErrorMap.NETWORK_UNAVAILABLE.getLocalizedDescription());

        Intent register = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertNotNull(register.getParcelableExtra("app"));

        // Analytics arrive asynchronously, so the test waits for exactly one RALNEVANBOOT line and
        // two SST lines before reading any fields.
        StandIn.await("boot event and Game activity", () ->
                server.analytics.lines("RALNEVANBOOT").size() == 1 && server.analytics.lines("SST").size() == 2);
        JSONObject boot = server.analytics.lines("RALNEVANBOOT").get(0);
        // The boot line carries the SDK version prefixed with NDK-, the app key in upper case, and
        // the app version.
        assertEquals("NDK-" + Ralnevan.getInstance().getSDKVersion(), boot.getString("pver"));
        assertEquals(StandIn.APP_KEY.toUpperCase(), boot.getString("asku"));
        assertEquals("1.2", boot.getString("arel"));
    }
}
