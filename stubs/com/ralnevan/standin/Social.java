/*
 * Stand-in for the platform's social endpoints (/1/<appKey>/opensocial/..., oauth/authorize, registration and friends), part of the PlatformServer stand-in.
 * People and friends, friend invites, leaderboards and scores, app data, the word check, request-token
 * authorization, remote notifications and their opt-in flag, user updates, blacklists, CPI pings,
 * GET session, registration, name validation and password reset. State is in memory, per app key
 * where the platform keeps it per app.
 */
package com.ralnevan.standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Social {
    /** Words the text check refuses, in any case. */
    private static final String[] WORDS = {"frak", "smeg", "gorram"};

    private final Accounts accounts;
    /** appKey -> leaderboard id -> definition. */
    private final Map<String, Map<String, JSONObject>> leaderboards = new HashMap<String, Map<String, JSONObject>>();
    /** appKey|leaderboard id -> user id -> score value. */
    private final Map<String, Map<String, Double>> scores = new HashMap<String, Map<String, Double>>();
    /** appKey|user id -> key -> value. */
    private final Map<String, Map<String, String>> appData = new HashMap<String, Map<String, String>>();
    /** appKey|user id of the users who turned remote notifications on. */
    private final Set<String> notificationsOn = new HashSet<String>();
    /** Request token -> verifier, null until authorized (then only by the same user). */
    private final Map<String, String> requestTokens = new HashMap<String, String>();
    /** Invites as "from|to". */
    private final Set<String> invites = new HashSet<String>();
    /** Owner id -> blocked user ids. */
    private final Map<String, List<String>> blacklists = new HashMap<String, List<String>>();
    /** User id -> updates not yet polled. */
    private final Map<String, JSONArray> updates = new HashMap<String, JSONArray>();
    private final List<String> cpiPings = new ArrayList<String>();
    private final List<String> passwordResets = new ArrayList<String>();
    private int notificationCount;

    Social(PlatformServer server) {
        accounts = server.accounts;
        String p = "/1/([^/]+)/";
        String people = p + "opensocial/people/";
        server.route("GET", people + "@me/@self", call -> {
            Accounts.Player me = me(call);
            if (me != null) {
                call.ok(user(me, call.arg(1)));
            }
        });
        server.route("GET", people + "([^/]+)/@self", this::users);
        server.route("GET", people + "([^/]+)/@friends", this::friends);
        server.route("GET", people + "([^/]+)", call -> {
            Accounts.Player u = accounts.byId(call.arg(2));
            if (u == null) {
                call.error(404, "No such user");
            } else {
                call.ok(user(u, call.arg(1)));
            }
        });
        server.route("POST", p + "opensocial/friend_invite/@me/@self", this::invite);

        String lb = p + "opensocial/leaderboards/@app";
        server.route("GET", lb, call -> call.ok(new JSONObject().put("entry",
                new JSONArray(boards(call.arg(1)).values()))));
        server.route("GET", lb + "/([^/]+)", this::leaderboard);
        server.route("GET", lb + "/([^/]+)/@me/(@all|@friends)", this::scoreList);
        server.route("GET", lb + "/([^/]+)/([^/]+)/@self", this::score);
        server.route("PUT", lb + "/([^/]+)/([^/]+)/@self", this::score);
        server.route("DELETE", lb + "/([^/]+)/([^/]+)/@self", this::score);

        String data = p + "opensocial/appdata/@me/@self/@app";
        server.route("GET", data, this::appData);
        server.route("POST", data, this::appData);
        server.route("DELETE", data, this::appData);

        server.route("GET", p + "opensocial/ngword", call -> {
            String text = String.valueOf(call.query("data")).toLowerCase();
            boolean valid = true;
            for (String w : WORDS) {
                valid &= !text.contains(w);
            }
            call.ok(new JSONObject().put("valid", valid));
        });
        server.route("POST", p + "oauth/authorize", this::authorize);

        String rn = p + "opensocial/remote_notification/";
        server.route("POST", rn + "@app/@all/([^/]+)", this::notification);
        for (String method : new String[] {"GET", "PUT", "DELETE"}) {
            server.route(method, rn + "@me/@self/@app", this::notificationsFlag);
        }
        server.route("GET", p + "opensocial/user_updates/@me/@self", call -> {
            Accounts.Player me = me(call);
            if (me != null) {
                JSONArray list;
                synchronized (this) {
                    list = updates.remove(me.id);
                }
                call.ok(new JSONObject().put("updates", list == null ? new JSONArray() : list));
            }
        });
        server.route("GET", p + "opensocial/blacklist/([^/]+)/@all", call -> blacklist(call, false));
        server.route("GET", p + "opensocial/blacklist/([^/]+)/@all/([^/]+)", call -> blacklist(call, true));
        server.route("GET", p + "cpi/(.+)", call -> {
            if (call.query("cpitype") == null || call.query("cpitype").length() == 0) {
                call.error(400, "cpitype missing");
                return;
            }
            synchronized (this) {
                cpiPings.add(call.arg(2) + "?o=" + call.query("o") + "&u=" + call.query("u")
                        + "&cpitype=" + call.query("cpitype"));
            }
            call.ok(new JSONObject().put("success", true));
        });

        server.route("GET", p + "session", call -> {
            String cookie = String.valueOf(call.header("Cookie"));
            int at = cookie.indexOf("session=");
            String token = at < 0 ? "" : cookie.substring(at + 8).split(";")[0].trim();
            if (accounts.byAuthToken(token) == null) {
                call.fail(401, "No session");
            } else {
                call.ok(new JSONObject());
            }
        });
        server.route("POST", p + "registration", this::register);
        server.route("POST", p + "validation", this::validate);
        server.route("POST", p + "password_reset", call -> {
            String email = call.query("email");
            synchronized (this) {
                passwordResets.add(String.valueOf(email));
            }
            if (accounts.byEmail(email) == null) {
                call.error(404, "No such e-mail");
            } else {
                call.ok(new JSONObject().put("success", true));
            }
        });
    }

    // ---- test-side setup (no SDK call creates these) ----

    /** Defines a leaderboard of the app. */
    public synchronized JSONObject addLeaderboard(String appKey, String id, String title) throws Exception {
        String now = now();
        JSONObject def = new JSONObject().put("id", id).put("appId", appKey).put("title", title)
                .put("scoreFormat", "numeric").put("scorePrecision", 0).put("iconUrl", "")
                .put("allowLowerScore", true).put("reverse", false).put("archived", false)
                .put("defaultScore", 0).put("published", now).put("updated", now);
        boards(appKey).put(id, def);
        return def;
    }

    /** A request token the platform handed to some client, for the authorize endpoint. */
    public synchronized String newRequestToken() {
        String token = "rt" + (requestTokens.size() + 1) + "-" + System.nanoTime();
        requestTokens.put(token, null);
        return token;
    }

    /** Puts target on owner's blacklist. */
    public synchronized void block(String ownerId, String targetId) {
        blacklists.computeIfAbsent(ownerId, k -> new ArrayList<String>()).add(targetId);
    }

    /** The CPI pings received, as "path?o=..&u=..&cpitype=..". */
    public synchronized List<String> cpiPings() {
        return new ArrayList<String>(cpiPings);
    }

    /** The e-mails password resets were asked for. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<String>(passwordResets);
    }

    // ---- endpoints ----

    /** The signing player; answers HTTP 401 and gives null when there is none. */
    private static Accounts.Player me(PlatformServer.Call call) throws Exception {
        Accounts.Player me = call.player();
        if (me == null) {
            call.reply(401, new JSONObject().put("success", false).put("error", 401)
                    .put("error_msg", "Unknown or missing oauth_token"));
        }
        return me;
    }

    private static JSONObject user(Accounts.Player u, String appKey) throws Exception {
        return new JSONObject().put("id", u.id).put("nickname", u.nickname).put("displayName", u.nickname)
                .put("thumbnailUrl", "").put("hasApp", u.apps.contains(appKey)).put("ageRestricted", false)
                .put("age", 0);
    }

    /** The paged form; start (1-based) and count come from the query, all from 1 when absent. */
    private static JSONObject page(List<?> all, String count, String start) throws Exception {
        int from = start == null ? 1 : Math.max(1, Integer.parseInt(start));
        int n = count == null ? all.size() : Integer.parseInt(count);
        List<?> cut = all.subList(Math.min(all.size(), from - 1), Math.min(all.size(), from - 1 + n));
        return new JSONObject().put("itemsPerPage", n).put("totalResults", all.size()).put("startIndex", from)
                .put("entry", new JSONArray(cut));
    }

    private void users(PlatformServer.Call call) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String id : call.arg(2).split(",")) {
            Accounts.Player u = accounts.byId(id);
            if (u != null) {
                found.add(user(u, call.arg(1)));
            }
        }
        if (found.isEmpty()) {
            call.error(404, "No such users");
        } else {
            call.ok(page(found, null, null));
        }
    }

    private synchronized boolean areFriends(String a, String b) {
        return invites.contains(a + "|" + b) || invites.contains(b + "|" + a);
    }

    private void friends(PlatformServer.Call call) throws Exception {
        String of = call.arg(2);
        Accounts.Player owner = "@me".equals(of) ? call.player() : accounts.byId(of);
        if (owner == null) {
            call.error(404, "No such user");
            return;
        }
        boolean withApp = "hasApp".equals(call.query("filterBy"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Accounts.Player u : accounts.all()) {
            if (areFriends(owner.id, u.id) && (!withApp || u.apps.contains(call.arg(1)))) {
                found.add(user(u, call.arg(1)));
            }
        }
        call.ok(page(found, call.query("count"), call.query("startIndex")));
    }

    private void invite(PlatformServer.Call call) throws Exception {
        Accounts.Player me = me(call);
        if (me == null) {
            return;
        }
        Accounts.Player to = accounts.byId(new JSONObject(call.body()).optString("recipient_id"));
        if (to == null) {
            call.error(404, "No such user");
            return;
        }
        synchronized (this) {
            invites.add(me.id + "|" + to.id);
            update(to.id, new JSONObject().put("type", "friend_invite").put("from", me.id));
        }
        call.ok(new JSONObject().put("success", true));
    }

    private synchronized void update(String userId, JSONObject u) {
        updates.computeIfAbsent(userId, k -> new JSONArray()).put(u);
    }

    private synchronized Map<String, JSONObject> boards(String appKey) {
        return leaderboards.computeIfAbsent(appKey, k -> new LinkedHashMap<String, JSONObject>());
    }

    private void leaderboard(PlatformServer.Call call) throws Exception {
        String ids = call.arg(2);
        Map<String, JSONObject> defs = boards(call.arg(1));
        if (!ids.contains(",")) {
            if (defs.containsKey(ids)) {
                call.ok(defs.get(ids));
            } else {
                call.error(404, "No such leaderboard");
            }
            return;
        }
        JSONArray entry = new JSONArray();
        for (String id : ids.split(",")) {
            if (defs.containsKey(id)) {
                entry.put(defs.get(id));
            }
        }
        call.ok(new JSONObject().put("entry", entry));
    }

    /** The leaderboard's scores, highest first, each with its rank. */
    private synchronized List<JSONObject> ranked(String appKey, String lbId) throws Exception {
        List<Map.Entry<String, Double>> list = new ArrayList<Map.Entry<String, Double>>(
                scores.computeIfAbsent(appKey + "|" + lbId, k -> new HashMap<String, Double>()).entrySet());
        Collections.sort(list, (a, b) -> Double.compare(b.getValue(), a.getValue()));
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Map.Entry<String, Double> e : list) {
            double v = e.getValue();
            out.add(new JSONObject().put("uid", lbId + ":" + e.getKey()).put("userId", e.getKey()).put("value", v)
                    .put("displayValue", v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v))
                    .put("rank", out.size() + 1));
        }
        return out;
    }

    private void scoreList(PlatformServer.Call call) throws Exception {
        Accounts.Player me = me(call);
        if (me == null) {
            return;
        }
        List<JSONObject> list = ranked(call.arg(1), call.arg(2));
        if ("@friends".equals(call.arg(3))) {
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext();) {
                String id = it.next().getString("userId");
                if (!id.equals(me.id) && !areFriends(me.id, id)) {
                    it.remove();
                }
            }
        }
        JSONObject page = page(list, call.query("count"), call.query("startIndex"));
        call.ok(new JSONObject().put("entry", page.get("entry")));
    }

    private void score(PlatformServer.Call call) throws Exception {
        String app = call.arg(1);
        String lbId = call.arg(2);
        String who = call.arg(3);
        Accounts.Player me = null;
        if ("@me".equals(who) || !"GET".equals(call.method())) {
            if (!"@me".equals(who)) {
                call.error(400, "Only @me may be changed");
                return;
            }
            if ((me = me(call)) == null) {
                return;
            }
            who = me.id;
        }
        if (!boards(app).containsKey(lbId)) {
            call.error(404, "No such leaderboard");
            return;
        }
        Map<String, Double> board;
        synchronized (this) {
            board = scores.computeIfAbsent(app + "|" + lbId, k -> new HashMap<String, Double>());
            if ("PUT".equals(call.method())) {
                board.put(who, new JSONObject(call.body()).getDouble("value"));
            } else if ("DELETE".equals(call.method())) {
                board.remove(who);
            }
        }
        if ("DELETE".equals(call.method())) {
            call.ok(new JSONObject().put("success", true));
            return;
        }
        for (JSONObject s : ranked(app, lbId)) {
            if (s.getString("userId").equals(who)) {
                call.ok(s);
                return;
            }
        }
        call.error(404, "No score");
    }

    private void appData(PlatformServer.Call call) throws Exception {
        Accounts.Player me = me(call);
        if (me == null) {
            return;
        }
        String fields = call.query("fields");
        List<String> keys = new ArrayList<String>();
        if (fields != null && fields.length() > 0) {
            Collections.addAll(keys, fields.split(","));
        }
        synchronized (this) {
            Map<String, String> data = appData.computeIfAbsent(call.arg(1) + "|" + me.id,
                    k -> new LinkedHashMap<String, String>());
            if ("POST".equals(call.method())) {
                JSONObject body = new JSONObject(call.body());
                for (Iterator<String> it = body.keys(); it.hasNext();) {
                    String k = it.next();
                    data.put(k, body.getString(k));
                }
            } else if ("DELETE".equals(call.method())) {
                data.keySet().removeAll(keys);
            } else {
                JSONObject mine = new JSONObject();
                for (Map.Entry<String, String> e : data.entrySet()) {
                    if (keys.isEmpty() || keys.contains(e.getKey())) {
                        mine.put(e.getKey(), e.getValue());
                    }
                }
                JSONObject entry = new JSONObject();
                if (mine.length() > 0) {
                    entry.put(me.id, mine);
                }
                call.ok(new JSONObject().put("entry", entry));
                return;
            }
        }
        call.ok(new JSONObject().put("success", true));
    }

    private void authorize(PlatformServer.Call call) throws Exception {
        String token = call.query("oauth_token");
        Accounts.Player me = call.player();
        synchronized (this) {
            if (me == null || token == null || !requestTokens.containsKey(token)) {
                call.error(401, "Unknown request token");
                return;
            }
            String verifier = "v-" + me.id + "-" + Integer.toHexString(token.hashCode());
            if (requestTokens.get(token) != null && !verifier.equals(requestTokens.get(token))) {
                call.fail(403, "Token authorized by another user");
                return;
            }
            requestTokens.put(token, verifier);
            call.ok(new JSONObject().put("success", true).put("oauth_verifier", verifier));
        }
    }

    private void notification(PlatformServer.Call call) throws Exception {
        Accounts.Player me = me(call);
        if (me == null) {
            return;
        }
        Accounts.Player to = accounts.byId(call.arg(2));
        String payload = call.form().get("payload");
        if (to == null) {
            call.error(404, "No such recipient");
        } else if (payload == null) {
            call.error(400, "payload missing");
        } else {
            JSONObject sent;
            synchronized (this) {
                sent = new JSONObject().put("id", String.valueOf(++notificationCount)).put("published", now())
                        .put("payload", new JSONObject(payload));
                update(to.id, new JSONObject(sent.toString()).put("type", "notification").put("from", me.id));
            }
            call.ok(sent);
        }
    }

    private void notificationsFlag(PlatformServer.Call call) throws Exception {
        Accounts.Player me = me(call);
        if (me == null) {
            return;
        }
        String key = call.arg(1) + "|" + me.id;
        synchronized (this) {
            if ("GET".equals(call.method())) {
                call.ok(new JSONObject().put("enabled", notificationsOn.contains(key)));
                return;
            } else if ("PUT".equals(call.method())) {
                notificationsOn.add(key);
            } else {
                notificationsOn.remove(key);
            }
        }
        call.ok(new JSONObject().put("success", true));
    }

    private void blacklist(PlatformServer.Call call, boolean oneTarget) throws Exception {
        List<String> blocked;
        synchronized (this) {
            blocked = new ArrayList<String>(blacklists.getOrDefault(call.arg(2), new ArrayList<String>()));
        }
        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (String id : blocked) {
            entries.add(new JSONObject().put("id", id));
        }
        if (oneTarget) {
            if (blocked.contains(call.arg(3))) {
                call.ok(new JSONObject().put("id", call.arg(3)));
            } else {
                call.reply(404, new JSONObject().put("Error",
                        new JSONObject().put("Code", 404).put("Message", "Not Found")));
            }
            return;
        }
        call.ok(page(entries, call.query("count"), call.query("start")));
    }

    private void register(PlatformServer.Call call) throws Exception {
        String name = call.query("user[gamertag]");
        String email = call.query("user[email]");
        String password = call.query("user[password]");
        if (name == null || name.length() == 0 || password == null
                || !password.equals(call.query("user[password_confirmation]"))) {
            call.error(400, "Gamertag empty or passwords differ");
            return;
        }
        if (accounts.byName(name) != null || accounts.byEmail(email) != null) {
            call.error(409, "Gamertag or e-mail taken");
            return;
        }
        Accounts.Player p = accounts.create(name, password);
        p.email = email;
        p.optIn = "1".equals(call.query("user[opt_in]"));
        if (call.query("social_account[social_type]") != null) {
            accounts.link(call.query("social_account[social_type]"), call.query("social_account[social_id]"), p);
        }
        accounts.startSession(call, p);
    }

    private void validate(PlatformServer.Call call) throws Exception {
        String value = call.query("value");
        if (value == null || value.length() == 0) {
            call.error(400, "Empty value");
        } else if ("email".equals(call.query("field"))) {
            if (!value.contains("@")) {
                call.error(400, "Not an e-mail");
            } else if (accounts.byEmail(value) != null) {
                call.error(409, "E-mail taken");
            } else {
                call.ok(new JSONObject().put("success", true));
            }
        } else if (accounts.byName(value) == null) {
            call.ok(new JSONObject().put("success", true));
        } else {
            JSONArray free = new JSONArray();
            for (int i = 1; free.length() < 3; i++) {
                if (accounts.byName(value + i) == null) {
                    free.put(value + i);
                }
            }
            call.ok(new JSONObject().put("success", false).put("suggestions", free));
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
