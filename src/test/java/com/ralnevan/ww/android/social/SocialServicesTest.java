/*
 * Calls each social service the way a game does, with the SDK's client factory, the app config
 * host and the app key, against a PlatformServer shared by the JVM, and checks what reaches the
 * callbacks. Before each test the SDK is started and a freshly named player is signed in, so
 * requests are signed with that player's stored session. Tests that need someone else to act
 * switch the stored session with StandIn.use or signIn. Every callback records into a Calls list,
 * and Calls.await idles the main looper until the first entry arrives and checks its name. Each
 * step therefore issues one request, waits, and asserts in strict order.
 */
package com.ralnevan.ww.android.social;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.GetRemoteNotificationEnabledCallback;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.*;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.*;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.global.android.social.util.SendRemoteNotificationCallback;
import com.ralnevan.global.android.social.util.SetRemoteNotificationEnabledCallback;
import com.ralnevan.standin.Accounts;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.OAuthClientFactory;
import com.ralnevan.ww.android.network.ServiceProvider;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 002 services, called as a game calls them with the SDK's client factory, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialServicesTest {
    /**
     * Static, so the counter keeps rising across the separate test instances JUnit creates, and
     * names stay unique for the whole JVM.
     */
    private static int names;
    PlatformServer server;
    Activity activity;
    /**
     * The player whose session is stored. Tests reassign it after signing others in, because each
     * signIn replaces the stored session.
     */
    Accounts.Player me;
    ServiceProvider provider;
    String host;
    String key;

    /** What a handler heard: pairs of (call name, value). */
    static class Calls {
        /**
         * A copy-on-write list lets callbacks add entries from whatever thread delivers them while
         * await reads the list.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

        void add(String what, Object value) {
            // Each entry is a two-element array, with the call name at index 0 and the recorded
            // value at index 1.
            calls.add(new Object[] {what, value});
        }

        /** The value of the first call, which must be the expected one. */
        Object await(String expected) throws Exception {
            // Waits only until something is recorded, then requires that the first entry has the
            // expected name. A mismatch fails with a message such as "complete: " followed by the
            // Error actually received. Later entries are ignored, so tests that need exactly one
            // call check calls.size() themselves.
            StandIn.await(expected, () -> !calls.isEmpty());
            assertEquals(expected + ": " + calls.get(0)[1], expected, calls.get(0)[0]);
            return calls.get(0)[1];
        }

        Error error() throws Exception {
            return (Error) await("error");
        }
    }

    /** One recorder for every 002 handler type (the score lists have their own, below). */
    static class Rec extends Calls implements OnGetUserResponseHandler, OnGetUsersResponseHandler,
            OnCheckProfanityResponseHandler, OnAuthorizeTokenResponseHandler, OnGetAppDataResponseHandler,
            OnUpdateAppDataResponseHandler, OnDeleteAppDataResponseHandler, OnCheckBlacklistResponseHandler,
            OnIsBlockedUserResponseHandler, OnSendFriendInviteToEmailIfPossibleResponseHandler,
            OnGetLeaderboardResponseHandler, OnGetLeaderboardsResponseHandler, OnGetAllLeaderboardsResponseHandler,
            OnGetScoreResponseHandler, OnUpdateCurrentUserScoreResponseHandler,
            OnDeleteCurrentUserScoreResponseHandler, OnValidateGamerTagResponseHandler,
            OnValidateEmailResponseHandler, SendRemoteNotificationCallback, GetRemoteNotificationEnabledCallback,
            SetRemoteNotificationEnabledCallback, UserUpdatesService.UserUpdatesCallback,
            CpiService.CpiResponseHandler, LoginRegHandler.SocialLoginCallback, LoginRegHandler.ResetCallback,
            LoginRegHandler.LogoutCallback {
        /**
         * Many of these methods share one name, so the recorded name is coarse. Both list forms of
         * onComplete, and the boolean and String forms, all record "complete", and the value's
         * type tells the cases apart.
         */
        public void onError(Error e) { add("error", e); }
        public void onComplete(User u) { add("complete", u); }
        /**
         * The paged form records the two arguments together as an array, which tests unpack as
         * r[0] for the users and r[1] for the paging result.
         */
        public void onComplete(List<? extends User> u, PageOptionsResult r) { add("complete", new Object[] {u, r}); }
        public void onComplete(boolean b) { add("complete", b); }
        public void onComplete(String s) { add("complete", s); }
        public void onComplete(Map<String, String> m) { add("complete", m); }
        public void onComplete(List<String> keys) { add("complete", keys); }
        public void onComplete(PageOptionsResult r) { add("complete", r); }
        public void onComplete(RemoteNotificationResponse r) { add("complete", r); }
        public void onComplete() { add("complete", null); }
        public void onSuccess(GameLeaderboard l) { add("success", l); }
        public void onSuccess(List<GameLeaderboard> l) { add("success", l); }
        public void onSuccess(Score s) { add("success", s); }
        public void onSuccess() { add("success", null); }
        public void onValid() { add("valid", null); }
        public void onSuggestions(List<String> names) { add("suggestions", names); }
        /**
         * The status-based callbacks record the status with either a JSONArray or an Error. Tests
         * read the status at index 0 and the payload at index 1.
         */
        public void onResult(SimpleAPIStatus s, JSONArray a) { add("result", new Object[] {s, a}); }
        public void onResult(SimpleAPIStatus s, Error e) { add("result", new Object[] {s, e}); }
        /**
         * The login triple that LoginRegHandlerTest.session unpacks, and whose element 2 the
         * registration test reuses as a cookie store.
         */
        public void onLoginSuccess(SessionData d, Credentials c, CookieStore s) { add("login", new Object[] {d, c, s}); }
        public void onLoginError(Error e) { add("loginError", e); }
        /**
         * The pair from the new-user path of social login: an Error carrying the reason code, and
         * the suggested user data.
         */
        public void onNewUserData(Error e, UserData u) { add("newUser", new Object[] {e, u}); }
        public void onLogout() { add("logout", null); }
    }

    /**
     * A separate class is needed because onSuccess(List<Score>) and Rec's
     * onSuccess(List<GameLeaderboard>) erase to the same signature and cannot both be declared in
     * one class.
     */
    static class ScoresRec extends Calls implements OnGetTopScoresListResponseHandler,
            OnGetFriendsScoresListResponseHandler {
        public void onSuccess(List<Score> s) { add("success", s); }
        public void onError(Error e) { add("error", e); }
    }

    static String name(String base) {
        // The base, the next counter value, "y", and the last five digits of nanoTime. For
        // example, the third call name("me") gives something like "me3y48213". The counter alone
        // keeps names distinct within the JVM.
        return base + (++names) + "y" + System.nanoTime() % 100000;
    }

    static List<String> ids(List<?> users) {
        List<String> ids = new ArrayList<String>();
        for (Object u : users) {
            // Keeps input order, so tests can assert ranking and paging order. Elements that are
            // neither Score nor User would throw ClassCastException.
            ids.add(u instanceof Score ? ((Score) u).getUserId() : ((User) u).getId());
        }
        return ids;
    }

    @Before
    public void signedIn() throws Exception {
        // Order matters here. startSdk needs the server address set, signIn stores the session on
        // the activity it returns, and the provider and host come from the SDK that startSdk
        // initialized.
        server = StandIn.server();
        activity = StandIn.startSdk();
        me = StandIn.signIn(activity, name("me"));
        provider = RalnevanImpl.getInstance().newClientFactory();
        host = RalnevanImpl.getInstance().getAppConfig().getFirst();
        key = Ralnevan.getInstance().getAppKey();
    }

    @Test
    public void peopleAreFetchedCurrentByIdsAndOne() throws Exception {
        // Created directly on the server and never signed in, so it exists only as a lookup
        // target.
        Accounts.Player other = server.accounts.create(name("other"), "pw");
        Rec current = new Rec();
        CommonPeopleService.getCurrentUser(provider, host, key, current);
        assertEquals(me.id, ((User) current.await("complete")).getId());

        Rec byIds = new Rec();
        CommonPeopleService.getUsersByIds(Arrays.asList(me.id, other.id), provider, host, key, byIds);
        Object[] r = (Object[]) byIds.await("complete");
        // The ids are compared as sets because the order of a batch lookup is not asserted; the
        // paging total must count both users.
        assertEquals(new HashSet<String>(Arrays.asList(me.id, other.id)), new HashSet<String>(ids((List<?>) r[0])));
        assertEquals(2, ((PageOptionsResult) r[1]).getTotal());

        Rec one = new Rec();
        UserFetcher.getUser(provider, host, key, other.id, one);
        assertEquals(other.nickname, ((User) one.await("complete")).getNickname());
    }

    @Test
    public void friendsComeFromInvitesPagedAndFilteredByApp() throws Exception {
        Accounts.Player a = server.accounts.create(name("a"), "pw");
        Accounts.Player b = server.accounts.create(name("b"), "pw");
        // Only b is marked as having this app, which the getFriendsWithGame check below relies on.
        b.apps.add(StandIn.APP_KEY);
        for (Accounts.Player p : Arrays.asList(a, b)) {
            Rec invite = new Rec();
            // Each invite is sent as me, and the friends list is expected to hold a and b
            // afterwards, in the order they were invited.
            CommonPeopleService.sendFriendInviteToEmailIfPossible(p.id, provider, host, key, invite);
            invite.await("complete");
        }
        Rec all = new Rec();
        CommonPeopleService.getFriends(me.id, new PagingOption(1, 10), provider, host, key, all);
        assertEquals(Arrays.asList(a.id, b.id), ids((List<?>) ((Object[]) all.await("complete"))[0]));
        Rec page2 = new Rec();
        // PagingOption(2, 1) is expected to yield just b, the second friend. The result echoes
        // start 2, and its total stays 2, counting all friends rather than the page.
        CommonPeopleService.getFriends(me.id, new PagingOption(2, 1), provider, host, key, page2);
        Object[] r = (Object[]) page2.await("complete");
        assertEquals(Arrays.asList(b.id), ids((List<?>) r[0]));
        assertEquals(2, ((PageOptionsResult) r[1]).getStart());
        assertEquals(2, ((PageOptionsResult) r[1]).getTotal());
        Rec withGame = new Rec();
        CommonPeopleService.getFriendsWithGame(me.id, null, provider, host, key, withGame);
        // A null paging option is accepted here, and only b passes the app filter.
        assertEquals(Arrays.asList(b.id), ids((List<?>) ((Object[]) withGame.await("complete"))[0]));
    }

    @Test
    public void profanityAndTokenAuthorization() throws Exception {
        Rec clean = new Rec();
        ProfanityService.checkProfanity("good game", provider, host, key, clean);
        // onComplete(boolean) records a boxed Boolean, so true means the text passed the check and
        // false means it was flagged.
        assertEquals(true, clean.await("complete"));
        Rec bad = new Rec();
        ProfanityService.checkProfanity("Smeg off", provider, host, key, bad);
        assertEquals(false, bad.await("complete"));

        Rec auth = new Rec();
        // The token comes from the server itself. The authorized value is expected to begin with
        // "v-" and the signed-in player's id, which ties it to the current session.
        AuthorizationService.authorizeToken(server.social.newRequestToken(), provider, host, key, auth);
        assertTrue(((String) auth.await("complete")).startsWith("v-" + me.id));
    }

    @Test
    public void appDataIsStoredReadAndDeleted() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put("coins", "12");
        values.put("skin", "青"); // beyond Latin-1
        Rec put = new Rec();
        AppDataService.updateAppData(values, provider, host, key, put);
        // updateAppData completes with the keys it stored. They are compared as sets because their
        // order is not asserted.
        assertEquals(new HashSet<String>(values.keySet()), new HashSet<Object>((List<?>) put.await("complete")));
        Rec get = new Rec();
        AppDataService.getAppData(me.id, Arrays.asList("coins", "skin"), provider, host, key, get);
        // Both values must round-trip unchanged, including the non-Latin one.
        assertEquals(values, get.await("complete"));
        Rec del = new Rec();
        AppDataService.deleteAppData(Arrays.asList("skin"), provider, host, key, del);
        assertEquals(Arrays.asList("skin"), del.await("complete"));
        Rec left = new Rec();
        // A null key list is expected to return every remaining key, which after the delete is
        // only coins.
        AppDataService.getAppData(me.id, null, provider, host, key, left);
        assertEquals(Collections.singletonMap("coins", "12"), left.await("complete"));
    }

    @Test
    public void blacklistListsAndChecksBlockedUsers() throws Exception {
        String blocked = server.accounts.create(name("pest"), "pw").id;
        String fine = server.accounts.create(name("pal"), "pw").id;
        // The block is set up directly on the server, so only the read side of BlacklistService is
        // exercised.
        server.social.block(me.id, blocked);
        Rec list = new Rec();
        // With a null target and paging, the whole blacklist is listed. Each entry exposes the
        // blocked user under the "id" value.
        BlacklistService.checkBlacklist(me.id, null, new PagingOption(1, 5), provider, host, key, list);
        PageOptionsResult r = (PageOptionsResult) list.await("complete");
        assertEquals(1, r.getTotal());
        assertEquals(blocked, r.getEntries().get(0).getValues().get("id"));
        Rec notListed = new Rec();
        // With a target id and null paging, the call checks just that user, and a user who is not
        // blocked gives a total of 0.
        BlacklistService.checkBlacklist(me.id, fine, null, provider, host, key, notListed);
        assertEquals(0, ((PageOptionsResult) notListed.await("complete")).getTotal());

        Rec yes = new Rec();
        BlacklistService.isBlockedUser(me.id, blocked, provider, host, key, yes);
        assertEquals(true, yes.await("complete"));
        Rec no = new Rec();
        BlacklistService.isBlockedUser(me.id, fine, provider, host, key, no);
        assertEquals(false, no.await("complete"));
    }

    @Test
    public void leaderboardApiReadsDefinitionsAndKeepsScores() throws Exception {
        String lb = name("race");
        String lb2 = name("jump");
        server.social.addLeaderboard(key, lb, "Race");
        server.social.addLeaderboard(key, lb2, "Jump");
        List<String> fields = Arrays.asList("id", "title");
        Rec one = new Rec();
        LeaderboardApi.getLeaderboard(provider, host, key, lb, fields, one);
        assertEquals("Race", ((GameLeaderboard) one.await("success")).getTitle());
        Rec some = new Rec();
        LeaderboardApi.getLeaderboards(provider, host, key, Arrays.asList(lb, lb2), fields, some);
        // The server is shared by the JVM and may already hold leaderboards added earlier, so
        // getAllLeaderboards is only required to return at least these two.
        assertEquals(2, ((List<?>) some.await("success")).size());
        Rec all = new Rec();
        LeaderboardApi.getAllLeaderboards(provider, host, key, fields, all);
        assertTrue(((List<?>) all.await("success")).size() >= 2);

        // Three sign-ins in a row, with me signed in last, so the invite is sent as the new me.
        // The stranger is never invited.
        Accounts.Player friend = StandIn.signIn(activity, name("friend"));
        Accounts.Player stranger = StandIn.signIn(activity, name("stranger"));
        me = StandIn.signIn(activity, name("me"));
        Rec invite = new Rec();
        CommonPeopleService.sendFriendInviteToEmailIfPossible(friend.id, provider, host, key, invite);
        invite.await("complete");
        Object[][] submits = {{friend, 100.0}, {stranger, 300.0}, {me, 200.0}};
        for (Object[] s : submits) {
            // Switching the stored session before each submit makes each score count as that
            // player's own.
            StandIn.use(activity, (Accounts.Player) s[0]);
            Rec put = new Rec();
            LeaderboardApi.updateCurrentUserScore(provider, host, key, lb, (Double) s[1], put);
            // A delta of 0 requires the returned score to equal the submitted one exactly.
            assertEquals((Double) s[1], ((Score) put.await("success")).getScoreValue(), 0);
        }
        ScoresRec top = new ScoresRec();
        LeaderboardApi.getTopScoresList(provider, host, key, lb, fields, new PagingOption(1, 10), top);
        // Top scores are expected to be ordered highest first: 300 for the stranger, 200 for me,
        // 100 for the friend.
        assertEquals(Arrays.asList(stranger.id, me.id, friend.id), ids((List<?>) top.await("success")));
        ScoresRec friends = new ScoresRec();
        LeaderboardApi.getFriendsScoresList(provider, host, key, lb, fields, new PagingOption(1, 10), friends);
        // The loop ended with me's session stored. The friends list therefore covers me and the
        // invited friend but not the stranger, ordered 200 then 100.
        assertEquals(Arrays.asList(me.id, friend.id), ids((List<?>) friends.await("success")));
        Rec theirs = new Rec();
        LeaderboardApi.getScore(provider, host, key, lb, friend.id, fields, theirs);
        assertEquals(100, ((Score) theirs.await("success")).getScoreValue(), 0);

        Rec del = new Rec();
        // The delete applies to the stored session's player, me, so me's score is the one that
        // must then come back as 404.
        LeaderboardApi.deleteCurrentUserScore(provider, host, key, lb, del);
        del.await("success");
        Rec gone = new Rec();
        LeaderboardApi.getScore(provider, host, key, lb, me.id, fields, gone);
        assertEquals(404, gone.error().getCode());
        Rec nan = new Rec();
        LeaderboardApi.updateCurrentUserScore(provider, host, key, lb, Double.POSITIVE_INFINITY, nan);
        // calls is read without awaiting, so the rejection of an infinite score is expected to be
        // delivered with INVALID_DATA before updateCurrentUserScore returns.
        assertEquals(ErrorMap.INVALID_DATA.getCode(), ((Error) nan.calls.get(0)[1]).getCode());
    }

    @Test
    public void notificationsAndInvitesReachTheRecipientsUpdates() throws Exception {
        Accounts.Player friend = StandIn.signIn(activity, name("friend"));
        // Signing me in last makes me the sender of the notification and the invite; the friend is
        // their recipient.
        me = StandIn.signIn(activity, name("me"));
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.setMessage("Rematch?");
        Rec sent = new Rec();
        // This helper takes host, key and provider in a different order from the other services.
        RemoteNotificationHelper.sendRemoteNotification(friend.id, payload, host, key, provider, sent);
        assertEquals("Rematch?", ((RemoteNotificationResponse) sent.await("complete")).getPayload().getMessage());
        Rec invite = new Rec();
        CommonPeopleService.sendFriendInviteToEmailIfPossible(friend.id, provider, host, key, invite);
        invite.await("complete");
        // Each value is set and then read back, true first and false second, so the flag must
        // really change between the two reads.
        for (boolean on : new boolean[] {true, false}) {
            Rec set = new Rec();
            RemoteNotificationHelper.setRemoteNotificationEnabled(on, host, key, provider, set);
            set.await("complete");
            Rec get = new Rec();
            RemoteNotificationHelper.getRemoteNotificationEnabled(host, key, provider, get);
            assertEquals(on, get.await("complete"));
        }

        // The feed is read as the friend, the recipient of the notification and the invite sent
        // above.
        StandIn.use(activity, friend);
        Rec poll = new Rec();
        UserUpdatesService.getUserUpdates(provider, host, key, poll);
        Object[] r = (Object[]) poll.await("result");
        assertEquals(SimpleAPIStatus.success, r[0]);
        JSONArray updates = (JSONArray) r[1];
        // Exactly two updates are expected, in the order they were sent: the notification first,
        // then the friend invite.
        assertEquals(2, updates.length());
        assertEquals("notification", updates.getJSONObject(0).getString("type"));
        assertEquals("friend_invite", updates.getJSONObject(1).getString("type"));
        Rec again = new Rec();
        UserUpdatesService.getUserUpdates(provider, host, key, again);
        // A second poll is expected to be empty, so reading the updates consumes them.
        assertEquals(0, ((JSONArray) ((Object[]) again.await("result"))[1]).length());
    }

    @Test
    public void cpiPingIsRecordedAndAnErrorObjectComesBack() throws Exception {
        Rec ping = new Rec();
        CpiService.sendCpiRequest(provider, host, key, "install", "owner1", me.id, "organic", ping);
        assertEquals(SimpleAPIStatus.success, ((Object[]) ping.await("result"))[0]);
        // The server records the ping as the event name followed by the owner, user and CPI type
        // as query parameters. The "organic" type therefore shows up as cpitype=organic.
        assertTrue(server.social.cpiPings().contains("install?o=owner1&u=" + me.id + "&cpitype=organic"));
        Rec noType = new Rec();
        CpiService.sendCpiRequest(provider, host, key, "install", "owner1", me.id, null, noType);
        Object[] r = (Object[]) noType.await("result");
        // A null CPI type still arrives through onResult, with error status and a ServerError
        // carrying 400 as the payload.
        assertEquals(SimpleAPIStatus.error, r[0]);
        assertTrue(r[1] instanceof ServerError);
        assertEquals(400, ((Error) r[1]).getCode());
    }

    @Test
    public void serverErrorObjectsAndHttpFailuresReachTheHandlers() throws Exception {
        Rec unknownUser = new Rec();
        UserFetcher.getUser(provider, host, key, "nobody", unknownUser);
        Error e = unknownUser.error();
        // An error reported by the server reaches onError as a ServerError whose code is the
        // server's status, here 404.
        assertTrue(e instanceof ServerError);
        assertEquals(404, e.getCode());
        Rec unknownIds = new Rec();
        CommonPeopleService.getUsersByIds(Arrays.asList("nobody"), provider, host, key, unknownIds);
        assertEquals(404, unknownIds.error().getCode());
        Rec unknownRecipient = new Rec();
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.setMessage("hi");
        RemoteNotificationHelper.sendRemoteNotification("nobody", payload, host, key, provider, unknownRecipient);
        assertEquals(404, unknownRecipient.error().getCode());

        // HTTP 401 for a stale token
        SessionCredentials.getInstance(activity).setOAuthToken("stale");
        Rec stale = new Rec();
        CommonPeopleService.getCurrentUser(provider, host, key, stale);
        // The same rejected token surfaces differently per service: getCurrentUser reports
        // NETWORK_UNAVAILABLE, the notification flag reports UNAUTHORIZED, and user updates report
        // an error status through onResult.
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), stale.error().getCode());
        Rec staleFlag = new Rec();
        RemoteNotificationHelper.getRemoteNotificationEnabled(host, key, provider, staleFlag);
        assertEquals(ErrorMap.UNAUTHORIZED.getCode(), staleFlag.error().getCode());
        Rec staleUpdates = new Rec();
        UserUpdatesService.getUserUpdates(provider, host, key, staleUpdates);
        assertEquals(SimpleAPIStatus.error, ((Object[]) staleUpdates.await("result"))[0]);
        // Restores me's stored tokens so that the later requests in this test are signed validly
        // again.
        StandIn.use(activity, me);

        // no reply at all: a stand-in that has stopped
        PlatformServer gone = PlatformServer.start();
        String deadHost = gone.getAddress();
        // Starting and immediately stopping a second server gives an address with nothing
        // listening. Both blacklist calls must map the failed connection to NETWORK_UNAVAILABLE.
        gone.stop();
        Rec list = new Rec();
        BlacklistService.checkBlacklist(me.id, null, null, provider, deadHost, key, list);
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), list.error().getCode());
        Rec blocked = new Rec();
        BlacklistService.isBlockedUser(me.id, "x", provider, deadHost, key, blocked);
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), blocked.error().getCode());
    }

    @Test
    public void missingClientConfigurationIsReportedOnce() throws Exception {
        // A factory built by hand, with a fresh SessionCredentials and two null arguments, instead
        // of the SDK's configured one.
        ServiceProvider unconfigured = new OAuthClientFactory(new SessionCredentials(), null, null, key, "1.2", "1");
        Rec batch = new Rec();
        // Three ids that would need three requests must still produce only one error.
        CommonPeopleService.getUsersByIds(Arrays.asList(me.id, "b", "c"), unconfigured, host, key, batch);
        Rec one = new Rec();
        UserFetcher.getUser(unconfigured, host, key, me.id, one);
        Rec list = new Rec();
        BlacklistService.checkBlacklist(me.id, null, null, unconfigured, host, key, list);
        for (Rec r : Arrays.asList(batch, one, list)) {
            // The size is checked before awaiting, so each failure is expected to be delivered
            // exactly once before the service call returns.
            assertEquals(1, r.calls.size());
            assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode(), r.error().getCode());
        }
        Rec cpi = new Rec();
        CpiService.sendCpiRequest(unconfigured, host, key, "install", "o", me.id, "t", cpi);
        // CPI reports the same problem through onResult, with INVALID_CONFIGURATION rather than
        // RALNEVAN_NOT_INITIALIZED.
        assertEquals(ErrorMap.INVALID_CONFIGURATION.getCode(), ((Error) ((Object[]) cpi.await("result"))[1]).getCode());
        try {
            // getCurrentUser does not report this through its handler; the exception reaches the
            // caller.
            CommonPeopleService.getCurrentUser(unconfigured, host, key, new Rec());
            fail("no client without configuration");
        } catch (InvalidCredentialsConfigurationException expected) {
        }
    }

    @Test
    public void aBatchWithFailedUsersHearsOneError() throws Exception {
        Rec batch = new Rec();
        // Two unknown ids surround one valid id, and the whole batch must fail once with 404.
        CommonPeopleService.getUsersByIds(Arrays.asList("nobody", me.id, "nobody2"), provider, host, key, batch);
        assertEquals(404, batch.error().getCode());
        Rec later = new Rec();
        CommonPeopleService.getUsersByIds(Arrays.asList(me.id), provider, host, key, later);
        // The later request is awaited only to give any extra callbacks on the first batch time to
        // arrive before its size is checked.
        later.await("complete");
        assertEquals(1, batch.calls.size());
    }
}
