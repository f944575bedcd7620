/*
 * Stand-in for the platform's player accounts and sessions (part of the PlatformServer stand-in):
 * players, their passwords, linked social accounts and the tokens a session hands out, in memory,
 * and the endpoint POST /1/<appKey>/session that opens a session (by name or e-mail and password,
 * auth_token, or a linked social account; the 6th wrong password in a row for one name gets 503).
 */
package com.ralnevan.standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
    /** "type|social id" -> player. */
    private final Map<String, Player> socialLinks = new HashMap<String, Player>();
    /** Lower-cased login name -> wrong passwords in a row. */
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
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
     * (query parameters); unknown credentials get HTTP 401. A social_type/social_id pair opens the
     * linked player's session; an unlinked one gets error 106 (no player has the e-mail) or 117.
     */
    private void login(PlatformServer.Call call) throws Exception {
        Player p;
        if (call.query("social_type") != null) {
            p = linked(call.query("social_type"), call.query("social_id"));
            String email = call.query("email");
            if (p == null && byEmail(email) == null) {
                String name = email == null ? "" : email.replaceAll("@.*", "");
                call.reply(200, new JSONObject().put("success", false).put("error", 106)
                        .put("error_msg", "New user").put("gamertag", name).put("photo_url", "").put("fullname", ""));
                return;
            } else if (p == null) {
                call.error(117, "E-mail already registered");
                return;
            }
        } else if (call.query("auth_token") != null) {
            p = byAuthToken(call.query("auth_token"));
        } else {
            String name = String.valueOf(call.query("email") != null ? call.query("email") : call.query("gamertag"));
            p = call.query("email") != null ? byEmail(call.query("email")) : byName(call.query("gamertag"));
            if (p != null && !p.password.equals(call.query("password"))) {
                p = null;
                if (failed(name.toLowerCase()) >= 6) {
                    call.fail(503, "Too many failed login attempts");
                    return;
                }
            } else if (p != null) {
                synchronized (this) {
                    failures.remove(name.toLowerCase());
                }
            }
        }
        if (p == null) {
            call.reply(401, new JSONObject().put("success", false).put("error", 401)
                    .put("error_msg", "Unknown credentials"));
            return;
        }
        startSession(call, p);
    }

    /** Opens a new session for the player under the call's app key and answers it, with its cookie. */
    void startSession(PlatformServer.Call call, Player p) throws Exception {
        openSession(p).apps.add(call.arg(1));
        call.setCookie("session=" + p.authToken + "; Path=/");
        call.ok(p.session());
    }

    private synchronized int failed(String name) {
        failures.put(name, failures.getOrDefault(name, 0) + 1);
        return failures.get(name);
    }

    /** Links a social account to the player (registration). */
    synchronized void link(String type, String socialId, Player p) {
        socialLinks.put(type + "|" + socialId, p);
    }

    private synchronized Player linked(String type, String socialId) {
        return socialLinks.get(type + "|" + socialId);
    }

    /** Every player, in the order created. */
    synchronized List<Player> all() {
        return new ArrayList<Player>(players);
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
