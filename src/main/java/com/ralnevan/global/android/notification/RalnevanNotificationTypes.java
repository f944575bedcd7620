/*
 * Concrete UI-visibility notification carrying one boolean, converted to and from JSON under the
 * key "visible".
 */
package com.ralnevan.global.android.notification;

import org.json.JSONException;
import org.json.JSONObject;

public final class RalnevanNotificationTypes {
        
    public static final class RalnevanUIVisibleImpl extends RalnevanNotifications.RalnevanUIVisible 
    {
        private boolean visible;
    
        public boolean getVisible() { return visible; }
        public void setVisible(boolean flag) { visible = flag; }
    
        /**
         * A missing or unreadable "visible" throws JSONException, which is caught, leaving the
         * flag unchanged, that is false on a new instance.
         */
        public void initWithJson(JSONObject json) 
        {
            try {
                visible = json.getBoolean("visible");
            } catch (JSONException e) {
            }
        }
    
        public JSONObject toJson() 
        {
            JSONObject json = new JSONObject();
            try {
                json.put("visible", getVisible());
            } catch (JSONException e) {
            }
            return json;
        }
        
        public String name() 
        {
            // Must match the name in RalnevanUIVisible.addObserver and in
            // Notification.__private.create.
            return "RalnevanUIVisible";
        }
    }
    
}
