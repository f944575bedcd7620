/*
 * Public entry point for posting and observing notifications, forwarding each call to a
 * NotificationCenterBackend held in a static field. The backend and the Ralnevan observer registry
 * are not built here; loading NotificationCenterImpl reflectively makes it install both through
 * setBackend and setRegistry. Callers reach the center through __private.getInstance, which lazily
 * makes one shared instance, though any instance forwards to the same static backend.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.DebugLog;

import java.util.Observer;

/**
* This class provides a method for application developers to post and observe 
* notifications.  
*/

@PublicAPI
public class NotificationCenter {

    /**
     * The notification center callback interface. 
     */
    @PublicAPI
    public interface INotificationCenterCallback { 
       public void onNotificationReceived(Notification notification);
    }
    
    /**
     * Set only from NotificationCenterImpl's static initializer, so it stays null when that class
     * cannot be loaded.
     */
    private static NotificationCenterBackend backend;
    private static NotificationCenter instance;
    
    static {
        loadImplementation();
    }
    
    /**
     * Loading NotificationCenterImpl runs its static initializer, which installs both the backend
     * and the registry; without it, every method here throws NullPointerException.
     */
    static void loadImplementation() {
        try {
          // The implementation class registers itself in its static initializer
          Class.forName("com.ralnevan.global.android.notification.NotificationCenterImpl");
        }
        catch (ClassNotFoundException e) {
            DebugLog.logErrorWithThrowable("NotificationCenter",
                                            "Not implemented", e);
        }
    }

    /**
     * Package-private so only classes in this package can install a backend; a later call replaces
     * it for every instance at once.
     */
    static void setBackend(NotificationCenterBackend backendIn) {
        backend = backendIn;
    }
    
    public Observer addObserver(final String notificationName, final INotificationCenterCallback callback) {
        return backend.addObserver(notificationName, callback);
    }
    
    public void removeObserver(Observer observer) {
        backend.removeObserver(observer);
    }
    
    public void postNotification(Notification notification) {
        backend.postNotification(notification);
    }
    
    @PrivateAPI
    public static class __private {
                    
        public static NotificationCenter getInstance()
        {
            if (instance == null) {
                instance = new NotificationCenter();
            }
            return instance;
        }
        
        @PrivateAPI
        public interface IRalnevanNotificationObserverCallback { 
            public void onRalnevanNotificationReceived(long ralnevanObserverId, Object objNotification);
        }

        private static NotificationCenterBackend.RalnevanObserverRegistry registry;

        static void setRegistry(NotificationCenterBackend.RalnevanObserverRegistry registryIn) {
                registry = registryIn;
        }

        static {
            // Loads the implementation when __private is first used, so registry is set even if
            // the outer class has not been initialized yet; Class.forName initializes a class only
            // once, so repeated loading makes no second backend.
            loadImplementation();
        }

        public static void addRalnevanObserver(final long ralnevanObserverId, final String notificationName, final IRalnevanNotificationObserverCallback callback) {
                registry.addRalnevanObserver(ralnevanObserverId, notificationName, callback);
        }

        public static void removeRalnevanObserver(long ralnevanObserverId) {
                registry.removeRalnevanObserver(ralnevanObserverId);
        }
    }
    
}
