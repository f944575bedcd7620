/*
 * Holds the consumer key and secret, fixed at construction, plus four session tokens that
 * setFromJSON fills and clearTokens empties. The class is Serializable. clone makes a shallow
 * copy, and because Strings are immutable, the copy's tokens can be replaced or cleared without
 * touching the original.
 */
package com.ralnevan.ww.android.network.util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consumer key and secret of the game, plus the tokens a login hands out.
 */
public class Credentials implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  private String consumerKey;
  private String consumerSecret;
  private String authToken;
  private String oauthToken;
  private String oauthSecret;
  private String oauth2Token;

  public Credentials(String consumerKey, String consumerSecret) {
    this.consumerKey = consumerKey;
    this.consumerSecret = consumerSecret;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Unreachable because the class implements Cloneable, so an AssertionError marks it as
      // impossible.
      throw new AssertionError(e);
    }
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public String getConsumerSecret() {
    return consumerSecret;
  }

  /**
   * Null and the empty string both count as absent, as in hasOAuthToken.
   */
  public boolean hasAuth_Token() {
    return authToken != null && authToken.length() > 0;
  }

  public String getAuth_token() {
    return authToken;
  }

  public boolean hasOAuthToken() {
    return oauthToken != null && oauthToken.length() > 0;
  }

  public String getOAuthToken() {
    return oauthToken;
  }

  public String getOAuthSecret() {
    return oauthSecret;
  }

  public String getOAuth2Token() {
    return oauth2Token;
  }

  /**
   * Leaves the consumer key and secret in place.
   */
  public void clearTokens() {
    authToken = null;
    oauthToken = null;
    oauthSecret = null;
    oauth2Token = null;
  }

  /**
   * Takes the four tokens of a session reply; a missing one throws.
   */
  public void setFromJSON(JSONObject json) throws JSONException {
    // All four values are read before any field is set, so a missing key throws and leaves the
    // earlier tokens unchanged.
    String auth = json.getString("auth_token");
    String token = json.getString("oauth_token");
    String secret = json.getString("oauth_secret");
    String token2 = json.getString("oauth2_token");
    authToken = auth;
    oauthToken = token;
    oauthSecret = secret;
    oauth2Token = token2;
  }
}
