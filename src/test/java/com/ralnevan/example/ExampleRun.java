/*
 * Builds ExampleActivity through setup(), which creates, starts and resumes it, with Robolectric's
 * log sent to stdout so the game's Log.i lines print. It checks that the SDK reports itself
 * initialized, then pauses, stops and destroys the Activity so that onDestroy logs the recorded
 * line count and stops the server.
 */
package com.ralnevan.example;

import static org.junit.Assert.assertTrue;

import com.ralnevan.global.android.Ralnevan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Runs the example Activity under Robolectric, printing what the game logs. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(Ralnevan.isInitialized());
        game.pause().stop().destroy();
    }
}
