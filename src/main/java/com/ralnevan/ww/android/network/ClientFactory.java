/*
 * Declares createClient as the one method an implementation must supply. getClient,
 * getServiceClient, create and newClient are default methods that only delegate to it, so each
 * returns whatever createClient returns. Their OAuthHttpClient return type narrows the
 * ServiceClient results that ServiceProvider declares.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * Makes clients that differ only by OAuth version. The other names callers use all create a new
 * client.
 */
public interface ClientFactory
  extends ServiceProvider, ServiceClientFactory
{
  OAuthHttpClient createClient(int oauthVersion) throws InvalidCredentialsConfigurationException;
  
  default OAuthHttpClient getClient(int oauthVersion) throws InvalidCredentialsConfigurationException
  {
    return createClient(oauthVersion);
  }
  
  default OAuthHttpClient getServiceClient(int oauthVersion) throws InvalidCredentialsConfigurationException
  {
    return createClient(oauthVersion);
  }
  
  default OAuthHttpClient create(int oauthVersion) throws InvalidCredentialsConfigurationException
  {
    return createClient(oauthVersion);
  }
  
  default OAuthHttpClient newClient(int oauthVersion) throws InvalidCredentialsConfigurationException
  {
    return createClient(oauthVersion);
  }
}
