/*
 * Public faces of the authentication notifications: abstract Notification types whose static
 * helpers subscribe and unsubscribe callbacks on the shared NotificationCenter. Each addObserver
 * registers under a fixed name that must match the name() of the matching class in
 * AuthNotificationTypes, and returns the handle that removeObserver later takes. The
 * package-private constructors keep every subclass inside this package.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

@PublicAPI
public class AuthNotifications {
    @PublicAPI
    public static abstract class UserSessionReestablished extends Notification {
        UserSessionReestablished() { }
        
        /**
         * Each call adds a separate observer, so registering the same callback twice delivers
         * every post to it twice.
         */
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserSessionReestablished", observer);
        }
        
        /**
         * The backend searches the observers of every name, so a handle from any notification type
         * is removed here as well.
         */
        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }
    
    @PublicAPI
    public static abstract class UserLogin extends Notification {
        UserLogin() { }
        
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserLogin", observer);
        }
        
        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }
    
    @PublicAPI
    public static abstract class UserLogout extends Notification {
        UserLogout() { }
        
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserLogout", observer);
        }
        
        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }
    
    @PublicAPI
    public static abstract class UserGradeUpgrade extends Notification {
        UserGradeUpgrade() { }
        
        /**
         * UserGradeUpgradeImpl answers these from fields that its initWithJson fills from the
         * payload.
         */
        public abstract java.lang.String getPreviousNickname();
        public abstract int getPreviousGrade();
        public abstract java.lang.String getCurrentNickname();
        public abstract int getCurrentGrade();
        
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserGradeUpgrade", observer);
        }
        
        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }
}
