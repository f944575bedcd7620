/*
 * Receives either the remote notification enabled flag or an Error.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.lang.Error;

public interface GetRemoteNotificationEnabledCallback {
    void onComplete(boolean enabled);

    void onError(Error error);
}
