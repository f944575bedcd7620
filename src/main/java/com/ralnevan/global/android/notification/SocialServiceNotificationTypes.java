/*
 * Concrete balance-update notification with no payload: it ignores incoming JSON and serializes to
 * an empty object under the routing name "BalanceUpdate".
 */
package com.ralnevan.global.android.notification;

import org.json.JSONObject;

public final class SocialServiceNotificationTypes {
        
    public static final class BalanceUpdateImpl extends SocialServiceNotifications.BalanceUpdate 
    {
        public void initWithJson(JSONObject json) 
        {
        }
        
        public JSONObject toJson() 
        {
            return new JSONObject();
        }
        
        public String name() 
        {
            return "BalanceUpdate";
        }
    }
    
}
