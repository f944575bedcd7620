/*
 * Signals success with no value, or failure through an Error.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.lang.Error;

public interface SetRemoteNotificationEnabledCallback {
    void onComplete();

    void onError(Error error);
}
