/*
 * One per notification name; holds that name's observers and delivers a notification to each of
 * them.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.util.DebugLog;

import java.util.Observable;

final class NotificationObservable extends Observable
{
    public NotificationObservable()
    {
        super();
    }
    
    public void dispatch(Notification notification)
    {
        synchronized (this) {
            // Observable.notifyObservers does nothing unless setChanged was called first, so each
            // dispatch marks the observable changed.
            setChanged();
            notifyObservers(notification);
            DebugLog.logDebug(NotificationObservable.LOG_TAG, "postNotification: notified " + countObservers() + " observers.");
        }
    }
    
    public static final String LOG_TAG = "NotificationCenterImpl.NotificationCenterObservable";    
}
