/*
 * Declares remote notification operations: sending a payload to a user, and setting or reading
 * whether remote notifications are enabled, each reporting through a RemoteNotification callback.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.User;

public interface RemoteNotificationService {
  public void send(
      User user,
      RemoteNotificationPayload payload,
      RemoteNotification.ISendCallback callback);
  
  public void setRemoteNotificationsEnabled(
      boolean enabled,
      RemoteNotification.ISetRemoteNotificationsEnabledCallback callback);
  
  public void getRemoteNotificationsEnabled(
      RemoteNotification.IGetRemoteNotificationsEnabledCallback callback);
}
