/*
 * Default notification backend: keeps one NotificationObservable per notification name, wraps each
 * callback in a CallbackObserver, and dispatches a posted notification to the observable matching
 * its name(). Its static initializer installs one instance as NotificationCenter's backend and a
 * RalnevanObserverRegistryImpl as the registry, which is how NotificationCenter.loadImplementation
 * wires everything up. The registry layers id-based subscriptions on the same center, keeping each
 * id's Observer handle in a static map so the id alone can unsubscribe it. Map changes hold this
 * object's lock; delivery runs outside it.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.social.common.SocialBase;
import com.ralnevan.global.android.util.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

public class NotificationCenterImpl implements NotificationCenterBackend
{

    static {
        NotificationCenter.setBackend(new NotificationCenterImpl());
        NotificationCenter.__private.setRegistry(new RalnevanObserverRegistryImpl());
    }
    
    /**
     * Private so the instance made by the static initializer is the only one.
     */
    private NotificationCenterImpl()
    {
        super();
    }
    
    /**
     * An entry is created on the first addObserver for a name and never removed, so a name whose
     * observers were all removed keeps an empty observable.
     */
    private Map<String, NotificationObservable> observablesByName = new HashMap<String, NotificationObservable>();
    
    public static final class RalnevanObserverRegistryImpl extends SocialBase.Placeholder implements RalnevanObserverRegistry {
        /**
         * Static and keyed by the id's decimal string, so a second add with the same id replaces
         * the stored handle and a remove then unregisters only the latest one.
         */
        private static Map<String, Observer> observersById = new HashMap<String, Observer>();
        
        public void addRalnevanObserver(final long ralnevanObserverId, final String notificationName, final NotificationCenter.__private.IRalnevanNotificationObserverCallback callback)
        {
                DebugLog.logDebug(LOG_TAG, "addRalnevanNotificationObserver");
                // The anonymous callback captures the id so the receiving callback learns which
                // subscription fired.
                Observer observer = NotificationCenter.__private.getInstance().addObserver(notificationName, 
                                                                                           new NotificationCenter.INotificationCenterCallback() {
                        public void onNotificationReceived(Notification notification) {
                                callback.onRalnevanNotificationReceived(ralnevanObserverId, notification);
                        }
                });
                if (null != observer) {
                        synchronized (observersById) { observersById.put(Long.toString(ralnevanObserverId), observer); }
                }
                DebugLog.logDebug(LOG_TAG, "addRalnevanNotificationObserver exit");
        }

        public void removeRalnevanObserver(long ralnevanObserverId) {
                DebugLog.logDebug(LOG_TAG, "addRalnevanNotificationObserver");
                if (observersById != null) {
                        DebugLog.logDebug(LOG_TAG, "addRalnevanNotificationObserver have observers");
                        Observer observer = null;
                        synchronized (observersById) { observer = observersById.remove(Long.toString(ralnevanObserverId)); }
                        if (observer != null) {
                                DebugLog.logDebug(LOG_TAG, "addRalnevanNotificationObserver found observer");
                                NotificationCenter.__private.getInstance().removeObserver(observer);
                        }
                }
                DebugLog.logDebug(LOG_TAG, "addRalnevanNotificationObserver exit");
        }
    }

    
    public final synchronized Observer addObserver(final String notificationName, 
                                               final NotificationCenter.INotificationCenterCallback callback)
    {
        DebugLog.logDebug(NotificationCenterImpl.LOG_TAG, "addObserver: " + notificationName);
        NotificationObservable observable;
        if (!observablesByName.containsKey(notificationName)) {
            observable = new NotificationObservable();
            observablesByName.put(notificationName, observable);
        }
        
        CallbackObserver observer = new CallbackObserver(callback);
        observablesByName.get(notificationName).addObserver(observer);
        return observer;
    }
    
    public final synchronized void removeObserver(Observer observer)
    {
        DebugLog.logDebug(NotificationCenterImpl.LOG_TAG, "removeObserver: " + (observer != null ? observer.toString() : "null"));
        // The handle does not record its name, so every observable is asked to delete it; deleting
        // from an observable that never held it has no effect.
        for ( NotificationObservable observable : observablesByName.values()) {
            observable.deleteObserver(observer);
        }
    }

    public final void postNotification(Notification notification)
    {
    	if (notification == null) {
    		DebugLog.logError(NotificationCenterImpl.LOG_TAG, "postNotification: Null notification posted - ignoring.");
    		return;
    	}
        NotificationObservable observable = null;
        // Only the lookup holds this backend's lock; dispatch runs after it is released, so the
        // lock is not held while callbacks run.
        synchronized (this) {
	        if (observablesByName.containsKey(notification.name())) {
	            observable = observablesByName.get(notification.name());
	        }
        }
        if (observable != null) {
            // toJson is called only for this debug log, after the observers have been notified.
            observable.dispatch(notification);
            DebugLog.logDebug(NotificationCenterImpl.LOG_TAG, "postNotification: Observable found, posting: " 
                    + notification.toJson().toString());
        } else {
        	DebugLog.logDebug(NotificationCenterImpl.LOG_TAG, "postNotification: No observable found.");
        }
    }
    
    static final String LOG_TAG = "NotificationCenterImpl";
}
