/*
 * Drives the SDK's analytics paths (boot, lifecycle pauses and resumes, the heartbeat service,
 * game, error and raw events, developer activities, bank revenue, login and logout, and send
 * failures) and checks the JSON lines that the PlatformServer's analytics pipe records. Every test
 * begins with start(), which brings up the server and SDK and waits for the boot lines. The
 * helpers filter server.analytics.lines() with predicates: session() matches by evid and sid
 * prefix, line() waits for exactly one line carrying a payload key and value, and queued() reads
 * the SQLite request queue. Since SDK state carries over between tests, each test narrows its
 * checks to its own event ids or sessions, or records the earlier lines first.
 */
package com.ralnevan.android.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.BankAnalyticsManager;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.standin.Accounts;
import com.ralnevan.standin.AnalyticsPipe;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.analytics.HeartbeatService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Analytics jobs from their public entries to the lines the stand-in's pipe records. The SDK's
 * analytics state is static and lives across these tests; each test looks only at the lines of
 * its own events and sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Set by every start() and read by all the line helpers;
     * failedBatchesStayQueuedAndAreResentOnce keeps using this same instance through its phases.
     */
    private static PlatformServer server;
    /** The analytics request queue: made by the first initialize of this JVM (one per test class). */
    private static File requestsDb;

    /**
     * Starts the server and SDK through StandIn, records the queue's path once, and blocks until
     * both the boot event and a Game activity session start have been recorded, so later
     * assertions never race the initial flush.
     */
    private static Activity start() throws Exception {
        server = StandIn.server();
        Activity activity = StandIn.startSdk();
        // The queue file comes from the first initialize, so later calls keep the path found on
        // the first run.
        if (requestsDb == null) {
            requestsDb = activity.getDatabasePath("requests");
        }
        // The first initialize's lines are out before a test makes the pipe fail.
        StandIn.await("boot lines", () -> !server.analytics.lines("RALNEVANBOOT").isEmpty()
                && !session("SST", "GAME").isEmpty());
        return activity;
    }

    /**
     * Rescans every recorded line on each call and keeps recording order, so callers can compare
     * positions and take the last match.
     */
    private static List<JSONObject> lines(Predicate<JSONObject> which) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject line : server.analytics.lines()) {
            if (which.test(line)) {
                out.add(line);
            }
        }
        return out;
    }

    /** Lines of this evid whose session name (the sid's start) is the given one. */
    private static List<JSONObject> session(String evid, String name) {
        // Matching is case-sensitive, and recorded sids carry upper-case names, so callers pass
        // "DEV5" for the activity named "Dev5".
        return lines(l -> l.optString("evid").equals(evid) && l.optString("sid").startsWith(name));
    }

    /** The single line of this evid whose evpl holds key = value; waits for it. */
    private static JSONObject line(String evid, String key, Object value) throws Exception {
        // The value is compared through String.valueOf against optString, so line("LEVELUP",
        // "gold", 5) matches an evpl whose gold is the number 5, because both sides render as "5".
        Predicate<JSONObject> p = l -> l.optString("evid").equals(evid) && l.optJSONObject("evpl") != null
                && String.valueOf(value).equals(l.optJSONObject("evpl").optString(key));
        StandIn.await(evid + " " + value, () -> !lines(p).isEmpty());
        // A duplicate match fails here, which is why callers choose values that only their own
        // test sends, such as "tx6".
        assertEquals(1, lines(p).size());
        return lines(p).get(0);
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so callers first wait for at least one
     * match.
     */
    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }

    /** The payloads waiting in the SQLite request queue, joined. */
    private static String queued() {
        // Opened read-only and closed in finally on every call; the payloads are concatenated so
        // that contains() finds a text in any queued row, and an empty result means the queue is
        // empty.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(requestsDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT payload FROM requests", null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                sb.append(c.getString(0));
            }
            return sb.toString();
        } finally {
            db.close();
        }
    }

    private static void post(String notification) {
        // Posts a notification built from its name alone; the tests use it for "UserLogin" and
        // "UserLogout".
        NotificationCenter.__private.getInstance().postNotification(Notification.__private.create(notification));
    }

    /**
     * The session start carries seq 1 and the boot event seq 2 in the same RALNEVAN session, so
     * the session is opened before the boot event is reported.
     */
    @Test
    public void bootOpensTheRalnevanSessionWithItsBootEventAndTheGameActivity() throws Exception {
        start();
        JSONObject boot = line("RALNEVANBOOT", "distribution", "native_default_distribution");
        String sid = boot.getString("sid");
        // After the prefix, the sid may use only the 32 symbols 0-9 and a-v.
        assertTrue(sid, sid.matches("RALNEVAN[0-9a-v]+"));
        assertEquals("PLUS", boot.getString("evcl"));
        assertEquals("PC", boot.getString("srcty"));
        assertEquals(2, boot.getInt("seq"));
        JSONObject sst = lines(l -> l.optString("evid").equals("SST") && l.optString("sid").equals(sid)).get(0);
        assertEquals(1, sst.getInt("seq"));
        assertEquals("PLUS", sst.getString("evcl"));
        assertEquals("en", sst.getString("lang"));
        assertEquals("", sst.getJSONObject("evpl").getString("webviewurl"));
        assertEquals("native_default_distribution", sst.getJSONObject("evpl").getString("distribution"));
        assertEquals(5, sst.getInt("apiver"));
        assertEquals("NDK-" + Ralnevan.getInstance().getSDKVersion(), sst.getString("pver"));
        assertEquals("TESTGAME", sst.getString("asku"));
        assertEquals("1.2", sst.getString("arel"));
        assertEquals("US", sst.getString("srvc"));
        assertEquals("ANDROID", sst.getString("pltfmsku"));
        assertTrue(sst.getString("osrev").startsWith("Android "));
        assertTrue(sst.toString(), sst.getJSONObject("avalue").has("TID"));
        for (String key : new String[] {"udid", "carr", "hwty", "netty", "evts", "seqdt", "tz"}) {
            assertTrue(key, sst.has(key));
        }
        // No player has signed in yet at boot, so the start line carries no uid.
        assertFalse(sst.has("uid"));
        assertFalse(session("SST", "GAME").isEmpty());
    }

    /**
     * Calls onResume first so that a Game session is open whatever earlier tests left behind, and
     * counts the existing SFN lines so that the wait only succeeds on a new one.
     */
    @Test
    public void pauseEndsActivitySessionsAndResumeStartsNewOnes() throws Exception {
        start();
        Ralnevan sdk = Ralnevan.getInstance();
        sdk.onResume();
        int ended = session("SFN", "GAME").size();
        sdk.onPause();
        StandIn.await("SFN of the Game session", () -> session("SFN", "GAME").size() > ended);
        String sid = last(session("SFN", "GAME")).getString("sid");
        List<JSONObject> started = session("SST", "GAME");
        // The session that just ended must be the most recently started Game session.
        assertEquals(sid, last(started).getString("sid"));
        sdk.onResume();
        StandIn.await("new Game session", () -> session("SST", "GAME").size() > started.size());
        assertNotEquals(sid, last(session("SST", "GAME")).getString("sid"));
    }

    /**
     * Robolectric does not run started services by itself, so the test builds HeartbeatService
     * once and passes it each Intent the SDK starts, with startIds 1 to 4, while the main looper's
     * clock is advanced by hand. The assertions expect exactly four new beats: evpl.seq runs 0 to
     * 3 under one 32-hex evpl.sid, and the service has stopped itself 2 seconds after the last
     * pause.
     */
    @Test
    public void heartbeatBeatsEvery30sWhileResumedAndOneLoopAfterQuickResume() throws Exception {
        Activity activity = start();
        Ralnevan sdk = Ralnevan.getInstance();
        ShadowApplication app = shadowOf(activity.getApplication());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Heartbeat sids from earlier tests are collected so that only this test's beats are
        // counted.
        Set<String> earlier = new HashSet<String>();
        for (JSONObject l : server.analytics.lines("SHB")) {
            earlier.add(l.getJSONObject("evpl").getString("sid"));
        }
        // Clearing first makes getNextStartedService return the Intent that this onResume starts.
        app.clearStartedServices();
        sdk.onResume();
        Intent startIntent = app.getNextStartedService();
        // A non-null resolution means the manifest declares a service for the SDK's start Intent.
        assertNotNull("declared in the manifest", activity.getPackageManager().resolveService(startIntent, 0));
        ServiceController<HeartbeatService> service =
                Robolectric.buildService(HeartbeatService.class, startIntent).create().startCommand(0, 1);
        // Runs tasks that are already posted, then advances the clock 30 seconds so that timed
        // beats fire.
        main.idle();
        main.idleFor(Duration.ofSeconds(30));
        sdk.onPause();
        service.withIntent(app.getNextStartedService()).startCommand(0, 2);
        sdk.onResume();
        service.withIntent(app.getNextStartedService()).startCommand(0, 3);
        main.idleFor(Duration.ofSeconds(30));
        sdk.onPause();
        service.withIntent(app.getNextStartedService()).startCommand(0, 4);
        main.idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A further 60 seconds with the service stopped must add no beats, which the count of four
        // below checks.
        main.idleFor(Duration.ofSeconds(60));

        // The beats are counted only once a line sent after them has been recorded.
        RalnevanImpl.reportGameEvent("afterBeats", null, null);
        StandIn.await("marker after the beats", () -> !server.analytics.lines("AFTERBEATS").isEmpty());
        List<JSONObject> beats = lines(l -> l.optString("evid").equals("SHB")
                && !earlier.contains(l.optJSONObject("evpl").optString("sid")));
        assertEquals(4, beats.size());
        // Each beat's top-level sid is the Ralnevan reporter's session, while evpl.sid holds a
        // separate heartbeat session id.
        String sid = RalnevanImpl.getInstance().getRalnevanEventReporter().getSessionId();
        for (int i = 0; i < 4; i++) {
            JSONObject beat = beats.get(i);
            assertEquals("PLUS", beat.getString("evcl"));
            assertEquals(sid, beat.getString("sid"));
            assertEquals(i, beat.getJSONObject("evpl").getInt("seq"));
            assertTrue(beat.getJSONObject("evpl").getString("sid").matches("[0-9a-f]{32}"));
            assertEquals(beats.get(0).getJSONObject("evpl").getString("sid"), beat.getJSONObject("evpl").getString("sid"));
            assertTrue(beat.getJSONObject("evpl").has("seqdt"));
        }
    }

    /**
     * Evids are recorded upper-cased without punctuation: "level_up" becomes LEVELUP and
     * "native.ev" becomes NATIVEEV, whose evcl "custom" becomes CUSTOM. The third game argument
     * lands under evpl.plst, and only the raw native event gains the distribution key.
     */
    @Test
    public void gameErrorAndNativeEventsEachBecomeOneLine() throws Exception {
        start();
        RalnevanImpl.reportGameEvent("level_up", "{\"gold\":5}", "{\"hp\":3}");
        RalnevanImpl.reportErrorEvent("disk full");
        RalnevanImpl.reportAnalyticsEvent("{\"evid\":\"native.ev\",\"evcl\":\"custom\",\"srcty\":\"PC\",\"evpl\":{\"k\":\"v\"}}");
        String sid = RalnevanImpl.getInstance().getRalnevanEventReporter().getSessionId();

        JSONObject game = line("LEVELUP", "gold", 5);
        assertEquals("GAME", game.getString("evcl"));
        assertEquals("GC", game.getString("srcty"));
        assertEquals(3, game.getJSONObject("evpl").getJSONObject("plst").getInt("hp"));
        assertFalse(game.getJSONObject("evpl").has("distribution"));
        assertEquals(sid, game.getString("sid"));
        JSONObject error = line("ERR", "err", "disk full");
        assertEquals("GAMEOPS", error.getString("evcl"));
        JSONObject raw = line("NATIVEEV", "k", "v");
        assertEquals("CUSTOM", raw.getString("evcl"));
        assertEquals("native_default_distribution", raw.getJSONObject("evpl").getString("distribution"));
        assertEquals(sid, raw.getString("sid"));
    }

    /**
     * The evpl of the raw event holds an array, and the event must produce no line. No recorded
     * body may start with CRLF or contain CRLF CRLF, the empty line that a dropped event would
     * leave behind.
     */
    @Test
    public void eventAProcessorRejectsSendsNoLineAndNoBlankLine() throws Exception {
        start();
        RalnevanImpl.reportAnalyticsEvent("{\"evid\":\"rejected\",\"srcty\":\"GC\",\"evpl\":{\"list\":[1,2]}}");
        RalnevanImpl.reportGameEvent("afterRejected", null, null);
        StandIn.await("event after the rejected one", () -> !server.analytics.lines("AFTERREJECTED").isEmpty());
        assertTrue(server.analytics.lines("REJECTED").isEmpty());
        for (String body : server.analytics.bodies()) {
            assertFalse(body, body.startsWith("\r\n") || body.contains("\r\n\r\n"));
        }
    }

    /**
     * Reporting before onStart throws EventReportException. After onStart, each event class maps
     * to its own evid, evcl and srcty inside the Dev5 session, with seq running 1 to 8 from SST to
     * SFN. For example, NavigationEvent("menu", "shop", "buy") becomes NAV/PLUSUI with to=shop and
     * btnid=buy in evpl.
     */
    @Test
    public void developerActivityReportsEveryEventClassInItsOwnSession() throws Exception {
        start();
        IAnalyticsActivity activity = Ralnevan.getInstance().newAnalyticsActivity("Dev5");
        try {
            activity.report(new ErrorEvent("too early"));
            fail("report before onStart");
        } catch (IEventReporter.EventReportException expected) {
        }
        activity.onStart();
        activity.report(new GameEvent("j5Game", new JSONObject().put("gold", 1), new JSONObject().put("hp", 2)));
        activity.report(new SocialEvent("j5Social", "friend9", new JSONObject().put("gift", "rose")));
        activity.report(new FunnelStageEvent("j5Funnel", 2, "tutorial"));
        activity.report(new NavigationEvent("menu", "shop", "buy"));
        activity.report(new PlayerStateChangeEvent("j5Change", new JSONObject().put("xp", 10), new JSONObject().put("lvl", 3)));
        activity.report(new ErrorEvent("j5 error"));
        activity.onPause();
        StandIn.await("end of the Dev5 session", () -> !session("SFN", "DEV5").isEmpty());

        String sid = session("SFN", "DEV5").get(0).getString("sid");
        // Every line of the Dev5 session in recording order; the table below fixes both their
        // count and their order.
        List<JSONObject> all = lines(l -> l.optString("sid").equals(sid));
        String[][] expected = {{"SST", "PLUS", "PC"}, {"J5GAME", "GAME", "GC"}, {"J5SOCIAL", "SOCL", "GC"},
                {"J5FUNNEL", "FUNNEL", "GC"}, {"NAV", "PLUSUI", "GC"}, {"J5CHANGE", "PLSTCHANGE", "GC"},
                {"ERR", "GAMEOPS", "GC"}, {"SFN", "PLUS", "PC"}};
        assertEquals(expected.length, all.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], all.get(i).getString("evid"));
            assertEquals(expected[i][1], all.get(i).getString("evcl"));
            assertEquals(expected[i][2], all.get(i).getString("srcty"));
            assertEquals(i + 1, all.get(i).getInt("seq"));
        }
        assertEquals(2, all.get(1).getJSONObject("evpl").getJSONObject("plst").getInt("hp"));
        // The social event's friend id goes to top-level frid, not to evpl.
        assertEquals("friend9", all.get(2).getString("frid"));
        assertEquals("rose", all.get(2).getJSONObject("evpl").getString("gift"));
        assertEquals(2, all.get(3).getJSONObject("evpl").getInt("stage"));
        assertEquals("tutorial", all.get(3).getJSONObject("evpl").getString("stageName"));
        assertEquals("shop", all.get(4).getJSONObject("evpl").getString("to"));
        assertEquals("buy", all.get(4).getJSONObject("evpl").getString("btnid"));
        // The first PlayerStateChangeEvent object is recorded as top-level change and the second
        // as evpl.plst.
        assertEquals(10, all.get(5).getJSONObject("change").getInt("xp"));
        assertEquals(3, all.get(5).getJSONObject("evpl").getJSONObject("plst").getInt("lvl"));
        assertEquals("j5 error", all.get(6).getJSONObject("evpl").getString("err"));
        activity.onStop();
    }

    /**
     * A successful transaction becomes a REV line in a BANKANAL session, with store fields and the
     * visit id from the constructor placed in evpl.
     */
    @Test
    public void bankAnalyticsReportsRevenueLines() throws Exception {
        start();
        new BankAnalyticsManager(true, "visit6", false).reportCreateTransactionOk("tx6", "sku6");
        JSONObject rev = line("CREATETRANSACTIONOK", "transactionId", "tx6");
        assertEquals("REV", rev.getString("evcl"));
        assertEquals("PC", rev.getString("srcty"));
        assertTrue(rev.getString("sid").startsWith("BANKANAL"));
        JSONObject evpl = rev.getJSONObject("evpl");
        assertEquals("MobacoinBank", evpl.getString("storid"));
        assertEquals(1.0, evpl.getDouble("storver"), 0);
        assertEquals("visit6", evpl.getString("storvisitid"));
        assertEquals("sku6", evpl.getString("sku"));
        assertEquals("native_default_distribution", evpl.getString("distribution"));
    }

    /**
     * Logging out first makes the starting session anonymous whatever earlier tests did. After
     * login, events carry uid and the player name in the same sid. After logout, a new session
     * with its own SST begins and has neither field.
     */
    @Test
    public void loginAttributesLinesAndLogoutStartsAnAnonymousSession() throws Exception {
        Activity activity = start();
        post("UserLogout");
        IEventReporterSession ralnevan = RalnevanImpl.getInstance().getRalnevanEventReporter();
        String anonymous = ralnevan.getSessionId();
        Accounts.Player player = StandIn.signIn(activity, "attrib7");
        post("UserLogin");
        RalnevanImpl.reportGameEvent("j7In", null, null);
        post("UserLogout");
        RalnevanImpl.reportGameEvent("j7Out", null, null);

        StandIn.await("events around logout", () -> !server.analytics.lines("J7OUT").isEmpty());
        JSONObject in = server.analytics.lines("J7IN").get(0);
        assertEquals(Long.parseLong(player.id), in.getLong("uid"));
        assertEquals("attrib7", in.getString("plus"));
        assertEquals(anonymous, in.getString("sid"));
        JSONObject out = server.analytics.lines("J7OUT").get(0);
        assertFalse(out.has("uid"));
        assertFalse(out.has("plus"));
        assertNotEquals(anonymous, out.getString("sid"));
        // The reporter has already switched to the post-logout session id.
        assertEquals(ralnevan.getSessionId(), out.getString("sid"));
        assertFalse(lines(l -> l.optString("evid").equals("SST") && l.optString("sid").equals(out.optString("sid"))).isEmpty());
    }

    /**
     * Four phases run in order: a 500 answer keeps the batch queued; a server address with nothing
     * listening keeps it queued; a 200 answer that is not JSON leads to a batch that ends up
     * neither queued nor recorded; then clearing the failure and starting two activities sends the
     * queue. Each queued error must be recorded once, in the order it was queued.
     */
    @Test
    public void failedBatchesStayQueuedAndAreResentOnce() throws Exception {
        start();
        AnalyticsPipe pipe = server.analytics;
        try {
            pipe.failWith(500);
            IAnalyticsActivity refused = Ralnevan.getInstance().newAnalyticsActivity("Refused");
            refused.onStart();
            refused.report(new ErrorEvent("j8 status 500"));
            refused.onPause();
            StandIn.await("batch answered 500 queued", () -> queued().contains("j8 status 500"));

            PlatformServer down = PlatformServer.start();
            down.stop();
            // The address of a server that has already stopped makes the next sends get no reply.
            System.setProperty("ralnevan.server", down.getAddress());
            IAnalyticsActivity unanswered = Ralnevan.getInstance().newAnalyticsActivity("NoReply");
            unanswered.onStart();
            unanswered.report(new ErrorEvent("j8 no reply"));
            unanswered.onPause();
            StandIn.await("batch without reply queued", () -> queued().contains("j8 no reply"));

            StandIn.server();
            pipe.failWith(200, "not json");
            IAnalyticsActivity unreadable = Ralnevan.getInstance().newAnalyticsActivity("Unread");
            unreadable.onStart();
            unreadable.report(new ErrorEvent("j8 unreadable"));
            unreadable.onPause();
            StandIn.await("unreadable answer", () -> pipe.bodies().stream().anyMatch(b -> b.contains("j8 unreadable")));

            pipe.failWith(0);
            IAnalyticsActivity first = Ralnevan.getInstance().newAnalyticsActivity("Resend1");
            IAnalyticsActivity second = Ralnevan.getInstance().newAnalyticsActivity("Resend2");
            first.onStart();
            second.onStart();
            // Resend2's session start is waited for alongside the empty queue, so both the resent
            // batches and the new ones have gone out.
            StandIn.await("queue resent", () -> queued().isEmpty() && !session("SST", "RESEND2").isEmpty());
            first.onStop();
            second.onStop();
        } finally {
            // The pipe and the SDK outlive this test, so the failure mode is cleared even if a
            // phase fails.
            pipe.failWith(0);
            StandIn.server();
        }
        List<JSONObject> errors = server.analytics.lines("ERR");
        // line() requires exactly one match for each error, so neither batch was sent twice, and
        // comparing indexes checks that the 500 batch came out first.
        assertTrue(errors.indexOf(line("ERR", "err", "j8 status 500")) < errors.indexOf(line("ERR", "err", "j8 no reply")));
        assertTrue(lines(l -> l.toString().contains("j8 unreadable")).isEmpty());
    }
}
