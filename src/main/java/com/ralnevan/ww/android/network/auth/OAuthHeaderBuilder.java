/*
 * Builds an OAuth 1.0 Authorization header signed with HMAC-SHA1 for one request.
 * buildAuthorizationHeader calls addAuthenticationHeader, which URL-encodes the request parameters
 * into encodedParams and appends the oauth_* pairs to both lists. It then passes encodedParams to
 * getBaseString to form the signature base string, and adds the resulting oauth_signature to both
 * lists. The header is assembled from oauthParams alone, in insertion order, so request parameters
 * are signed but never appear in it. The result is cached in the instance, so one builder serves
 * one request.
 */
package com.ralnevan.ww.android.network.auth;

import com.ralnevan.global.android.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class OAuthHeaderBuilder {
  private SessionCredentials credentials;
  private ArrayList<com.ralnevan.global.android.util.Pair<String,String>> encodedParams = new ArrayList<com.ralnevan.global.android.util.Pair<String,String>>();
  private ArrayList<com.ralnevan.global.android.util.Pair<String,String>> oauthParams = new ArrayList<com.ralnevan.global.android.util.Pair<String,String>>();
  private String cachedHeader = null;
  /**
   * When non-null, generateNonce returns this instead of drawing a new value.
   */
  private String nonce = null;
  /**
   * When non-null, this is sent as oauth_timestamp instead of the current time in seconds.
   */
  private String timestamp = null;

  public OAuthHeaderBuilder(SessionCredentials credentials) {
    this.credentials = credentials;
    this.cachedHeader = null;
    this.nonce = null;
  }

  public String buildAuthorizationHeader(String method, String urlString, ArrayList<com.ralnevan.global.android.util.Pair<String,String>> parameters) {
    // Only the first call builds the header; later calls return the cached string even if the
    // method, URL or parameters differ.
    if (cachedHeader == null) {
      cachedHeader = null;
      encodedParams = new ArrayList<com.ralnevan.global.android.util.Pair<String,String>>();
      oauthParams = new ArrayList<com.ralnevan.global.android.util.Pair<String,String>>();

      addAuthenticationHeader(method, urlString, parameters);
      cachedHeader = "OAuth ";
      boolean needsSeparator = false;
      for (com.ralnevan.global.android.util.Pair<String,String> pair : oauthParams)
      {
        String key = pair.first;
        if (needsSeparator) {
            cachedHeader += ",";
        }
        // Each pair becomes key="value" with the value already URL-encoded, e.g.
        // oauth_version="1.0", and pairs are joined by commas without spaces.
        cachedHeader += key + "=\"" + pair.second + "\"";
        needsSeparator = true;
      }
    }
    return cachedHeader;
  }

  private void addAuthenticationHeader(String method, String urlString, ArrayList<com.ralnevan.global.android.util.Pair<String,String>> parameters) {

    String authSig;
    try {
      for (com.ralnevan.global.android.util.Pair<String,String> pair : parameters)
      {
        String key = pair.first;
        String value = pair.second;
        // A null value stays null, and getBaseString later concatenates it as the text "null".
        if (value != null) {
           value = URLEncoder.encode(value, "UTF-8");
        }
        encodedParams.add(new com.ralnevan.global.android.util.Pair<String,String>(URLEncoder.encode(key, "UTF-8"), value));
      }

      oauthParams.add(new com.ralnevan.global.android.util.Pair<String,String>("oauth_consumer_key", URLEncoder.encode(credentials.getConsumerKey(),"UTF-8")));
      oauthParams.add(new com.ralnevan.global.android.util.Pair<String,String>("oauth_nonce", URLEncoder.encode(generateNonce(), "UTF-8")));
      oauthParams.add(new com.ralnevan.global.android.util.Pair<String,String>("oauth_signature_method", URLEncoder.encode("HMAC-SHA1", "UTF-8")));
      // The current time is converted from milliseconds to whole seconds, truncating, so 1234567
      // ms gives "1234".
      oauthParams.add(new com.ralnevan.global.android.util.Pair<String,String>("oauth_timestamp",
          timestamp != null ?
              URLEncoder.encode(timestamp, "UTF-8") :
              URLEncoder.encode(Long.toString(TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS)), "UTF-8")));
      oauthParams.add(new com.ralnevan.global.android.util.Pair<String,String>("oauth_token", URLEncoder.encode(credentials.getOAuthToken(), "UTF-8")));
      oauthParams.add(new com.ralnevan.global.android.util.Pair<String,String>("oauth_verifier", URLEncoder.encode(credentials.getVerifier(), "UTF-8")));
      oauthParams.add(new com.ralnevan.global.android.util.Pair<String,String>("oauth_version", URLEncoder.encode("1.0", "UTF-8")));

      // The oauth_* pairs join the request parameters so that both are covered by the signature.
      for (com.ralnevan.global.android.util.Pair<String,String> param : oauthParams) {
        encodedParams.add(param);
      }

      String base = getBaseString(method, urlString, encodedParams);

      // The signing key is the percent-encoded consumer secret and token secret joined by "&", and
      // the base string is the signed message.
      String auth_sig = CryptoUtils.hmacSha1(percentEncode(credentials.getConsumerSecret(), "UTF-8") + "&" + percentEncode(credentials.getOAuthSecret(), "UTF-8"), base);
      authSig = URLEncoder.encode(auth_sig, "UTF-8");
      com.ralnevan.global.android.util.Pair<String,String> p;
      // The signature is added only after the base string is built, so it is not part of what it
      // signs; adding it to oauthParams last also puts it last in the header.
      encodedParams.add((p = new com.ralnevan.global.android.util.Pair<String,String>("oauth_signature", authSig)));
      oauthParams.add(p);
    } catch (UnsupportedEncodingException e) {
      DebugLog.logDebugWithThrowable("OAuth","addAuthenticationHeader: the UTF-8 isn't available on the host system", e);
    }
  }

  private String getBaseString(
      String method,
      String urlString,
      ArrayList<com.ralnevan.global.android.util.Pair<String,String>> encodedParams) {
    String baseString = "";
    String unEncodedParams = "";
    // Sorts in place by key, then value, by comparing "key value" strings; the space sorts below
    // letters and digits, so "a 2" precedes "ab 1" and key a comes before key ab.
    Collections.sort(encodedParams, new Comparator<Object>() {
      public int compare(Object o1, Object o2) {

        com.ralnevan.global.android.util.Pair<String,String> pair1 = (com.ralnevan.global.android.util.Pair<String,String>)o1;
        com.ralnevan.global.android.util.Pair<String,String> pair2 = (com.ralnevan.global.android.util.Pair<String,String>)o2;

        String sortKey1 = pair1.first + " " + pair1.second;
        String sortKey2 = pair2.first + " " + pair2.second;
        return sortKey1.compareTo(sortKey2);
      }
    });
    boolean needsAmp = false;
    for (com.ralnevan.global.android.util.Pair<String,String> pair : encodedParams)
    {
      if (needsAmp) {
        unEncodedParams += "&";
      }
      // Pairs are joined as key=value with "&" between them, using the already encoded names and
      // values.
      unEncodedParams += pair.first + "=" + pair.second;
      needsAmp = true;
    }

    try {
      baseString = URLEncoder.encode(method, "UTF-8") + "&";
      baseString += URLEncoder.encode(urlString, "UTF-8") + "&";
      // The joined parameter string is encoded a second time, so each "%" from the first encoding
      // becomes "%25".
      baseString += percentEncode(unEncodedParams, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      DebugLog.logDebugWithThrowable("OAuth","getBaseString: the UTF-8 isn't available on the host system", e);
    }
    return baseString;
  }

  private String generateNonce() {
    if (nonce != null) {
      return nonce;
    }

    String possibleValues = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz";
    StringBuffer sb = new StringBuffer(6);
    SecureRandom rand = new SecureRandom();

    // The nonce is six characters, each drawn with SecureRandom from the fixed alphabet.
    for (int i=0; i < 6 ;i++) {
      sb.append(possibleValues.charAt(rand.nextInt(possibleValues.length())));
    }

    return new String(sb);
  }

  /**
   * Rewrites "+", "!", "*", "'", "(" and ")" as percent escapes, then URL-encodes the result,
   * which also encodes the new "%" signs: a value already encoded as "a+b" becomes "a%20b" and
   * then "a%2520b".
   */
  private static String percentEncode(String s, String enc)
  throws UnsupportedEncodingException {
      s = s.replaceAll("\\+", "\\%20");
      s = s.replaceAll("!", "\\%21");
      s = s.replaceAll("\\*", "\\%2A");
      s = s.replaceAll("'", "\\%27");
      s = s.replaceAll("\\(", "\\%28");
      s = s.replaceAll("\\)", "\\%29");
      return URLEncoder.encode(s, enc);
  }
}
