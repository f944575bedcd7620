package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.standin.Accounts;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.io.File;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** A signed-in player of StandIn.APP_KEY, whose currency is "Gems", and the steps the bank tests share. */
public abstract class BankTestBase {
    static final String APP = StandIn.APP_KEY;
    /** The currency icon: the bundled coin picture, as a URL the button can open. */
    static final String ICON = new File("src/main/res/drawable/ralnevan_coin_white.png").toURI().toString();
    /**
     * The counter is static, so tags keep rising across every test in the JVM and are never
     * reused.
     */
    private static int count;

    PlatformServer server;
    Activity activity;
    Accounts.Player player;
    /** Makes names unique in this JVM (the stand-in keeps its state across tests). */
    String tag;

    @Before
    public void signIn() throws Exception {
        server = StandIn.server();
        activity = StandIn.startSdk();
        // Pre-increment makes the first tag "t1". The player name and gift codes come from it, so
        // no two tests sign in the same player or redeem the same code.
        tag = "t" + (++count);
        player = StandIn.signIn(activity, "banker-" + tag);
        server.bank.currency(APP, "Gems", ICON);
    }

    /** A test that fails with a web dialog open must not leave it running for the next one. */
    @After
    public void endDialog() {
        if (RalnevanWebManager.isRunning()) {
            RalnevanWebManager.finish(DismissableAPIStatus.dismiss, null, null);
        }
    }

    /** The arguments of a callback, once it has run. */
    static final class Got {
        /**
         * volatile, because the callback may set this on another thread while await polls it.
         */
        volatile Object[] v;

        void set(Object... args) {
            // A second call fails the test at once rather than overwriting the first arguments.
            if (v != null) {
                throw new AssertionError("callback ran twice");
            }
            v = args;
        }

        Got await() throws Exception {
            StandIn.await("callback", () -> v != null);
            return this;
        }

        Object get(int i) {
            return v[i];
        }

        int code(int i) {
            return ((Error) v[i]).getCode();
        }
    }

    /** Credits the player through a gift code, as the game would. */
    void fund(int amount) throws Exception {
        // The amount is part of the code, so a test may fund twice with different amounts; tag t3
        // funding 50 gives "fund-t3-50".
        String code = "fund-" + tag + "-" + amount;
        server.bank.giftCode(APP, code, amount);
        Got got = new Got();
        Service.giftASC(code, (s, e, n) -> got.set(s, e, n));
        assertEquals(SimpleAPIStatus.success, got.await().get(0));
    }

    /** The web dialog just opened, its page loaded (started and finished, as the host reports it). */
    static WebView page() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Reports the start with the URL the dialog last loaded. Progress 100 then stands for the
        // finished load.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        return web;
    }

    /** The page calls ngcore://... */
    static void pageCalls(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The next javascript:respondToWeb(...) the page receives. */
    static String reply(WebView web) throws Exception {
        StandIn.await("page reply", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:"));
        String url = shadowOf(web).getLastLoadedUrl();
        // Clearing the last URL makes the next reply wait for a new javascript: URL instead of
        // returning this one again.
        web.loadUrl("about:blank");
        return url;
    }

    /** The REV line the analytics endpoint received for this event and transaction. */
    JSONObject revLine(String evid, String transactionId) throws Exception {
        JSONObject[] found = new JSONObject[1];
        StandIn.await(evid + " line", () -> {
            for (JSONObject line : server.analytics.lines(evid)) {
                JSONObject payload = line.optJSONObject("evpl");
                // With a null transactionId any line of the event matches. Otherwise the payload's
                // JSON text must contain the id. The last match wins.
                if (transactionId == null || payload != null && payload.toString().contains(transactionId)) {
                    found[0] = line;
                }
            }
            return found[0] != null;
        });
        assertEquals("REV", found[0].getString("evcl"));
        return found[0];
    }

}
