package com.ralnevan.global.android.social.util;

/**
 * A social network account (type, id, token) sent as social_type, social_id, social_token.
 */
public class SocialAccount {
    private final String type;
    private final String id;
    private final String token;

    /**
     * All three fields are final, so an account is fixed once built. Values are stored as given,
     * including null.
     */
    public SocialAccount(String type, String id, String token) {
        this.type = type;
        this.id = id;
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
