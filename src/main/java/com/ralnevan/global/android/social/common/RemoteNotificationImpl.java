/*
 * Registers itself as the RemoteNotification backend as soon as the class is loaded, and
 * implements each service call as one static RemoteNotificationClient call.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.social.RemoteNotificationClient;

/**
 * Backend that forwards each call to RemoteNotificationClient. The app ID, app key and a fresh
 * client factory are read from RalnevanImpl on every call, so RalnevanImpl must already be set up.
 */
@PublicAPI
public class RemoteNotificationImpl extends SocialBase
  implements RemoteNotificationService
{
  /**
   * The single instance created at load time and handed to RemoteNotification.
   */
  private static RemoteNotificationService instance;

  /**
   * Runs when RemoteNotification's static block loads this class by name. At that point
   * RemoteNotification is still initializing on the same thread, and Java allows that thread to
   * call its static setBackend.
   */
  static
  {
    instance = new RemoteNotificationImpl();
    RemoteNotification.setBackend(instance);
  }

  /**
   * to must be non-null because its ID is read here. The callback goes straight to the client, so
   * the result reaches the caller from there.
   */
  public void send(User to, RemoteNotificationPayload data, RemoteNotification.ISendCallback callback)
  {
    RemoteNotificationClient.sendNotification(to.getId(), data, RalnevanImpl.getInstance().getAppConfig().getFirst(), RalnevanImpl.getInstance().getAppKey(), RalnevanImpl.getInstance().newClientFactory(), callback);
  }

  public void setRemoteNotificationsEnabled(boolean enabled, RemoteNotification.ISetRemoteNotificationsEnabledCallback callback)
  {
    RemoteNotificationClient.setRemoteNotificationsEnabled(enabled, RalnevanImpl.getInstance().getAppConfig().getFirst(), RalnevanImpl.getInstance().getAppKey(), RalnevanImpl.getInstance().newClientFactory(), callback);
  }

  /**
   * Takes no user argument; the app ID, app key and client factory are the only context sent.
   */
  public void getRemoteNotificationsEnabled(RemoteNotification.IGetRemoteNotificationsEnabledCallback callback)
  {
    RemoteNotificationClient.getRemoteNotificationsEnabled(RalnevanImpl.getInstance().getAppConfig().getFirst(), RalnevanImpl.getInstance().getAppKey(), RalnevanImpl.getInstance().newClientFactory(), callback);
  }
}
