/*
 * Drives LoginRegHandler against the shared PlatformServer the way a game does. Each test builds a
 * handler on the SDK's client factory, the app config host and the app key, issues a command with
 * a SocialServicesTest.Rec as its callback, and blocks in Rec.await until the first callback
 * arrives. The before-method must run first, because handler() reads the activity and host it
 * sets. The server lives for the whole JVM, so every test uses fresh names from
 * SocialServicesTest.name to keep accounts apart. The last test swaps in a factory that always
 * throws, to check that each queued command still reports exactly one error.
 */
package com.ralnevan.ww.android.social;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.ServiceClientFactory;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native login and registration through LoginRegHandler on the SDK's own client factory. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegHandlerTest {
    private PlatformServer server;
    private Activity activity;
    private String host;

    @Before
    public void started() throws Exception {
        server = StandIn.server();
        activity = StandIn.startSdk();
        // The host is read only after startSdk, which initializes the SDK instance whose app
        // config supplies it; the first element is the social host that every command here
        // targets.
        host = RalnevanImpl.getInstance().getAppConfig().getFirst();
    }

    /** The handler a game builds: the SDK's client factory, the social host, the app key. */
    LoginRegHandler handler(ServiceClientFactory factory, List<LoginRegHandler.LoginCallback> listeners,
            List<LoginRegHandler.LogoutCallback> logouts) throws Exception {
        // The login and logout lists are listeners that hear logins and logouts in addition to the
        // per-call callback, as the registration test checks with its global and logout recorders.
        return new LoginRegHandler(activity, new Credentials("consumer-key", "consumer-secret"), factory, "client",
                "device-1", host, Ralnevan.getInstance().getAppKey(), "consumer-secret", "android", listeners, logouts);
    }

    /**
     * Each call creates a new client factory, so separate handlers in one test meet only through
     * the session stored in SessionCredentials on the activity. The autoLogin call on a second
     * handler relies on this.
     */
    LoginRegHandler handler() throws Exception {
        return handler(RalnevanImpl.getInstance().newClientFactory(),
                Collections.<LoginRegHandler.LoginCallback>emptyList(),
                Collections.<LoginRegHandler.LogoutCallback>emptyList());
    }

    /**
     * The email is built from the gamertag, so later steps can log in by either value and reuse
     * the address for validateEmail and requestPasswordReset; "pw1" is the password the login test
     * sends.
     */
    static MBUUser newUser(String gamertag) {
        MBUUser u = new MBUUser();
        u.setGamertag(gamertag);
        u.setEmail(gamertag + "@mail.test");
        u.setPassword("pw1");
        u.setOptIn(true);
        return u;
    }

    static SessionData session(SocialServicesTest.Rec rec) throws Exception {
        // Requires the first recorded call to be "login" and takes element 0 of the (SessionData,
        // Credentials, CookieStore) triple that Rec.onLoginSuccess records.
        return (SessionData) ((Object[]) rec.await("login"))[0];
    }

    @Test
    public void registrationSignsLaterCallsAsTheNewUserUntilLogout() throws Exception {
        SocialServicesTest.Rec global = new SocialServicesTest.Rec();
        SocialServicesTest.Rec logout = new SocialServicesTest.Rec();
        LoginRegHandler lrh = handler(RalnevanImpl.getInstance().newClientFactory(),
                Arrays.<LoginRegHandler.LoginCallback>asList(global),
                Arrays.<LoginRegHandler.LogoutCallback>asList(logout));
        String name = SocialServicesTest.name("reg");
        SocialServicesTest.Rec reg = new SocialServicesTest.Rec();
        lrh.registerUser(newUser(name), reg);
        SessionData data = session(reg);
        assertEquals(name, data.user.getGamertag());
        assertTrue(data.user.isOptIn());
        // Proves the listener given to the constructor also hears a registration login, not only
        // the callback passed to registerUser.
        global.await("login");
        SessionCredentials sc = SessionCredentials.getInstance(activity);
        assertEquals(data.user.getId(), sc.getUserId());

        SocialServicesTest.Rec current = new SocialServicesTest.Rec();
        // Uses a new factory rather than the handler's, so the request can only be signed as the
        // new user through the credentials registration stored.
        CommonPeopleService.getCurrentUser(RalnevanImpl.getInstance().newClientFactory(), host,
                StandIn.APP_KEY, current);
        assertEquals(data.user.getId(), ((User) current.await("complete")).getId());

        SocialServicesTest.Rec anon = new SocialServicesTest.Rec();
        // Element 2 of the recorded login triple is the registration's CookieStore.
        // registerAnonymous is handed it, and the server's answer is expected to be an empty JSON
        // object.
        lrh.registerAnonymous((CookieStore) ((Object[]) reg.await("login"))[2], new ResponseHandler() {
            @Override
            public void onResponse(String body) {
                anon.add("response", body);
            }
        });
        assertEquals("{}", anon.await("response"));

        lrh.logout();
        logout.await("logout");
        // Logout leaves the stored id and OAuth token as empty strings, not null.
        assertEquals("", sc.getUserId());
        assertEquals("", sc.getOAuthToken());
        SocialServicesTest.Rec auto = new SocialServicesTest.Rec();
        lrh.autoLogin(auto);
        // With no stored token, autoLogin reports through onLoginError with NO_AUTH_TOKEN.
        assertEquals(ErrorMap.NO_AUTH_TOKEN.getCode(), ((Error) auto.await("loginError")).getCode());
    }

    @Test
    public void loginByGamertagOrEmailThenAutoLoginAndTheErrors() throws Exception {
        String name = SocialServicesTest.name("log");
        SocialServicesTest.Rec reg = new SocialServicesTest.Rec();
        // A throwaway handler registers the account; its id is the reference that every later
        // login must return.
        handler().registerUser(newUser(name), reg);
        String id = session(reg).user.getId();

        LoginRegHandler lrh = handler();
        // The gamertag and the email address must both resolve to the same account id.
        for (String login : Arrays.asList(name, name + "@mail.test")) {
            SocialServicesTest.Rec rec = new SocialServicesTest.Rec();
            lrh.loginWithUsername(login, "pw1", rec);
            assertEquals(id, session(rec).user.getId());
        }
        SocialServicesTest.Rec auto = new SocialServicesTest.Rec();
        // A brand-new handler's autoLogin succeeds only because the preceding loginWithUsername
        // stored that session in SessionCredentials.
        handler().autoLogin(auto);
        assertEquals(id, session(auto).user.getId());

        // Six wrong passwords in a row: attempts 1 to 5 are expected to fail with
        // NETWORK_UNAVAILABLE, and attempt 6 with TOO_MANY_FAILED_LOGIN_ATTEMPTS. For example,
        // attempt 5 gives 5 < 6, so it expects the network code.
        for (int attempt = 1; attempt <= 6; attempt++) {
            SocialServicesTest.Rec wrong = new SocialServicesTest.Rec();
            lrh.loginWithUsername(name, "nope", wrong);
            Error e = (Error) wrong.await("loginError");
            assertEquals(attempt < 6 ? ErrorMap.NETWORK_UNAVAILABLE.getCode()
                    : ErrorMap.TOO_MANY_FAILED_LOGIN_ATTEMPTS.getCode(), e.getCode());
        }
    }

    @Test
    public void socialLoginOffersNewUserDataThenLogsInOnceRegistered() throws Exception {
        LoginRegHandler lrh = handler();
        // The nanoTime suffix keeps this social id unknown to the shared server, so the first
        // login must take the new-user path.
        SocialAccount account = new SocialAccount("facebook", "fb" + System.nanoTime(), "tok");
        String name = SocialServicesTest.name("soc");
        SocialServicesTest.Rec fresh = new SocialServicesTest.Rec();
        lrh.loginWithSocialAccount(account, name + "@mail.test", null, null, fresh);
        // An unknown social account answers through onNewUserData instead of a login. It carries
        // error code 106 and user data whose username is expected to equal name, the part of the
        // given email before the @.
        Object[] r = (Object[]) fresh.await("newUser");
        assertEquals(106, ((Error) r[0]).getCode());
        assertEquals(name, ((UserData) r[1]).getUsername());

        SocialServicesTest.Rec reg = new SocialServicesTest.Rec();
        // Once registerSocialUser links the account to a new user, the same social login returns
        // that user's session.
        lrh.registerSocialUser(newUser(name), account, reg);
        String id = session(reg).user.getId();
        SocialServicesTest.Rec known = new SocialServicesTest.Rec();
        lrh.loginWithSocialAccount(account, name + "@mail.test", null, null, known);
        assertEquals(id, session(known).user.getId());
        SocialServicesTest.Rec taken = new SocialServicesTest.Rec();
        lrh.loginWithSocialAccount(new SocialAccount("facebook", "other", "t"), name + "@mail.test", null, null, taken);
        // A different social id paired with an already registered email also takes the new-user
        // path, with code 117 rather than a login.
        assertEquals(117, ((Error) ((Object[]) taken.await("newUser"))[0]).getCode());
    }

    @Test
    public void namesAreValidatedAndPasswordResetsRequested() throws Exception {
        String name = SocialServicesTest.name("val");
        SocialServicesTest.Rec reg = new SocialServicesTest.Rec();
        LoginRegHandler lrh = handler();
        lrh.registerUser(newUser(name), reg);
        session(reg);

        SocialServicesTest.Rec free = new SocialServicesTest.Rec();
        // An unused gamertag is answered through onValid. The registered one gets exactly three
        // suggestions, the name with 1, 2 and 3 appended.
        lrh.validateGamertag(name + "new", free);
        free.await("valid");
        SocialServicesTest.Rec taken = new SocialServicesTest.Rec();
        lrh.validateGamertag(name, taken);
        assertEquals(Arrays.asList(name + "1", name + "2", name + "3"), taken.await("suggestions"));
        SocialServicesTest.Rec empty = new SocialServicesTest.Rec();
        lrh.validateGamertag("", empty);
        // An empty gamertag fails through onError with 400; Rec.error() also asserts that the
        // first call was "error".
        assertEquals(400, empty.error().getCode());
        SocialServicesTest.Rec email = new SocialServicesTest.Rec();
        lrh.validateEmail(name + "@other.test", email);
        email.await("valid");
        SocialServicesTest.Rec usedEmail = new SocialServicesTest.Rec();
        lrh.validateEmail(name + "@mail.test", usedEmail);
        assertEquals(409, usedEmail.error().getCode());

        SocialServicesTest.Rec reset = new SocialServicesTest.Rec();
        lrh.requestPasswordReset(name + "@mail.test", reset);
        reset.await("success");
        // passwordResets() lists the addresses the server accepted, so this proves the request
        // reached it rather than only that the callback fired.
        assertTrue(server.social.passwordResets().contains(name + "@mail.test"));
        SocialServicesTest.Rec unknown = new SocialServicesTest.Rec();
        lrh.requestPasswordReset("nobody@mail.test", unknown);
        assertEquals(404, unknown.error().getCode());
    }

    @Test
    public void withoutAClientEveryCommandHearsOneErrorAndTheQueueMovesOn() throws Exception {
        // The lambda's seven parameters match the factory method. Throwing
        // InvalidCredentialsConfigurationException on every request means no command can obtain a
        // client.
        ServiceClientFactory broken = (c, s, id, v, k, sec, p) -> {
            throw new InvalidCredentialsConfigurationException();
        };
        LoginRegHandler lrh = handler(broken, Collections.<LoginRegHandler.LoginCallback>emptyList(),
                Collections.<LoginRegHandler.LogoutCallback>emptyList());
        SocialServicesTest.Rec reg = new SocialServicesTest.Rec();
        SocialServicesTest.Rec social = new SocialServicesTest.Rec();
        SocialServicesTest.Rec reset = new SocialServicesTest.Rec();
        SocialServicesTest.Rec login = new SocialServicesTest.Rec();
        // All four commands are issued back to back without waiting. Each must still reach its own
        // callback, which shows that one failure does not stall the commands queued behind it.
        lrh.registerUser(newUser("x"), reg);
        lrh.registerSocialUser(newUser("y"), new SocialAccount("facebook", "1", "t"), social);
        lrh.requestPasswordReset("x@mail.test", reset);
        lrh.loginWithUsername("x", "pw", login);
        for (SocialServicesTest.Rec rec : Arrays.asList(reg, social, login)) {
            // The size is checked before await, so each error is expected to have been delivered
            // exactly once by the time the commands return.
            assertEquals(1, rec.calls.size());
            assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode(), ((Error) rec.await("loginError")).getCode());
        }
        // The reset callback has no loginError; its single failure arrives through onError and is
        // read with error().
        assertEquals(1, reset.calls.size());
        assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode(), reset.error().getCode());
    }
}
