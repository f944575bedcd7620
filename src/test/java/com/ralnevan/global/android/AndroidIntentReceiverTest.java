/*
 * A broadcast with the missing-Google-account action must reach AndroidIntentReceiver and produce
 * an error-level log under that tag whose message starts with "No Google account".
 */
package com.ralnevan.global.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidIntentReceiverTest {
    @Test
    public void missingGoogleAccountIsLogged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING"));
        // Idling the main looper delivers the broadcast before the logs are read.
        shadowOf(getMainLooper()).idle();
        // Only the first log under the tag is checked.
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("AndroidIntentReceiver").get(0);
        assertEquals(Log.ERROR, logged.type);
        assertTrue(logged.msg.startsWith("No Google account"));
    }
}
