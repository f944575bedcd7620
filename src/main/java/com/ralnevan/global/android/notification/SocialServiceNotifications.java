/*
 * Public face of the balance-update notification, with static helpers that subscribe callbacks
 * under "BalanceUpdate" on the shared NotificationCenter and remove them by handle.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

@PublicAPI
public class SocialServiceNotifications {
    @PublicAPI
    public static abstract class BalanceUpdate extends Notification {
        /**
         * Package-private so subclasses must live in this package.
         */
        BalanceUpdate() { }
        
        public static Observer addObserver(NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("BalanceUpdate", observer);
        }
        
        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }
    
}
