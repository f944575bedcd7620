/*
 * Sends remote notifications and toggles their delivery by forwarding to a
 * RemoteNotificationService. The static block loads RemoteNotificationImpl by name, and that
 * class's own static block creates an instance and passes it to setBackend. Two helpers sit above
 * the raw send: send by ID first resolves the recipient through People.getUser, and sendToUser
 * builds a RemoteNotificationPayload from separate fields and adapts ISendCallback to
 * ISendToUserCallback. Results come back through the nested callbacks as a SimpleAPIStatus plus an
 * Error.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

import java.util.List;

@PublicAPI
public class RemoteNotification extends SocialBase
{
  /**
   * Assigned before the static block because static initializers run in text order, so the failure
   * log has a tag.
   */
  private static final String tag = RemoteNotification.class.getSimpleName();
  private static RemoteNotificationService backend;

  // Loading the implementation class makes it register itself as the backend.
  static
  {
    try {
      Class.forName("com.ralnevan.global.android.social.common.RemoteNotificationImpl"); } catch (ClassNotFoundException e) {
        DebugLog.logErrorWithThrowable(tag, "Not implemented", e);
      }
  }

  /**
   * Package-private; RemoteNotificationImpl calls this from its static block during the
   * Class.forName call above.
   */
  static void setBackend(RemoteNotificationService service) {
    backend = service;
  }

  public static void send(User recipient, final RemoteNotificationPayload data, final ISendCallback callback) {
    backend.send(recipient, data, callback);
  }

  /**
   * Takes two asynchronous steps: the user lookup, then the send with the resolved User. The
   * callback fires once, either with the send result or with the lookup failure.
   */
  public static void send(String recipientId, final RemoteNotificationPayload data, final ISendCallback callback)
  {
    People.getUser(recipientId, new People.IGetUserCallback()
    {
      public final void onComplete(SimpleAPIStatus status, Error error, User user) {
        // On any non-success status, the lookup's status and error are passed straight to the
        // caller with a null response, and nothing is sent.
        if (status == SimpleAPIStatus.success)
          RemoteNotification.send(user, data, callback);
        else
          callback.onComplete(status, error, null);
      }
    });
  }

  public static void setRemoteNotificationsEnabled(boolean enabled, ISetRemoteNotificationsEnabledCallback callback) {
    backend.setRemoteNotificationsEnabled(enabled, callback);
  }

  public static void getRemoteNotificationsEnabled(IGetRemoteNotificationsEnabledCallback callback) {
    backend.getRemoteNotificationsEnabled(callback);
  }

  /**
   * extraKeys must not be null, and extraValues must hold at least as many entries, because values
   * are read by the same index. For keys [k1, k2] and values [v1, v2, v3], the payload gets k1=v1
   * and k2=v2, and v3 is ignored.
   */
  public static void sendToUser(User recipient, String message, int badge, String sound, String collapseKey, String style, String iconUrl, List<String> extraKeys, List<String> extraValues, final ISendToUserCallback callback) {
    RemoteNotificationPayload data = new RemoteNotificationPayload();
    data.setMessage(message);
    data.setBadge(badge);
    data.setSound(sound);
    data.setCollapseKey(collapseKey);
    data.setStyle(style);
    data.setIconUrl(iconUrl);

    for (int i = 0; i < extraKeys.size(); i++)
    {
      String key = extraKeys.get(i);
      String value = extraValues.get(i);

      data.putExtra(key, value);
    }

    // Wraps the caller's ISendToUserCallback so that the send result reaches onComplete2 with the
    // same status, error and response.
    send(recipient, data, new ISendCallback()
    {
      public final void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
        callback.onComplete2(status, error, response);
      }
    });
  }

  @PublicAPI
  public static abstract interface IGetRemoteNotificationsEnabledCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, boolean enabled);
  }

  @PublicAPI
  public static abstract interface ISetRemoteNotificationsEnabledCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error);
  }

  @PrivateAPI
  public static abstract interface ISendToUserCallback
  {
    public abstract void onComplete2(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
  }

  @PublicAPI
  public static abstract interface ISendCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
  }
}
