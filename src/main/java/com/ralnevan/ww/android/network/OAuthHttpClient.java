/*
 * HTTP client that adds authorization and identification headers to each request. The constructor
 * validates the credentials and fixes the user agent. signRequest writes either a bearer header
 * (version 2) or an OAuth 1 header built by buildSignature from the query and URL-encoded form
 * parameters, adds Accept-Language, and then defers to the base class. decorateRequest adds the
 * session and store-visit headers and, for version 1, the stored cookie. oauthVersion is shared
 * state: signRequest resets an unknown value to 1, which also changes decorateRequest's cookie
 * decision on later calls.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.util.Pair;
import com.ralnevan.ww.android.network.auth.OAuthHeaderBuilder;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;

public final class OAuthHttpClient
  extends BaseHttpClient
{
  /**
   * The same object is read on every signing and decorating call, so later changes to it are
   * picked up by this client.
   */
  private SessionCredentials credentials;
  private String sessionId;
  private String storeVisitId;
  /**
   * Set from the credentials only when oauthVersion is 2, and setBearerToken may replace it. If it
   * is never set, the header reads "bearer: null".
   */
  private String bearerToken;
  private OAuthHeaderBuilder signer;
  private int oauthVersion;
  
  protected OAuthHttpClient(SessionCredentials credentials, int oauthVersion, String sessionId, String storeVisitId, String appName, String appVersion, String ralnevanVersion)
    throws InvalidCredentialsConfigurationException
  {
    super();
    // Consumer key and secret must both be present and non-empty
    boolean valid;
    if (credentials == null) {
      valid = false;
    } else if (credentials.getConsumerKey() == null && credentials.getConsumerSecret() == null
        && (credentials.getOAuthToken() == null || credentials.getOAuthToken().length() == 0)
        && (credentials.getOAuthSecret() == null || credentials.getOAuthSecret().length() == 0)) {
      valid = false;
    } else {
      valid = credentials.getConsumerKey() != null && credentials.getConsumerSecret() != null
        && !"".equals(credentials.getConsumerKey()) && !"".equals(credentials.getConsumerSecret());
    }
    if (!valid) {
      throw new InvalidCredentialsConfigurationException();
    }
    this.credentials = credentials;
    signer = new OAuthHeaderBuilder(credentials);
    this.sessionId = sessionId;
    // Version 2 reads the bearer token once, here; version 1 builds its header from the
    // credentials on each request.
    if (oauthVersion == 2) {
      bearerToken = credentials.getOAuth2Token();
    }
    // Null parts are concatenated as the text "null", e.g. a null appVersion gives "App/null
    // Ralnevan/...".
    String userAgent = appName + "/" + appVersion + 
      " Ralnevan/" + ralnevanVersion + 
      " Android/" + android.os.Build.VERSION.RELEASE;
    setUserAgent(userAgent);
    this.oauthVersion = oauthVersion;
    this.storeVisitId = storeVisitId;
  }
  
  public void setBearerToken(String t) {
    bearerToken = t;
  }
  
  @Override
  public final void signRequest(HttpRequest req, ResponseHandler responseHandler) {
    signer = new OAuthHeaderBuilder(credentials);
    String authorizationHeader;
    if (oauthVersion == 2) {
      authorizationHeader = "bearer: " + bearerToken;
    }
    else
    {
      // Any version other than 1 or 2, e.g. 3, is logged and switched to 1 for the life of this
      // client. Later requests then sign with OAuth 1 and also send the stored cookie.
      if (oauthVersion != 1) {
        DebugLog.logError("RalnevanHttpClient", "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
        oauthVersion = 1;
      }
      authorizationHeader = buildSignature(req);
    }
    req.setHeader("Authorization", authorizationHeader);
    DebugLog.logDebug("RalnevanHttpClient", "Authorization Header: [redacted]");
    // Only the language part of the default locale is sent, e.g. "fr" for French (France). An
    // empty language falls back to "en".
    String locale = java.util.Locale.getDefault().getLanguage();
    DebugLog.logDebug("RalnevanHttpClient", "RalnevanHttpClient - Using locale: " + locale);
    if (locale.length() == 0) {
      DebugLog.logError("RalnevanHttpClient", "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
      locale = "en";
    }
    req.setHeader("Accept-Language", locale);
    DebugLog.logDebug("RalnevanHttpClient", "url: " + req.getPath());
    super.signRequest(req, responseHandler);
  }
  

  private String buildSignature(HttpRequest req)
  {
    // Query parameters and form fields both enter the signature. The query list is copied, so
    // adding the form fields leaves the request's own list unchanged.
    ArrayList extraParams = new ArrayList(req.getQueryParams());
    
    // Only URL-encoded form bodies add parameters; a JSON or other body is left out of the
    // signature.
    if ((req.getBody() != null) && ((req.getBody() instanceof UrlEncodedFormEntity))) {
      UrlEncodedFormEntity entity = (UrlEncodedFormEntity)req.getBody();
      try
      {
        List<NameValuePair> nvps = URLEncodedUtils.parse(entity);
        for (NameValuePair p : nvps) {
          // A form field with no value is signed as an empty string.
          extraParams.add(new Pair(p.getName(), p
            .getValue() == null ? "" : p.getValue()));
        }
      } catch (java.io.IOException e) {
        // A body that cannot be read fails the whole signing with an unchecked exception, rather
        // than signing without the form fields.
        throw new RuntimeException("Unable to read request body", e);
      }
    }
    
    // The signed URL is the base URL followed by the request path.
    return signer.buildAuthorizationHeader(req.getMethod(), getBaseUrl() + 
      req.getPath(), extraParams);
  }
  
  @Override
  final void decorateRequest(HttpUriRequest request) {
    super.decorateRequest(request);
    if (sessionId != null) {
      request.addHeader("X-Stat-Session", sessionId);
    }
    if (storeVisitId != null) {
      DebugLog.logDebug("RalnevanHttpClient", "Sending X-Bank-StoreVisitId: " + storeVisitId);
      request.addHeader("X-Bank-StoreVisitId", storeVisitId);
    }
    // The stored cookie is sent only for OAuth 1, and only when it is non-empty.
    if (oauthVersion == 1 && credentials != null) {
      String cookie = credentials.getCookie();
      if ((cookie != null) && (!"".equals(cookie))) {
        request.addHeader("Cookie", cookie);
      }
    }
  }
}
