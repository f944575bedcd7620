/*
 * Tests the push receiver by sending the broadcasts the system would send and checking what it
 * stores, logs, posts and starts. Setup registers a launcher activity for the host app. deliver
 * broadcasts an intent with the package name as its category, then drains the main looper so the
 * receiver has run before any assertion. tap fires a posted notification's content intent and
 * returns the activity intent it started. The custom-handler test swaps a static handler and puts
 * a NotificationEmitter back in a finally block, so later tests still get notifications.
 */
package com.ralnevan.global.android.c2dm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralnevan.testsupport.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** Push registration and messages, delivered as Google Services Framework broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {
    /**
     * The registration-result and incoming-message actions; each delivered intent carries one of
     * these plus the package category.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** The game's launcher activity; the game's manifest declares it, so the test adds it to the host. */
    public static class GameActivity extends Activity {
    }

    /**
     * Both fields are set in addLauncher before every test; nm is where posted notifications are
     * looked up.
     */
    private Application app;
    private NotificationManager nm;

    /**
     * Gives the host a GameActivity with a MAIN/LAUNCHER filter in the shadow package manager; the
     * payload-B test expects its tap to start exactly this component.
     */
    @Before
    public void addLauncher() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ComponentName game = new ComponentName(app, GameActivity.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
    }

    /**
     * Pairs the arguments as key, value, key, value: extras("id", "7") gives a bundle holding "id"
     * mapped to "7". An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Bundle extras(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        return b;
    }

    /** Broadcasts the intent to the app's package category, as the system sends C2DM intents. */
    private void deliver(String action, Bundle extras) {
        // The broadcast is only queued; idling the main looper runs the receiver now, so the
        // assertions see its effects.
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtras(extras));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Resolves the id by resource name at run time and reads that TextView's text; a name with no
     * resource gives id 0 and a null view.
     */
    private String text(View v, String id) {
        return ((TextView) v.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()))).getText().toString();
    }

    /**
     * Returns 0 when no layout has that name, which would then fail the layout-id comparisons.
     */
    private int layout(String name) {
        return app.getResources().getIdentifier(name, "layout", app.getPackageName());
    }

    /** Taps the notification: sends its content intent and returns the activity intent it started. */
    private Intent tap(Notification n) throws Exception {
        // The looper must idle before the started activity is recorded; getNextStartedActivity
        // removes it from the queue and gives null if nothing started.
        n.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void initializeRequestsRegistrationAndTheIdIsStored() throws Exception {
        StandIn.startSdk();
        Intent register = null;
        // Drains every service started during SDK start-up and keeps the last REGISTER intent
        // among them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(i.getAction())) {
                register = i;
            }
        }
        assertEquals("com.google.android.gsf", register.getPackage());
        assertNotNull(register.getParcelableExtra("app"));

        // A registration result with a registration_id is expected to be stored and readable
        // through __private.
        deliver(REGISTRATION, extras("registration_id", "reg-42"));
        assertEquals("reg-42", C2DMBaseReceiver.__private.getRegistrationId(app));
    }

    @Test
    public void registrationErrorAndUnregisteredAreOnlyLogged() {
        // Neither an error nor an unregistered result stores an id, so the stored value stays
        // empty; each is expected to log exactly one ERROR under the receiver's tag, two in all.
        deliver(REGISTRATION, extras("error", "SERVICE_NOT_AVAILABLE"));
        deliver(REGISTRATION, extras("unregistered", app.getPackageName()));
        assertEquals("", C2DMBaseReceiver.__private.getRegistrationId(app));
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("C2DMBaseReceiver")) {
            errors += item.type == Log.ERROR ? 1 : 0;
        }
        assertEquals(2, errors);
    }

    @Test
    public void payloadAPostsNotificationAndTapOpensTheUrl() throws Exception {
        // Payload A form: an empty "sound" leaves DEFAULT_SOUND unset, style "largeIcon" picks the
        // large-icon layout, and the notification is looked up under tag "crops" with id 1.
        deliver(RECEIVE, extras("id", "7", "remote", "1", "extras", "{\"openurl\":\"market://details?id=game\"}",
                "message", "Your crops are ready", "style", "largeIcon", "collapseKey", "crops", "sound", ""));
        Notification n = shadowOf(nm).getNotification("crops", 1);
        assertEquals("Your crops are ready", n.tickerText.toString());
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(layout("ralnevan_notification_largeicon"), n.contentView.getLayoutId());
        // Inflates the remote view so its texts can be read; the title is the app's label, the
        // text is the message.
        View shown = n.contentView.apply(app, null);
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                text(shown, "ralnevan_notification_title"));
        assertEquals("Your crops are ready", text(shown, "ralnevan_notification_text"));

        // The tap opens the extras' openurl as an ACTION_VIEW intent.
        Intent opened = tap(n);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=game", opened.getDataString());
    }

    @Test
    public void payloadBPostsNotificationAndTapOpensTheGameWithItsKeys() throws Exception {
        // Payload B form: one JSON string with alert and collapseKey under "aps"; with no sound
        // key, the default sound is on and the normal layout is used.
        String payload = "{\"aps\":{\"alert\":\"A friend beat your score\",\"collapseKey\":\"scores\"},\"level\":\"3\"}";
        deliver(RECEIVE, extras("payload", payload));
        // another push, shown beside the first, does not change what the first opens
        deliver(RECEIVE, extras("payload", "{\"aps\":{\"alert\":\"New quest\",\"collapseKey\":\"quests\"},\"level\":\"4\"}"));
        // The second push has collapseKey "quests", so tag "scores" still holds the first
        // notification and its intent.
        Notification n = shadowOf(nm).getNotification("scores", 1);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(layout("ralnevan_notification_normal"), n.contentView.getLayoutId());
        assertEquals("A friend beat your score", text(n.contentView.apply(app, null), "ralnevan_notification_text"));

        Intent opened = tap(n);
        assertEquals(new ComponentName(app, GameActivity.class), opened.getComponent());
        // Top-level payload keys become string extras, and the whole payload string rides in the
        // "__ralnevan_intent" bundle.
        assertEquals("3", opened.getStringExtra("level"));
        assertEquals(payload, opened.getBundleExtra("__ralnevan_intent").getString("payload"));
    }

    @Test
    public void pushWithoutIdOrPayloadPostsNothing() {
        // A push with only "message" posts nothing; the emitter's first log entry is an error.
        deliver(RECEIVE, extras("message", "no payload"));
        assertEquals(0, shadowOf(nm).size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("NotificationEmitter").get(0).type);
    }

    @Test
    public void customHandlerGetsThePushInstead() {
        final List<Intent> got = new ArrayList<Intent>();
        // The handler is shared static state; the finally block puts a NotificationEmitter back
        // even if delivery throws.
        C2DMBaseReceiver.__private.setHandler((context, intent, startTimeStamp) -> got.add(intent));
        try {
            deliver(RECEIVE, extras("payload", "{\"aps\":{\"alert\":\"hi\"}}"));
        } finally {
            C2DMBaseReceiver.__private.setHandler(new NotificationEmitter());
        }
        // The handler gets the intent with its payload as sent, and no notification is posted.
        assertEquals(1, got.size());
        assertEquals("{\"aps\":{\"alert\":\"hi\"}}", got.get(0).getStringExtra("payload"));
        assertEquals(0, shadowOf(nm).size());
    }
}
