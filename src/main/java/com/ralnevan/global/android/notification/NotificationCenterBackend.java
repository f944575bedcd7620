/*
 * Contract that NotificationCenter forwards to, with a nested registry contract for subscriptions
 * identified by a numeric id instead of an Observer handle.
 */
package com.ralnevan.global.android.notification;

import java.util.Observer;

public interface NotificationCenterBackend {

	interface RalnevanObserverRegistry {
	    public void addRalnevanObserver(final long ralnevanObserverId, final String notificationName, final NotificationCenter.__private.IRalnevanNotificationObserverCallback callback);
        
        public void removeRalnevanObserver(long ralnevanObserverId);
	}

    /**
     * Returns the handle that removeObserver accepts.
     */
    public Observer addObserver(final String notificationName, 
                                 final NotificationCenter.INotificationCenterCallback callback);
    
    public void removeObserver(Observer observer);
        
    /**
     * NotificationCenterImpl delivers the notification to the observers registered under its
     * name().
     */
    public void postNotification(Notification notification);

}
