/*
 * Public face of the UI-visibility notification: an abstract type exposing its flag, plus static
 * helpers that subscribe and unsubscribe callbacks on the shared NotificationCenter.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

@PublicAPI
public class RalnevanNotifications {
    /**
     * Posted when the UI visibility changes; the name string must match
     * RalnevanUIVisibleImpl.name().
     */
    @PublicAPI
    public static abstract class RalnevanUIVisible extends Notification {
        /**
         * Package-private so subclasses must live in this package.
         */
        RalnevanUIVisible() { }
        
        public abstract boolean getVisible();
        
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("RalnevanUIVisible", observer);
        }
        
        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }
}
