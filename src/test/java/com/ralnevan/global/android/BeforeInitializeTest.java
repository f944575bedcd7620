/*
 * Before initialize, newAnalyticsActivity throws a RuntimeException with the not-initialized
 * message. Service.executeLogin and Auth.executeUserUpgrade answer through their callbacks before
 * they return: login gets the error status, and both get the RALNEVAN_NOT_INITIALIZED code.
 * Neither call opens a dialog or starts the web manager.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The public entries a game may call before Ralnevan.initialize (each test class has a fresh JVM). */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitializeTest {
    @Test
    public void entriesRefuseBeforeInitialize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            Ralnevan.getInstance().newAnalyticsActivity("Early");
            fail("no analytics before initialize");
        } catch (RuntimeException e) {
            assertEquals("Ralnevan is not fully initialized.", e.getMessage());
        }

        // Slots 0 and 1 hold the login callback's status and error, and slot 2 holds the upgrade
        // callback's error; they are read right after the calls, with no looper idling.
        final Object[] got = new Object[3];
        Service.executeLogin(activity, (s, e) -> { got[0] = s; got[1] = e; });
        Auth.executeUserUpgrade(activity, (s, e) -> got[2] = e);
        assertEquals(CancelableAPIStatus.error, got[0]);
        assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode(), ((Error) got[1]).getCode());
        assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode(), ((Error) got[2]).getCode());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(RalnevanWebManager.isRunning());
    }
}
