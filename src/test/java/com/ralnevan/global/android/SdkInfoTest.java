/*
 * Checks the values that identify the running SDK after start: the SDK version from string
 * resources, a layout id lookup, the app key, the app version, the server mode, and a vendor id
 * derived from the Wi-Fi MAC address. The version and vendor id are read both through Ralnevan
 * getters and through RalnevanImpl callbacks. A second test checks that the debug and verbose log
 * switches decide whether DebugLog writes anything.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.testsupport.StandIn;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SdkInfoTest {
    @Test
    public void versionKeysModeAndVendorId() throws Exception {
        Activity activity = StandIn.startSdk();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The MAC is set in upper case, but the expected vendor id is the SHA-1 of its lower-case
        // form, printed by %040x as exactly 40 hex digits so leading zero bytes are kept.
        shadowOf(wifi).setMacAddress("0A:1B:2C:3D:4E:5F");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        String sha1 = String.format("%040x", new BigInteger(1,
                MessageDigest.getInstance("SHA-1").digest("0a:1b:2c:3d:4e:5f".getBytes("UTF-8"))));

        Ralnevan sdk = Ralnevan.getInstance();
        String version = activity.getString(activity.getResources().getIdentifier(
                "ralnevan_sdkVersion", "string", activity.getPackageName()));
        assertEquals(version, sdk.getSDKVersion());
        // the SDK's resources are looked up under their own type
        assertEquals(activity.getResources().getIdentifier("ralnevan_notification_normal", "layout", activity.getPackageName()),
                RalnevanResource.getLayoutId("ralnevan_notification_normal"));
        assertEquals(StandIn.APP_KEY, sdk.getAppKey());
        assertEquals("1.2", sdk.getAppVersion());
        assertEquals(ServerMode.SANDBOX, sdk.getServerMode());
        assertEquals(sha1, Ralnevan.getRalnevanVendorId());

        final String[] got = new String[2];
        // got is read as soon as these calls return, so the assertions below require both
        // callbacks to run before the static methods return.
        RalnevanImpl.getSDKVersion((status, error, value) -> {
            assertEquals(SimpleAPIStatus.success, status);
            got[0] = value;
        });
        RalnevanImpl.getRalnevanVendorId((status, error, value) -> got[1] = value);
        assertEquals(version, got[0]);
        assertEquals(sha1, got[1]);
    }

    @Test
    public void logSwitchesTurnDebugAndVerboseOnAndOff() {
        // Cleared first so log lines written by earlier code don't count toward the two expected
        // entries.
        ShadowLog.clear();
        RalnevanImpl.setDebugLogEnabled(true);
        RalnevanImpl.setVerboseLogEnabled(true);
        DebugLog.logDebug("T", "d1");
        DebugLog.logVerbose("T", "v1");
        RalnevanImpl.setDebugLogEnabled(false);
        RalnevanImpl.setVerboseLogEnabled(false);
        DebugLog.logDebug("T", "d2");
        DebugLog.logVerbose("T", "v2");
        // Only d1 and v1 are logged; d2 and v2, written after both switches are turned off,
        // produce nothing under tag T.
        assertEquals(2, ShadowLog.getLogsForTag("T").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("T").get(0).type);
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("T").get(1).type);
    }
}
