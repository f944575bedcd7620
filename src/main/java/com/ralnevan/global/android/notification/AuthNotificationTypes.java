/*
 * Concrete classes for the authentication notifications, each giving a JSON round trip and the
 * name string that the notification center routes by. Notification.__private.create builds them
 * from a name, initWithJson fills them from a payload, and toJson turns them back into a
 * JSONObject for logging. Three carry no data; the grade-upgrade class holds two nickname and
 * grade pairs.
 */
package com.ralnevan.global.android.notification;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthNotificationTypes {
        
    public static final class UserSessionReestablishedImpl extends AuthNotifications.UserSessionReestablished 
    {
        public void initWithJson(JSONObject json) 
        {
        }
        
        public JSONObject toJson() 
        {
            return new JSONObject();
        }
        
        /**
         * Must equal the name used by UserSessionReestablished.addObserver and matched in
         * Notification.__private.create, or a post of this object reaches no observer.
         */
        public String name() 
        {
            return "UserSessionReestablished";
        }
    }
    
    public static final class UserLoginImpl extends AuthNotifications.UserLogin 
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
            return "UserLogin";
        }
    }
    
    public static final class UserLogoutImpl extends AuthNotifications.UserLogout 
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
            return "UserLogout";
        }
    }
    
    public static final class UserGradeUpgradeImpl extends AuthNotifications.UserGradeUpgrade 
    {
        /**
         * These stay null or 0 until initWithJson sets them.
         */
        private java.lang.String  previousNickname;
        private int  previousGrade;
        private java.lang.String  currentNickname;
        private int  currentGrade;
        
        public java.lang.String getPreviousNickname() { return previousNickname; }
        public int getPreviousGrade() { return previousGrade; }
        public java.lang.String getCurrentNickname() { return currentNickname; }
        public int getCurrentGrade() { return currentGrade; }
        
        /**
         * Reads the four keys in order; the first missing or unreadable key throws JSONException,
         * which is caught, so the fields after it keep their earlier values. For example, a
         * payload holding only previousNickname sets that field and leaves previousGrade and
         * currentGrade at 0 and currentNickname null.
         */
        public void initWithJson(JSONObject json) 
        {
            try {
                previousNickname = json.getString("previousNickname");
                previousGrade = json.getInt("previousGrade");
                currentNickname = json.getString("currentNickname");
                currentGrade = json.getInt("currentGrade");
            } catch (JSONException e) {
            }
        }
        
        /**
         * A null nickname is left out of the result, since org.json's put removes the key when
         * given a null value.
         */
        public JSONObject toJson() 
        {
            JSONObject json = new JSONObject();
            try {
                json.put("previousNickname", getPreviousNickname());
                json.put("previousGrade", getPreviousGrade());
                json.put("currentNickname", getCurrentNickname());
                json.put("currentGrade", getCurrentGrade());
            } catch (JSONException e) {
            }
            return json;
        }
        
        public String name() 
        {
            return "UserGradeUpgrade";
        }
    }
    
}
