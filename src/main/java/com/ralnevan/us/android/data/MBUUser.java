package com.ralnevan.us.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user with the account fields of a native login (gamertag, email, opt-in), plus the store of
 * the guest credentials (SharedPreferences "ralnevan_guest", keys "nickname" and "password").
 */
public class MBUUser extends User {
    /**
     * The guest store is static and per app, not tied to any MBUUser instance.
     */
    private static final String GUEST_PREFS = "ralnevan_guest";
    private static final String GUEST_NICKNAME = "nickname";
    private static final String GUEST_PASSWORD = "password";

    /**
     * Defaults are empty strings and false, so a user made by fromJson alone returns these rather
     * than null.
     */
    private String gamertag = "";
    private String email = "";
    private boolean optIn = false;

    public MBUUser() {
    }

    public static MBUUser fromJson(JSONObject dataObject) {
        MBUUser result = new MBUUser();
        result.setFromJson(dataObject);
        result.setJsonObject(dataObject);
        return result;
    }

    /**
     * As fromJson, plus the profile keys gamertag, email and optin of a session reply.
     */
    public static MBUUser fromProfileJSON(JSONObject dataObject) throws JSONException {
        // optString and optBoolean give "" and false for missing keys, so absent profile keys
        // leave the defaults instead of throwing.
        MBUUser result = fromJson(dataObject);
        result.setGamertag(dataObject.optString(Field.GAMERTAG.getKey()));
        result.setEmail(dataObject.optString(Field.EMAIL.getKey()));
        result.setOptIn(dataObject.optBoolean(Field.OPTIN.getKey()));
        return result;
    }

    public String getGamertag() {
        return gamertag;
    }

    public void setGamertag(String gamertag) {
        this.gamertag = gamertag;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isOptIn() {
        return optIn;
    }

    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

    private static SharedPreferences guestPrefs(Context context) {
        return context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE);
    }

    /** The stored login name (the guest nickname), or null if none is stored. */
    public static String getStoredUsername(Context context) {
        return getGuestNickname(context);
    }

    /** The stored login password (the guest password), or null if none is stored. */
    public static String getStoredPassword(Context context) {
        return getGuestPassword(context);
    }

    /**
     * Returns null, not an empty string, when nothing is stored.
     */
    public static String getGuestNickname(Context context) {
        return guestPrefs(context).getString(GUEST_NICKNAME, null);
    }

    public static String getGuestPassword(Context context) {
        return guestPrefs(context).getString(GUEST_PASSWORD, null);
    }

    public static void setGuestNickname(Context context, String nickname) {
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        guestPrefs(context).edit().putString(GUEST_NICKNAME, nickname).commit();
    }

    public static void setGuestPassword(Context context, String password) {
        guestPrefs(context).edit().putString(GUEST_PASSWORD, password).commit();
    }

    public static void clearGuestCredentials(Context context) {
        // Both keys are removed in one commit, so they go together.
        guestPrefs(context).edit().remove(GUEST_NICKNAME).remove(GUEST_PASSWORD).commit();
    }
}
