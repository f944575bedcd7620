/*
 * Stand-in for the platform's sign-in profile host (GET /me?access_token=), part of the PlatformServer stand-in.
 * A test that opens a sign-in session (com.facebook.Session stand-in) stores the profile for its token here.
 */
package com.ralnevan.standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileHost {
    private final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();

    ProfileHost(PlatformServer server) {
        server.route("GET", "/me", new PlatformServer.Endpoint() {
            @Override
            public void handle(PlatformServer.Call call) throws Exception {
                JSONObject profile = profile(call.query("access_token"));
                if (profile == null) {
                    // This stub's error holds only a message. The real /me error also carries a
                    // type and a numeric code.
                    call.reply(400, new JSONObject().put("error", new JSONObject().put("message", "Invalid access token")));
                } else {
                    call.ok(profile);
                }
            }
        });
    }

    /** Test-side setup: the signed-in person's profile (id, email, birthday, first_name, last_name) for a token. */
    public synchronized void store(String accessToken, JSONObject profile) {
        profiles.put(accessToken, profile);
    }

    private synchronized JSONObject profile(String accessToken) {
        return accessToken == null ? null : profiles.get(accessToken);
    }
}
