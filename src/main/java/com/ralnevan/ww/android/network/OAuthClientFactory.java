/*
 * Holds the session, visit and app identification values once and passes them to each
 * OAuthHttpClient it builds. createClient signs with the stored SessionCredentials under the
 * chosen OAuth version. create builds a fresh SessionCredentials from a Credentials object and
 * always uses version 1. Both paths go through the OAuthHttpClient constructor, so both throw
 * InvalidCredentialsConfigurationException when the consumer key or secret is missing or empty.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

public final class OAuthClientFactory
  implements ClientFactory
{
  private String sessionId;
  private String appName;
  private String appVersion;
  private String ralnevanVersion;
  /**
   * Credentials used by createClient; create ignores them and signs with its own copy.
   */
  private SessionCredentials credentials;
  private String storeVisitId;
  
  public OAuthClientFactory(SessionCredentials credentials, String sessionId, String storeVisitId, String appName, String appVersion, String ralnevanVersion)
  {
    this.credentials = credentials;
    this.sessionId = sessionId;
    this.appName = appName;
    this.appVersion = appVersion;
    this.ralnevanVersion = ralnevanVersion;
    this.storeVisitId = storeVisitId;
  }
  
  public OAuthHttpClient createClient(int oauthVersion) throws InvalidCredentialsConfigurationException
  {
    return new OAuthHttpClient(credentials, oauthVersion, sessionId, storeVisitId, appName, appVersion, ralnevanVersion);
  }
  
  /**
   * A social (OAuth 1) client signing with the given credentials instead of the stored session.
   * clientId, storeVisitId, appKey, appSecret and platform are not used; the headers come from
   * this factory.
   */
  public ServiceClient create(Credentials creds, CookieStore cookieStore, String clientId, String storeVisitId,
    String appKey, String appSecret, String platform) throws InvalidCredentialsConfigurationException
  {
    SessionCredentials signing = new SessionCredentials();
    signing.setConsumerKey(creds.getConsumerKey());
    signing.setConsumerSecret(creds.getConsumerSecret());
    // Null tokens become empty strings before signing. The consumer key and secret are copied as
    // they are, so a null there fails the client's validation.
    signing.setAuthToken(orEmpty(creds.getAuth_token()));
    signing.setOAuthToken(orEmpty(creds.getOAuthToken()));
    signing.setOAuthSecret(orEmpty(creds.getOAuthSecret()));
    OAuthHttpClient client = new OAuthHttpClient(signing, 1, sessionId, this.storeVisitId, appName, appVersion, ralnevanVersion);
    // Only this path sets a cookie store on the client; createClient sets none.
    client.setCookieStore(cookieStore);
    return client;
  }
  
  private static String orEmpty(String s)
  {
    return s == null ? "" : s;
  }
}
