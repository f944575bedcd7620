package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * The client factory as the 002 services see it; ClientFactory extends it.
 */
public interface ServiceProvider
{
  /**
   * Either method throws when the credentials do not form a valid configuration.
   */
  ServiceClient getClient(int oauthVersion) throws InvalidCredentialsConfigurationException;
  
  ServiceClient getServiceClient(int oauthVersion) throws InvalidCredentialsConfigurationException;
}
