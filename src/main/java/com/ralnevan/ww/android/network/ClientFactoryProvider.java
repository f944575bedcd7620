/*
 * Builds a ClientFactory from session credentials plus the session, visit, app and SDK strings
 * given.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.auth.SessionCredentials;

public interface ClientFactoryProvider
{
  ClientFactory createClientFactory(SessionCredentials credentials, String ralnevanSessionGuid,
    String bankStorePurchaseVisitId, String appKey, String appVersion, String sdkVersion);
}
