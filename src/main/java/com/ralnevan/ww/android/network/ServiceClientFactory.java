/*
 * Makes a ServiceClient from credentials, a cookie store and the client, visit, app, secret and
 * platform strings, or throws InvalidCredentialsConfigurationException instead.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

public interface ServiceClientFactory
{
  ServiceClient create(Credentials credentials, CookieStore cookieStore, String clientId,
    String storeVisitId, String appKey, String appSecret, String platform)
    throws InvalidCredentialsConfigurationException;
}
