/*
 * Stand-in for the platform's player accounts and sessions (part of the PlatformServer stand-in):
 * players, their passwords and the tokens a session hands out, in memory, and the endpoint
 * POST /1/<appKey>/session that opens a session.
 */
package com.ralnevan.standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accounts {
    /** One player. Tokens are empty until a session is opened. */
    public static class Player {
        public final String id;
        public String nickname;
        public String gamertag;
        public String email;
        public String password;
        public boolean optIn;
        public String authToken = "";
        public String oauthToken = "";
        public String oauthSecret = "";
        public String oauth2Token = "";
        /** The app keys this player has had a session under. */
        public final Set<String> apps = new HashSet<String>();

        Player(String id, String nickname, String password) {
            this.id = id;
            this.nickname = nickname;
            this.gamertag = nickname;
            this.password = password;
        }

        /** The session answer: the four tokens of the current session and the profile. */
        public JSONObject session() throws JSONException {
            JSONObject profile = new JSONObject().put("id", id).put("nickname", nickname)
                    .put("gamertag", gamertag).put("email", email == null ? "" : email).put("optin", optIn);
            return new JSONObject().put("auth_token", authToken).put("oauth_token", oauthToken)
                    .put("oauth_secret", oauthSecret).put("oauth2_token", oauth2Token)
                    .put("profile", profile).put("messages", new JSONArray());
        }
    }

    private final List<Player> players = new ArrayList<Player>();
    private final SecureRandom random = new SecureRandom();

    Accounts(PlatformServer server) {
        server.route("POST", "/1/([^/]+)/session", new PlatformServer.Endpoint() {
            @Override
            public void handle(PlatformServer.Call call) throws Exception {
                login(call);
            }
        });
    }

    /**
     * Opens a session for the player named by gamertag or email and password, or by auth_token
     * (query parameters); unknown credentials get HTTP 401.
     */
    private void login(PlatformServer.Call call) throws Exception {
        Player p;
        if (call.query("auth_token") != null) {
            p = byAuthToken(call.query("auth_token"));
        } else {
            p = call.query("email") != null ? byEmail(call.query("email")) : byName(call.query("gamertag"));
            if (p != null && !p.password.equals(call.query("password"))) {
                p = null;
            }
        }
        if (p == null) {
            call.reply(401, new JSONObject().put("success", false).put("error", 401)
                    .put("error_msg", "Unknown credentials"));
            return;
        }
        openSession(p).apps.add(call.arg(1));
        call.setCookie("session=" + p.authToken + "; Path=/");
        call.ok(p.session());
    }

    /** Adds a player; ids are numbers counted from 1001. */
    public synchronized Player create(String nickname, String password) {
        Player p = new Player(String.valueOf(1001 + players.size()), nickname, password);
        players.add(p);
        return p;
    }

    /** Opens a new session for the player: fresh tokens replace the old ones. */
    public synchronized Player openSession(Player p) {
        p.authToken = newToken();
        p.oauthToken = newToken();
        p.oauthSecret = newToken();
        p.oauth2Token = newToken();
        return p;
    }

    public Player byId(String id) {
        return find(id, p -> p.id);
    }

    public Player byName(String gamertag) {
        return find(gamertag, p -> p.gamertag);
    }

    public Player byEmail(String email) {
        return find(email, p -> p.email);
    }

    public Player byAuthToken(String token) {
        return find(token, p -> p.authToken);
    }

    public Player byOAuthToken(String token) {
        return find(token, p -> p.oauthToken);
    }

    public Player byOAuth2Token(String token) {
        return find(token, p -> p.oauth2Token);
    }

    /** The player whose field equals the value (names and e-mails in any case); none for an empty value. */
    private synchronized Player find(String value, Function<Player, String> field) {
        for (Player p : players) {
            if (value != null && value.length() > 0 && value.equalsIgnoreCase(field.apply(p))) {
                return p;
            }
        }
        return null;
    }

    private String newToken() {
        return new java.math.BigInteger(128, random).toString(16);
    }
}
