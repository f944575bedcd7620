package com.ralnevan.ww.android.network.lang;

/**
 * The session credentials lack what a client needs to sign requests.
 */
public class InvalidCredentialsConfigurationException
  extends Exception
{
  /**
   * The class declares no fields of its own, so the fixed id only has to cover the inherited
   * Exception state.
   */
  private static final long serialVersionUID = 1L;
  
  public InvalidCredentialsConfigurationException() {}
}
