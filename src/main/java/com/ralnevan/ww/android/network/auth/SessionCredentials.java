/*
 * Process-wide session credentials, cached in a static instance that is loaded once from the
 * private "session" SharedPreferences file. The first getInstance call fills the persisted tokens,
 * identity fields and cookie from storage. After that, setters change only memory until save
 * writes those same fields back with a synchronous commit. Objects made with new, as
 * OAuthClientFactory.create does, are separate from the cached one and start with empty strings
 * and a null cookie.
 */
package com.ralnevan.ww.android.network.auth;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionCredentials {
    /**
     * consumerKey, consumerSecret and verifier are neither loaded nor saved, so they reset to empty after
     * a restart.
     */
    private String consumerKey = "";
    private String consumerSecret = "";
    private String authToken = "";
    private String oauthToken = "";
    private String oauthSecret = "";
    private String verifier = "";
    private String oauth2Token = "";
    private String userId = "";
    private String nickname = "";
    private String facebookId = "";

    /**
     * Unlike the other fields, this one starts null on a new object; getInstance loads it as ""
     * when nothing is stored.
     */
    private String cookie;

    /**
     * Cached object created and filled by the first getInstance call.
     */
    private static SessionCredentials instance;

    /**
     * The context is used only on the first call; later calls return the cached object whatever
     * context is passed.
     */
    public static SessionCredentials getInstance(Context context) {
        if (instance == null) {
            instance = new SessionCredentials();
            SharedPreferences settings = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            instance.authToken = settings.getString("auth_token", "");
            instance.cookie = settings.getString("cookie", "");
            instance.oauthToken = settings.getString("oauth_token", "");
            instance.oauthSecret = settings.getString("oauth_secret", "");
            instance.oauth2Token = settings.getString("oauth2_token", "");
            instance.userId = settings.getString("user_id", "");
            instance.nickname = settings.getString("nickname", "");
            instance.facebookId = settings.getString("facebookId", "");
        }
        return instance;
    }

    /**
     * Writes back every field that getInstance loads, under the same keys. A null cookie removes
     * its key, which then reloads as "". commit blocks until the write finishes.
     */
    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("auth_token", authToken);
        editor.putString("cookie", cookie);
        editor.putString("oauth_token", oauthToken);
        editor.putString("oauth_secret", oauthSecret);
        editor.putString("oauth2_token", oauth2Token);
        editor.putString("user_id", userId);
        editor.putString("nickname", nickname);
        editor.putString("facebookId", facebookId);
        editor.commit();
    }

    public String getConsumerKey() {
        return consumerKey;
    }
    /**
     * @param consumerKey The consumerKey to set.
     */
    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    /**
     * @return Returns the consumerSecret.
     */
    public String getConsumerSecret() {
        return consumerSecret;
    }
    /**
     * @param consumerSecret The consumerSecret to set.
     */
    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    /**
     * @return Returns the oauthToken. 
     */
    public String getOAuthToken() {
         return oauthToken;
    }

    /** 
     * @param oauthToken The oauthToken to set. 
     */ 
    public void setOAuthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    /** 
     * @return Returns the oauthSecret.
     */
    public String getOAuthSecret() {
        return oauthSecret;
    }

    /** 
     * @param oauthSecret The oauthSecret to set. 
     */
    public void setOAuthSecret(String oauthSecret) {
        this.oauthSecret = oauthSecret;
    }
    

    /**
     * Read by OAuthHttpClient only when it is built for OAuth version 2.
     */
    public String getOAuth2Token(){
        return oauth2Token;
    }

    public void setOAuth2Token(String token){
        oauth2Token = token;
    }


    /** 
     * @return Returns the authToken.
     */ 
    public String getAuthToken() {
        return authToken;
    }

    /** 
     * @param authToken The authToken to set. 
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    
    public String getNickname() {
        return nickname;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * OAuthHttpClient sends this as the Cookie header on OAuth 1 requests when it is non-empty.
     */
    public String getCookie() {
        return cookie;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    /**
     * verifier has no setter, so it stays at its initial empty string.
     */
    public String getVerifier() {
        return verifier;
    }
}
