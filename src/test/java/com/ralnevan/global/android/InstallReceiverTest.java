/*
 * Sends Play Store install-referrer broadcasts to InstallReceiver and checks what it keeps. The
 * file "referrer" in the app's files directory holds the raw value of the latest broadcast, while
 * readReferrer returns the first value that decodes, or the raw value when decoding fails.
 * Receivers named in forward.to.* meta-data get the raw broadcast in key order. Forwarded calls
 * are collected in the shared static list.
 */
package com.ralnevan.global.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Play Store's install referrer broadcast. */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    /**
     * Static because the framework creates the receivers, not the test; it is shared across tests
     * and cleared before the forwarding test.
     */
    static final List<String> calls = new ArrayList<String>();

    public static class First extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            calls.add("first " + intent.getStringExtra("referrer"));
        }
    }

    public static class Second extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            calls.add("second " + intent.getStringExtra("referrer"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper runs InstallReceiver and any forwarded receivers before the
     * assertions.
     */
    private void install(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(getMainLooper()).idle();
    }

    private String rawReferrer() throws Exception {
        // Reads the raw stored bytes with the platform default charset.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "referrer").toPath()));
    }

    @Test
    public void referrerIsStoredAndForwardedInKeyOrder() throws Exception {
        // The game's manifest puts forward.to.* meta-data on the receiver; here it goes into the host's copy.
        Bundle meta = new Bundle();
        // Keys are inserted out of order, and forward.to.0 names a class that does not exist;
        // calls still holds only First, then Second, so the missing class is passed over without
        // stopping the rest.
        meta.putString("forward.to.2", Second.class.getName());
        meta.putString("forward.to.1", First.class.getName());
        meta.putString("forward.to.0", "com.example.NoSuchReceiver");
        // Sets the meta-data on the host package's InstallReceiver entry so the receiver finds it
        // at run time.
        for (ActivityInfo r : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers) {
            if (r.name.equals(InstallReceiver.class.getName())) {
                r.metaData = meta;
            }
        }
        calls.clear();
        install("utm_source%3Dplay%26utm_medium%3Dbanner");
        // Decoding turns %3D into = and %26 into &, while the file keeps the encoded form.
        assertEquals("utm_source=play&utm_medium=banner", InstallReceiver.readReferrer(app));
        assertEquals("utm_source%3Dplay%26utm_medium%3Dbanner", rawReferrer());
        assertEquals(Arrays.asList("first utm_source%3Dplay%26utm_medium%3Dbanner",
                "second utm_source%3Dplay%26utm_medium%3Dbanner"), calls);
    }

    @Test
    public void firstDecodedReferrerWins() throws Exception {
        // Nothing has been stored before the first broadcast of this test.
        assertNull(InstallReceiver.readReferrer(app));
        install("utm_source%3Dplay");
        install("utm_source%3Dother");
        assertEquals("utm_source=play", InstallReceiver.readReferrer(app));
        assertEquals("utm_source%3Dother", rawReferrer());
    }

    @Test
    public void undecodableReferrerIsStoredAsItCame() throws Exception {
        // "%of" is not a valid escape because o is not a hex digit, so decoding fails and
        // readReferrer returns the value as it arrived.
        install("utm_campaign=50%off");
        assertEquals("utm_campaign=50%off", InstallReceiver.readReferrer(app));
    }
}
