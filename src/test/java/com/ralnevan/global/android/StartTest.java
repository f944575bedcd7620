package com.ralnevan.global.android;

import static org.junit.Assert.*;

import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void initializeFillsConfigAndOpensAnalytics() throws Exception {
        final PlatformServer server = StandIn.server();
        StandIn.startSdk();
        assertTrue(Ralnevan.isInitialized());
        assertEquals(StandIn.APP_KEY, Ralnevan.getInstance().getAppKey());
        StandIn.await("SST line", () -> !server.analytics.lines("SST").isEmpty());
    }
}
