/*
 * Base type for every notification: subclasses give a routing name and convert to and from JSON,
 * and the nested factory turns a name string into a fresh concrete instance.
 * NotificationCenterImpl routes posts by name(), so the factory, each subclass's name() and the
 * addObserver helpers must all use the same strings.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.social.common.SocialBase;
import com.ralnevan.global.android.util.DebugLog;

import org.json.JSONObject;

@PublicAPI
public abstract class Notification {
    public static final String TAG = "Notification";

    public abstract String name();
    public abstract void initWithJson(JSONObject json);
    public abstract JSONObject toJson();
    
    @PrivateAPI
    public static class __private extends SocialBase.Placeholder {
            /**
             * Tests the names in turn and stops matching once one is found; name must be non-null.
             * For example, create("UserLogin") returns a new UserLoginImpl, while an unknown name
             * such as "Login" logs an error and returns null, which postNotification then ignores
             * with its own error log.
             */
            public static Notification create(String name) {
                    Notification notification = null;
                    
                    if ((null == notification) && (name.equals("UserSessionReestablished"))) {
                        notification = new AuthNotificationTypes.UserSessionReestablishedImpl();
                    }
                    if ((null == notification) && (name.equals("UserLogin"))) {
                        notification = new AuthNotificationTypes.UserLoginImpl();
                    }
                    if ((null == notification) && (name.equals("UserLogout"))) {
                        notification = new AuthNotificationTypes.UserLogoutImpl();
                    }
                    if ((null == notification) && (name.equals("UserGradeUpgrade"))) {
                        notification = new AuthNotificationTypes.UserGradeUpgradeImpl();
                    }
                    if ((null == notification) && (name.equals("RalnevanUIVisible"))) {
                        notification = new RalnevanNotificationTypes.RalnevanUIVisibleImpl();
                    }
                    if ((null == notification) && (name.equals("BalanceUpdate"))) {
                        notification = new SocialServiceNotificationTypes.BalanceUpdateImpl();
                    }
                    if (null == notification)
                    {
                            DebugLog.logError(Notification.TAG, "Notification " + name + "could not be found - returning null");
                    }
                    
                    return notification;
            }
    }
}
