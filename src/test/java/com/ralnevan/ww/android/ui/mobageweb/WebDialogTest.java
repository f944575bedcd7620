package com.ralnevan.ww.android.ui.mobageweb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.RalnevanNotifications;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.standin.Accounts;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.auth.SessionCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The web dialogs as a game opens them, with the test acting as the page. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
    @After
    public void closeLeftOpen() {
        Page.closeLeftOpen();
    }

    /** What a callback received: status, error and the rest. */
    private final Object[] got = new Object[5];

    /**
     * Fails with ClassCastException unless the callback passed the SDK's Error type.
     */
    private static int code(Object error) {
        return ((Error) error).getCode();
    }

    @Test
    public void loginPageSavesTheSessionAndReportsSuccess() throws Exception {
        PlatformServer server = StandIn.server();
        Activity activity = StandIn.startSdk();
        // The account gets a server session without the SDK being signed in; the login page then
        // supplies those credentials.
        Accounts.Player p = server.accounts.openSession(server.accounts.create("web-login", "pw"));
        HashMap<String, String> extra = new HashMap<String, String>();
        // Page.params decodes with URLDecoder, which turns '+' into a space, so getting "x+y z"
        // back shows the dialog sent '+' as %2B.
        extra.put("a key", "x+y z");
        extra.put("k+2", "v/w");
        Service.executeLoginWithParams(activity, extra, (s, e) -> { got[0] = s; got[1] = e; });

        Page page = Page.open();
        assertEquals(server.getAddress(), page.url.getAuthority());
        // The login path is app key, SDK version, OS release and device model, in that order.
        assertEquals(Arrays.asList("login", StandIn.APP_KEY, Ralnevan.getInstance().getSDKVersion(),
                Build.VERSION.RELEASE, Build.MODEL), page.url.getPathSegments());
        Map<String, String> params = page.params();
        assertEquals("x+y z", params.get("a key"));
        assertEquals("v/w", params.get("k+2"));
        assertNotNull(params.get("locale"));

        // saveAuthCredential answers with an empty object. The cookie is encoded because its value
        // holds '='.
        assertEquals(0, page.call("saveAuthCredential", "1", "userId=" + p.id + "&userNickname=" + p.nickname
                + "&authToken=" + p.authToken + "&oauthToken=" + p.oauthToken + "&oauthSecret=" + p.oauthSecret
                + "&oauth2Token=" + p.oauth2Token + "&facebookId=fb" + p.id + "&cookie=" + Page.enc("session=" + p.authToken)
                + "&guestNickname=guest7&guestPassword=pw7").length());
        assertEquals("200", page.status);
        SessionCredentials sc = SessionCredentials.getInstance(activity);
        assertEquals(p.oauth2Token, sc.getOAuth2Token());
        assertEquals(p.oauthToken, sc.getOAuthToken());
        assertEquals("session=" + p.authToken, sc.getCookie());
        assertEquals("guest7", MBUUser.getGuestNickname(activity));
        assertEquals("pw7", MBUUser.getGuestPassword(activity));
        assertEquals("fb" + p.id, sc.getFacebookId());
        // The current-user request is sent with the saved credentials, so it resolves to the
        // player whose tokens were stored.
        People.getCurrentUser((s, e, user) -> got[2] = user); // signed with the saved tokens
        StandIn.await("current user", () -> got[2] != null);
        assertEquals(p.id, ((User) got[2]).getId());

        final List<String> seen = new ArrayList<String>();
        Observer o = AuthNotifications.UserLogin.addObserver(n -> seen.add(n.name()));
        try {
            page.call("sendNotification", "2", "type=UserLogin");
        } finally {
            NotificationCenter.__private.getInstance().removeObserver(o);
        }
        assertEquals("200", page.status);
        assertEquals(Arrays.asList("UserLogin"), seen);

        // An empty guest nickname also clears the stored guest password.
        page.call("saveAuthCredential", "3", "guestNickname=");
        assertNull(MBUUser.getGuestPassword(activity));
        // values arrive encoded, reserved characters included
        page.call("saveAuthCredential", "4", "userNickname=" + Page.enc("50% & more=+1"));
        assertEquals("50% & more=+1", sc.getNickname());

        page.close("status=success");
        assertEquals(CancelableAPIStatus.success, got[0]);
        assertNull(got[1]);
    }

    @Test
    public void loginLogoutAndUpgradeMapTheirCloses() throws Exception {
        Activity activity = StandIn.startSdk();
        Service.executeLogin(activity, (s, e) -> { got[0] = s; got[1] = e; });
        // Dismissing the login page maps to cancel, not error.
        Page.open().close("status=dismiss");
        assertEquals(CancelableAPIStatus.cancel, got[0]);

        // Names and values are paired by index, so campaign=spring is added to the login URL.
        Service.executeLoginWithParams(activity, Arrays.asList("campaign"), Arrays.asList("spring"), (s, e) -> got[0] = s);
        Page page = Page.open();
        assertEquals("spring", page.params().get("campaign"));
        page.close("status=error&error=10001");
        assertEquals(CancelableAPIStatus.error, got[0]);

        Service.executeLogout(activity, (s, e) -> { got[0] = s; got[1] = e; });
        page = Page.open();
        assertEquals("logout", page.url.getPathSegments().get(0));
        page.close("status=success");
        assertEquals(SimpleAPIStatus.success, got[0]);
        Service.executeLogout(activity, (s, e) -> { got[0] = s; got[1] = e; });
        // A dismissed logout is reported as an error with code 60002, not as cancel.
        Page.open().close("status=dismiss");
        assertEquals(SimpleAPIStatus.error, got[0]);
        assertEquals(60002, code(got[1])); // the user cancelled

        Auth.executeUserUpgrade(activity, (s, e) -> { got[0] = s; got[1] = e; });
        page = Page.open();
        assertEquals("userUpgrade", page.url.getPathSegments().get(0));
        // The numeric error from the close query is passed through as the Error code.
        page.close("status=error&error=10001");
        assertEquals(CancelableAPIStatus.error, got[0]);
        assertEquals(10001, code(got[1]));

        Auth.executeUserUpgradeWithParams(activity, Arrays.asList("from"), Arrays.asList("guest"), (s, e) -> got[0] = s);
        page = Page.open();
        assertEquals("guest", page.params().get("from"));
        page.close("status=success");
        assertEquals(CancelableAPIStatus.success, got[0]);
    }

    @Test
    public void communityProfileBankAndPromotionScreens() throws Exception {
        Activity activity = StandIn.startSdk();
        Service.showCommunityUI(activity, (s, e) -> got[0] = s);
        // The community callback reports success as soon as the dialog is requested, before the
        // page closes.
        assertEquals(DismissableAPIStatus.success, got[0]);
        Page page = Page.open();
        assertEquals("community", page.url.getPathSegments().get(0));
        page.close("status=success");

        User user = new User();
        user.setId("1234");
        Service.openUserProfile(activity, user);
        page = Page.open();
        assertEquals("profile", page.url.getPathSegments().get(0));
        assertEquals("1234", page.params().get("userId"));
        page.close("status=dismiss");

        Accounts.Player p = StandIn.signIn(activity, "web-profile");
        // The id-only variant does a network step first, so its callback arrives later; it already
        // reports dismiss while the page is still open.
        Service.openUserProfile(activity, p.id, (s, e) -> got[1] = s);
        StandIn.await("profile by id", () -> got[1] != null);
        assertEquals(Service.IOpenUserProfileCallback.APIStatus.dismiss, got[1]);
        page = Page.open();
        assertEquals(p.id, page.params().get("userId"));
        page.close("status=dismiss");

        Service.openBankDialog(activity, (s, e) -> got[1] = s);
        assertEquals(SimpleAPIStatus.success, got[1]);
        page = Page.open();
        assertEquals("bank", page.url.getPathSegments().get(0));
        page.close("status=dismiss");

        // Promotion names become query keys and the types become their values, paired by index.
        Service.showPromotions(activity, Arrays.asList("spring sale", "p+2"), Arrays.asList("banner", "popup"),
                (s, e) -> { got[2] = s; got[3] = e; });
        page = Page.open();
        assertEquals("promotions", page.url.getPathSegments().get(0));
        assertEquals("banner", page.params().get("spring sale"));
        assertEquals("popup", page.params().get("p+2"));
        page.close("status=dismiss");
        assertEquals(DismissableAPIStatus.dismiss, got[2]);
        assertNull(got[3]);
    }

    /** The close parameters as WM.handleResult reads them, through the promotions callback that passes them on. */
    @Test
    public void closeParametersGiveStatusAndError() throws Exception {
        Activity activity = StandIn.startSdk();
        // Each row holds the close query, the expected status name and the expected error code, or
        // null for no Error.
        String[][] cases = {
            {"status=success&error=10002", "error", "10002"},  // a numeric error wins over the status
            {"status=error&error=98765", "error", "10005"},    // a code ErrorMap lacks
            {"status=error&error=abc", "error", "10005"},      // a code that is no number
            {"status=error", "error", null},
            {"result=ok", "error", "100002"},                  // no status
        };
        for (String[] c : cases) {
            Service.showPromotions(activity, Arrays.asList("p"), Arrays.asList("t"), (s, e) -> { got[0] = s; got[1] = e; });
            // Each case opens a fresh promotions dialog, because closing ends the previous one.
            Page.open().close(c[0]);
            // The close query is the assertion message, so a failure names its case.
            assertEquals(c[0], DismissableAPIStatus.valueOf(c[1]), got[0]);
            assertEquals(c[0], c[2], got[1] == null ? null : String.valueOf(code(got[1])));
        }
    }

    @Test
    public void facebookStatusPageReportsItsCloseParameters() throws Exception {
        Activity activity = StandIn.startSdk();
        Service.checkFacebookStatus(activity, (s, e, userId, fbId, token) -> {
            got[0] = s; got[1] = e; got[2] = userId; got[3] = fbId; got[4] = token; });
        Page page = Page.open();
        assertEquals("checkFacebook", page.url.getPathSegments().get(0));
        page.close("status=success&userId=1001&facebookId=fb77&accessToken=tok77");
        // Compares all five slots, including the user id, Facebook id and token taken from the
        // close query.
        assertEquals(Arrays.asList(SimpleAPIStatus.success, null, "1001", "fb77", "tok77"), Arrays.asList(got));

        // This callback fills only two slots, so slots 2 to 4 keep the values from the first
        // check.
        Service.checkFacebookStatus(activity, (s, e, userId, fbId, token) -> { got[0] = s; got[1] = e; });
        Page.open().close("status=dismiss");
        assertEquals(SimpleAPIStatus.error, got[0]);
        assertEquals(10001, code(got[1]));
    }

    @Test
    public void oneDialogAtATimeVisibilityResultsAndDestroy() throws Exception {
        Activity activity = StandIn.startSdk();
        final List<Boolean> visible = new ArrayList<Boolean>();
        // Records the visibility flag of every RalnevanUIVisible notification, in order.
        Observer o = RalnevanNotifications.RalnevanUIVisible.addObserver(
                n -> visible.add(((RalnevanNotifications.RalnevanUIVisible) n).getVisible()));
        try {
            // With no dialog running, request code 7 is not handled.
            assertFalse(Ralnevan.handleActivityResult(7, Activity.RESULT_OK, new Intent()));
            Service.executeLogin(activity, (s, e) -> { got[0] = s; got[1] = e; });
            Page page = Page.open();
            assertEquals(Arrays.asList(true), visible);

            // A second login while one dialog is running fails at once with 60001 and opens no new
            // dialog.
            Service.executeLoginWithParams(activity, Arrays.asList("k"), Arrays.asList("v"), (s, e) -> { got[2] = s; got[3] = e; });
            assertEquals(CancelableAPIStatus.error, got[2]);
            assertEquals(60001, code(got[3]));
            assertSame(page.dialog, ShadowDialog.getLatestDialog());
            // With the dialog running, the same result is consumed.
            assertTrue(Ralnevan.handleActivityResult(7, Activity.RESULT_OK, new Intent()));

            // Destroying the SDK ends the running dialog: its callback gets error 10005, the
            // manager stops, and visibility goes false.
            Ralnevan.getInstance().onDestroy();
            assertEquals(CancelableAPIStatus.error, got[0]);
            assertEquals(10005, code(got[1]));
            assertFalse(RalnevanWebManager.isRunning());
            assertEquals(Arrays.asList(true, false), visible);
            page.dialog.dismiss();
        } finally {
            NotificationCenter.__private.getInstance().removeObserver(o);
        }
    }

    @Test
    public void loadErrorBeforeCapabilitiesShowsTheAlertThenReports10002() throws Exception {
        Activity activity = StandIn.startSdk();
        Service.executeLogin(activity, (s, e) -> { got[0] = s; got[1] = e; });
        Page page = Page.open();
        // Before getCapabilities, a load error hides the dialog without calling back yet.
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -2, "host lookup", page.url.toString());
        assertFalse(page.dialog.isShowing());
        assertNull(got[0]);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Unavailable", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Only the alert's neutral button delivers error 10002 to the callback and stops the
        // manager.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the tasks the click posted to the main looper before the callback is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(CancelableAPIStatus.error, got[0]);
        assertEquals(10002, code(got[1]));
        assertFalse(RalnevanWebManager.isRunning());
    }
}
