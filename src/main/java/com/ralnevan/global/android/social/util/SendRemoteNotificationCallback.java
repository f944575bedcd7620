/*
 * Receives the RemoteNotificationResponse of a send, or an Error if the send fails.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;

public interface SendRemoteNotificationCallback {
    void onComplete(RemoteNotificationResponse response);

    void onError(Error error);
}
