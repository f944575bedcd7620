/*
 * Adapts a notification-center callback to java.util.Observer so NotificationObservable can
 * deliver posts; update casts the dispatched argument to Notification and hands it on.
 */
package com.ralnevan.global.android.notification;

import java.util.Observable;
import java.util.Observer;

final class CallbackObserver implements Observer
{
    private NotificationCenter.INotificationCenterCallback callback = null;
    
    public CallbackObserver(NotificationCenter.INotificationCenterCallback callback)
    {
        super();
        this.callback = callback;
    }
    
    public void update(Observable observable, Object obj)
    {
        callback.onNotificationReceived((Notification) obj);
    }
}
