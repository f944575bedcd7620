package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * Holds the shared settings so clients differing only by OAuth version can be created on demand.
 */
public final class OAuthClientFactory
  implements ClientFactory
{
  private String sessionId;
  private String appName;
  private String appVersion;
  private String ralnevanVersion;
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
  
  /**
   * Each call builds a new client; an invalid configuration surfaces here as
   * InvalidCredentialsConfigurationException.
   */
  public OAuthHttpClient createClient(int oauthVersion) throws InvalidCredentialsConfigurationException
  {
    return new OAuthHttpClient(credentials, oauthVersion, sessionId, storeVisitId, appName, appVersion, ralnevanVersion);
  }
}
