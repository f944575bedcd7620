package com.ralnevan.global.android.social;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.standin.Accounts;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.auth.SessionCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 001 social facades, called as a game calls them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialFacadesTest {
    /**
     * Counter shared by every test in this JVM, appended to names so none repeat.
     */
    private static int names;
    private PlatformServer server;
    private Activity activity;
    private Accounts.Player me;

    /** The arguments of every callback a call made. */
    static final class Got {
        /**
         * A thread-safe list, because await polls it while callbacks may add to it from another
         * thread.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

        void add(Object... args) {
            calls.add(args);
        }

        /**
         * Waits until at least one call is recorded and returns the first; any later calls are
         * left in the list.
         */
        Object[] await(String what) throws Exception {
            StandIn.await(what, () -> !calls.isEmpty());
            return calls.get(0);
        }
    }

    /**
     * Example: the first name("me") gives "me1x" followed by the nanosecond clock modulo 100000,
     * such as "me1x4207".
     */
    static String name(String base) {
        return base + (++names) + "x" + System.nanoTime() % 100000;
    }

    @Before
    public void signedIn() throws Exception {
        server = StandIn.server();
        activity = StandIn.startSdk();
        me = StandIn.signIn(activity, name("me"));
    }

    /** The error an error callback got: status error and a non-null Error. */
    static Error error(Object[] call) {
        // Fails unless the status is error, then returns the Error at index 1.
        assertEquals(SimpleAPIStatus.error, call[0]);
        return (Error) call[1];
    }

    static void success(Object[] call) {
        // Uses the Error at index 1 as the assertion message, so a failed call shows why.
        assertEquals(String.valueOf(call[1]), SimpleAPIStatus.success, call[0]);
    }

    @Test
    public void peopleFindTheCurrentUserAndOthersById() throws Exception {
        // Created on the server only; me stays the signed-in user.
        Accounts.Player other = server.accounts.create(name("other"), "pw");
        Got current = new Got();
        People.getCurrentUser((s, e, u) -> current.add(s, e, u));
        Object[] r = current.await("current user");
        success(r);
        assertEquals(me.id, ((User) r[2]).getId());
        assertEquals(me.nickname, ((User) r[2]).getNickname());

        Got users = new Got();
        // The answer keeps the requested order: other first, then me.
        People.getUsers(Arrays.asList(other.id, me.id), (s, e, l) -> users.add(s, e, l));
        r = users.await("users");
        success(r);
        List<?> list = (List<?>) r[2];
        assertEquals(other.nickname, ((User) list.get(0)).getNickname());
        assertEquals(me.id, ((User) list.get(1)).getId());

        Got one = new Got();
        People.getUser(other.id, (s, e, u) -> one.add(s, e, u));
        assertEquals(other.id, ((User) one.await("user")[2]).getId());
    }

    @Test
    public void leaderboardsAreReadOneSomeOrAll() throws Exception {
        String a = name("lbA");
        String b = name("lbB");
        server.social.addLeaderboard(StandIn.APP_KEY, a, "Distance");
        server.social.addLeaderboard(StandIn.APP_KEY, b, "Coins");
        Got one = new Got();
        Leaderboard.getLeaderboard(a, (s, e, l) -> one.add(s, e, l));
        Object[] r = one.await("leaderboard");
        success(r);
        assertEquals("Distance", ((GameLeaderboard) r[2]).getTitle());
        assertEquals(a, ((GameLeaderboard) r[2]).getId());

        Got some = new Got();
        // Of three ids asked for, the unknown one is dropped; the two found come back in request
        // order, so b ("Coins") is first.
        Leaderboard.getLeaderboards(Arrays.asList(b, "unknown", a), (s, e, l) -> some.add(s, e, l));
        List<?> list = (List<?>) some.await("leaderboards")[2];
        assertEquals(2, list.size());
        assertEquals("Coins", ((GameLeaderboard) list.get(0)).getTitle());

        Got all = new Got();
        Leaderboard.getAllLeaderboards((s, e, l) -> all.add(s, e, l));
        List<String> ids = new ArrayList<String>();
        for (Object lb : (List<?>) all.await("all leaderboards")[2]) {
            ids.add(((GameLeaderboard) lb).getId());
        }
        assertTrue(ids.containsAll(Arrays.asList(a, b)));
    }

    @Test
    public void scoresAreSubmittedRankedReadAndDeleted() throws Exception {
        final GameLeaderboard lb = new GameLeaderboard();
        lb.setId(name("lbS"));
        server.social.addLeaderboard(StandIn.APP_KEY, lb.getId(), "Points");
        // Signing the rival in makes them the current user, so the 900 is theirs; me is then
        // replaced by a newly signed-in player who submits 1500.5.
        Accounts.Player rival = StandIn.signIn(activity, name("rival"));
        Got put = new Got();
        Leaderboard.updateCurrentUserScore(lb, 900, (s, e, sc) -> put.add(s, e, sc));
        success(put.await("rival score"));
        me = StandIn.signIn(activity, name("me"));
        Got mine = new Got();
        Leaderboard.updateCurrentUserScore(lb, 1500.5, (s, e, sc) -> mine.add(s, e, sc));
        Object[] r = mine.await("my score");
        success(r);
        assertEquals(1500.5, ((Score) r[2]).getScoreValue(), 0);

        Got page = new Got();
        // The higher score ranks first; asked with 1 and 2 instead, one entry comes back, the
        // rival's 900 in second place.
        Leaderboard.getScores(lb, 10, 1, (s, e, l) -> page.add(s, e, l));
        List<?> list = (List<?>) page.await("top scores")[2];
        assertEquals(Arrays.asList(me.id, rival.id),
                Arrays.asList(((Score) list.get(0)).getUserId(), ((Score) list.get(1)).getUserId()));
        Got second = new Got();
        Leaderboard.getScores(lb, 1, 2, (s, e, l) -> second.add(s, e, l));
        list = (List<?>) second.await("second page")[2];
        assertEquals(1, list.size());
        assertEquals(900, ((Score) list.get(0)).getScoreValue(), 0);

        User rivalUser = new User();
        rivalUser.setId(rival.id);
        Got theirs = new Got();
        Leaderboard.getScore(lb, rivalUser, (s, e, sc) -> theirs.add(s, e, sc));
        assertEquals(rival.id, ((Score) theirs.await("rival's score")[2]).getUserId());

        // After deleting, reading my own score gives an error with code 404.
        Got deleted = new Got();
        Leaderboard.deleteCurrentUserScore(lb, (s, e) -> deleted.add(s, e));
        success(deleted.await("delete"));
        User meUser = new User();
        meUser.setId(me.id);
        Got gone = new Got();
        Leaderboard.getScore(lb, meUser, (s, e, sc) -> gone.add(s, e, sc));
        assertEquals(404, error(gone.await("deleted score")).getCode());
    }

    @Test
    public void appDataStoredIsReadBackAndDeleted() throws Exception {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        entries.put("level", "7");
        entries.put("hat", "red");
        Got put = new Got();
        Appdata.updateEntries(entries, (s, e, k) -> put.add(s, e, k));
        success(put.await("update map"));
        Got put2 = new Got();
        // Keys and values are paired by index; the value outside Latin-1 checks that text survives
        // the round trip, and the callback gets the keys written.
        Appdata.updateEntries(Arrays.asList("pet"), Arrays.asList("猫"), (s, e, k) -> put2.add(s, e, k)); // beyond Latin-1
        assertEquals(Arrays.asList("pet"), put2.await("update lists")[2]);

        Got del = new Got();
        Appdata.deleteEntries(Arrays.asList("hat"), (s, e, k) -> del.add(s, e, k));
        success(del.await("delete"));
        Got get = new Got();
        // Results come as parallel key and value lists at indexes 2 and 3; the deleted "hat" must
        // be absent, leaving only level and pet.
        Appdata.getEntries(Arrays.asList("level", "hat", "pet"), (s, e, k, v) -> get.add(s, e, k, v));
        Object[] r = get.await("entries");
        success(r);
        Map<Object, Object> read = new LinkedHashMap<Object, Object>();
        for (int i = 0; i < ((List<?>) r[2]).size(); i++) {
            read.put(((List<?>) r[2]).get(i), ((List<?>) r[3]).get(i));
        }
        Map<Object, Object> expected = new LinkedHashMap<Object, Object>();
        expected.put("level", "7");
        expected.put("pet", "猫");
        assertEquals(expected, read);
    }

    @Test
    public void profanityCheckRefusesListedWords() throws Exception {
        Got clean = new Got();
        Profanity.checkProfanity("nice game", (s, e, v) -> clean.add(s, e, v));
        assertEquals(true, clean.await("clean")[2]);
        Got bad = new Got();
        Profanity.checkProfanity("what the FRAK", (s, e, v) -> bad.add(s, e, v));
        // A profane text is not an error: the status is success and the value is false.
        Object[] r = bad.await("profane");
        success(r);
        assertEquals(false, r[2]);
    }

    @Test
    public void authorizeTokenGivesTheVerifierOrTheErrors() throws Exception {
        String token = server.social.newRequestToken();
        Got ok = new Got();
        Auth.authorizeToken(token, (s, e, v) -> ok.add(s, e, v));
        Object[] r = ok.await("verifier");
        success(r);
        assertTrue(((String) r[2]).startsWith("v-" + me.id));

        Got unknown = new Got();
        Auth.authorizeToken("no-such-token", (s, e, v) -> unknown.add(s, e, v));
        assertEquals(ErrorMap.UNAUTHORIZED.getCode(), error(unknown.await("unknown token")).getCode());
        // HTTP 403: the token already belongs to another user
        StandIn.signIn(activity, name("late"));
        // Once another player is signed in, authorizing the same token again gives
        // PERMISSION_DENIED.
        Got taken = new Got();
        Auth.authorizeToken(token, (s, e, v) -> taken.add(s, e, v));
        assertEquals(ErrorMap.PERMISSION_DENIED.getCode(), error(taken.await("taken token")).getCode());
    }

    @Test
    public void remoteNotificationsAreSentAndTheOptInKept() throws Exception {
        Accounts.Player friend = server.accounts.create(name("friend"), "pw");
        User to = new User();
        to.setId(friend.id);
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.setMessage("Your turn");
        payload.putExtra("game", "42");
        Got sent = new Got();
        // The response echoes the payload's message and extras and carries a published timestamp.
        RemoteNotification.send(to, payload, (s, e, resp) -> sent.add(s, e, resp));
        Object[] r = sent.await("send");
        success(r);
        RemoteNotificationResponse resp = (RemoteNotificationResponse) r[2];
        assertEquals("Your turn", resp.getPayload().getMessage());
        assertEquals("42", resp.getPayload().getExtras().get("game"));
        assertNotNull(resp.getPublishedTimestamp());

        Got byId = new Got();
        RemoteNotification.send(friend.id, payload, (s, e, x) -> byId.add(s, e, x));
        success(byId.await("send by id"));
        Got toUser = new Got();
        // Only the badge, 3, is checked among these arguments.
        RemoteNotification.sendToUser(to, "Hi", 3, "ding", "c", "s", "", Collections.<String>emptyList(),
                Collections.<String>emptyList(), (s, e, x) -> toUser.add(s, e, x));
        r = toUser.await("sendToUser");
        assertEquals(3, ((RemoteNotificationResponse) r[2]).getPayload().getBadge());

        // Setting true, then false, shows the stored flag is overwritten each time, not just read
        // back as a default.
        for (boolean on : new boolean[] {true, false}) {
            Got set = new Got();
            RemoteNotification.setRemoteNotificationsEnabled(on, (s, e) -> set.add(s, e));
            success(set.await("set " + on));
            Got get = new Got();
            RemoteNotification.getRemoteNotificationsEnabled((s, e, v) -> get.add(s, e, v));
            assertEquals(on, get.await("get " + on)[2]);
        }
    }

    @Test
    public void facebookIdComesFromTheStoredSession() throws Exception {
        Got got = new Got();
        // The user id is mine and the Facebook id is null for this player.
        Service.getFacebookId((s, e, user, fb) -> got.add(s, e, user, fb));
        Object[] r = got.await("facebook id");
        success(r);
        assertEquals(me.id, r[2]);
        assertNull(r[3]);
    }

    @Test
    public void serverAndHttpErrorsReachTheCallback() throws Exception {
        Got missing = new Got();
        // An unknown user id yields a ServerError carrying HTTP 404.
        People.getUser("no-such-user", (s, e, u) -> missing.add(s, e, u));
        Error err = error(missing.await("unknown user"));
        assertTrue(err instanceof ServerError);
        assertEquals(404, err.getCode());

        // The session is altered to force failures; the finally block restores my token and user
        // id so the session stays usable.
        SessionCredentials sc = SessionCredentials.getInstance(activity);
        try {
            sc.setOAuthToken("stale");
            Got stale = new Got();
            People.getCurrentUser((s, e, u) -> stale.add(s, e, u));
            assertEquals(ErrorMap.UNAUTHORIZED.getCode(), error(stale.await("stale token")).getCode());

            // With an empty user id, both calls answer before returning, which is why calls.get(0)
            // is read without awaiting.
            sc.setUserId("");
            Got noUser = new Got();
            Appdata.getEntries(Arrays.asList("level"), (s, e, k, v) -> noUser.add(s, e, k, v));
            assertEquals(ErrorMap.UNAUTHORIZED.getCode(), error(noUser.calls.get(0)).getCode());
            Got noId = new Got();
            Service.getFacebookId((s, e, user, fb) -> noId.add(s, e, user, fb));
            assertEquals(ErrorMap.NO_AUTH_TOKEN.getCode(), error(noId.calls.get(0)).getCode());
        } finally {
            sc.setOAuthToken(me.oauthToken);
            sc.setUserId(me.id);
        }

        // the other answers a server may give, as the SDK's response handler reads them
        List<Error> heard = new ArrayList<Error>();
        // Records each Error the handler reports: an error flag with error_msg, an "Error" object
        // with a Message, and a bare JSON string that is not an object, which yields INVALID_DATA.
        JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            public void onError(Error error, JSONObject json) {
                heard.add(error);
            }
        };
        handler.onSuccess("{\"error\":true,\"error_msg\":\"Name taken\"}", null);
        handler.onSuccess("{\"Error\":{\"Code\":\"E12\",\"Message\":\"Bad name\"}}", null);
        handler.onSuccess("\"done\"", null);
        assertEquals(3, heard.size());
        assertEquals("Name taken", heard.get(0).getDescription());
        assertEquals("Bad name", heard.get(1).getDescription());
        assertEquals(ErrorMap.INVALID_DATA.getCode(), heard.get(2).getCode());
    }

    @Test
    public void invalidArgumentsAreRefusedBeforeAnyRequest() throws Exception {
        // Each bad argument is refused with this code before any request; the callbacks run at
        // once, and six answers are expected for the six calls.
        final int invalid = ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT.getCode();
        Got got = new Got();
        Leaderboard.getLeaderboard("", (s, e, l) -> got.add(s, e, l));
        Leaderboard.getLeaderboards(null, (s, e, l) -> got.add(s, e, l));
        People.getUsers(null, (s, e, l) -> got.add(s, e, l));
        Profanity.checkProfanity("", (s, e, v) -> got.add(s, e, v));
        Auth.authorizeToken(null, (s, e, v) -> got.add(s, e, v));
        Appdata.updateEntries(Arrays.asList("a", "b"), Arrays.asList("1"), (s, e, k) -> got.add(s, e, k));
        for (Object[] call : got.calls) {
            assertEquals(invalid, error(call).getCode());
        }
        assertEquals(6, got.calls.size());

        GameLeaderboard lb = new GameLeaderboard();
        lb.setId("any");
        Got nan = new Got();
        // A NaN score, and a payload with no message sent to a user with no id, are refused with
        // INVALID_DATA instead.
        Leaderboard.updateCurrentUserScore(lb, Double.NaN, (s, e, sc) -> nan.add(s, e, sc));
        RemoteNotification.send(new User(), new RemoteNotificationPayload(), (s, e, x) -> nan.add(s, e, x));
        assertEquals(2, nan.calls.size());
        for (Object[] call : nan.calls) {
            assertEquals(ErrorMap.INVALID_DATA.getCode(), error(call).getCode());
        }
    }
}
