package com.ralnevan.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.standin.Accounts;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.ww.android.network.auth.SessionCredentials;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** The stand-in server shared by the tests of one JVM, and the steps every test repeats. */
public final class StandIn {
    public static final String APP_KEY = "testgame";
    /**
     * Started once and shared by every test in the JVM; nothing here stops it, so accounts and
     * data from earlier tests stay on it.
     */
    private static PlatformServer server;

    private StandIn() {
    }

    /** The stand-in, started on first use; ralnevan.server points at it. */
    public static synchronized PlatformServer server() throws Exception {
        if (server == null) {
            server = PlatformServer.start();
        }
        System.setProperty("ralnevan.server", server.getAddress());
        return server;
    }

    /** A game's Activity that has started the SDK in SANDBOX mode against the stand-in. */
    public static Activity startSdk() throws Exception {
        server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(activity, ServerMode.SANDBOX, APP_KEY, "1.2", "consumer-key", "consumer-secret");
        return activity;
    }

    /**
     * A new player with an open session, stored in the SDK's session credentials as the login
     * page's saveAuthCredential stores them.
     */
    public static Accounts.Player signIn(Context context, String nickname) throws Exception {
        // Both server() calls return the same instance; every player made here has the password
        // "secret".
        Accounts.Player p = server().accounts.openSession(server().accounts.create(nickname, "secret"));
        use(context, p);
        return p;
    }

    /** Makes p the SDK's signed-in user, with the tokens of its open session. */
    public static void use(Context context, Accounts.Player p) {
        SessionCredentials sc = SessionCredentials.getInstance(context);
        sc.setUserId(p.id);
        sc.setNickname(p.nickname);
        sc.setAuthToken(p.authToken);
        sc.setOAuthToken(p.oauthToken);
        sc.setOAuthSecret(p.oauthSecret);
        sc.setOAuth2Token(p.oauth2Token);
        sc.save(context);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline. Each pass idles the main looper so callbacks posted to it run, then
        // sleeps to let background work progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
