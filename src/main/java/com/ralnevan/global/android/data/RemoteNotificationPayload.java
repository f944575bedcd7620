package com.ralnevan.global.android.data;

import android.util.Log;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelJson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to store Remote Notification data.
 */
@PublicAPI
public class RemoteNotificationPayload implements TunnelTransmittable {

    private String message;
    private String collapseKey;
    private String style;
    private String iconUrl;
    /**
     * Holds the custom pairs plus the "sound" and "badge" entries. getExtras returns this map
     * itself, so callers' changes show up here, and updateWithJsonObjectFromTunnel replaces it
     * with a new map.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    /**
     * Get notification message
     * @return notification message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @param message Notification Message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 
     * @return Name of the sound stored in the extras
     */
    public String getSound() {        
        return this.extras.get("sound");
    }

    /**
     * 
     * @param soundName Name of the sound
     */
    public void setSound(String soundName) {
        extras.put("sound", soundName);
    }

    /**
     * 
     * @return Badge number stored in the extras, or -1 if not set
     */
    public int getBadge() {      
        // The badge is stored as a string. A non-numeric "badge" value put through putExtra or
        // fromJSON makes parseInt throw NumberFormatException.
        String val = extras.get("badge");
        
        if (val != null) {
            return Integer.parseInt(val);
        }
        return -1;
    }

    /**
     * 
     * @param badgeCount the badge count to show on the app's badge
     */
    public void setBadge(int badgeCount) {
        // Stored as text, e.g. 3 becomes "3", so that getBadge can parse it back.
        extras.put("badge", badgeCount + "");
    }

    /**
     * The collapse key is an arbitrary string used to collapse a group of like
     * messages.
     * @return The collapse key.
     */
    public String getCollapseKey() {
        return this.collapseKey;
    }

    /**
     * @param collapseKey the collapse key to set
     */
    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    /**
     * @return Value of the style field in payload
     */
    public String getStyle() {
        return this.style;
    }

    /**
     * @param style the style to set
     */
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * @return the url of an icon to be shown in the system tray notification
     */
    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * @param iconUrl the url of the icon resource for the notification
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * @return The keys of all custom key value pairs in the payload.
     */
    public List<String> getExtrasKeys() {

        // Returns a new list. Keys and values come from separate walks of the same HashMap, so
        // they pair up by index only if the map is not changed between the two calls.
        return Collections.list(Collections.enumeration(this.extras.keySet()));

    }

    /**
     * Alias of getExtrasKeys.
     */
    public List<String> getExtraKeys() {

        return this.getExtrasKeys();

    }

    /**
     * @return The values of all custom key value pairs in the payload.
     */
    public List<String> getExtrasValues() {

        return Collections.list(Collections.enumeration(this.extras.values()));
    }

    /**
     * Alias of getExtrasValues.
     */
    public List<String> getExtraValues() {

        return this.getExtrasValues();
    }

    /**
     * Set a custom key value pair on the payload.
     * 
     * @param key the key of the pair
     * @param value the value of the pair
     */
    public void putExtra(String key, String value) {
        this.extras.put(key, value);
    }

    /**
     * 
     * @param key the key to remove
     */
    public void removeExtra(String key) {
        this.extras.remove(key);
    }

    /**
     * 
     * @return map of the extra parameters of the remote notification
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Create a dictionary representation of the payload.
     * 
     * @return The dictionary representation of the payload.
     */
    public JSONObject toJson() {
        JSONObject dictionaryRepresentation = new JSONObject();
        try {
            // Empty extras and null fields are left out, so the result carries only keys that have
            // a value.
            if (this.extras != null && this.extras.size() > 0) {
                JSONObject extrasJson = new JSONObject();
                for (Map.Entry<String, String> entry : this.extras.entrySet()) {
                    extrasJson.put(entry.getKey(), entry.getValue());
                }
                dictionaryRepresentation.put("extras", extrasJson);
            }
            if (this.message != null) {
                dictionaryRepresentation.put("message", this.message);
            }
            if (this.collapseKey != null) {
                dictionaryRepresentation.put("collapseKey", this.collapseKey);
            }
            if (this.style != null) {
                dictionaryRepresentation.put("style", this.style);
            }
            if (this.iconUrl != null) {
                dictionaryRepresentation.put("iconUrl", this.iconUrl);
            }
        } catch (JSONException e) {
            Log.e("RemoteNotificationPayload", "Error creating json: ", e);
        }
        return dictionaryRepresentation;
    }

    public JSONObject toJsonObject() throws JSONException {
        return toJson();
    }

    public static RemoteNotificationPayload fromJSON(JSONObject payload) {
        if (payload == null) {
            return null;
        }
        RemoteNotificationPayload returnPayload = new RemoteNotificationPayload();
        // optString yields "" for absent keys, so after this every string field is non-null.
        // Non-string extras values are converted to text.
        returnPayload.setMessage(payload.optString("message", ""));
        returnPayload.setCollapseKey(payload.optString("collapseKey"));
        returnPayload.setStyle(payload.optString("style"));
        returnPayload.setIconUrl(payload.optString("iconUrl"));
        JSONObject extras;
        if ((extras = payload.optJSONObject("extras")) != null) {
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                returnPayload.putExtra(key, extras.optString(key));
            }
        }
        return returnPayload;
    }
    
    @Override
    public String toJsonStringForTunnel() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("message", this.message);
        map.put("collapseKey", this.collapseKey);
        map.put("style", this.style);
        map.put("iconUrl", this.iconUrl);

        // badge and sound are always sent as fixed placeholder values
        map.put("badge", -1);
        map.put("sound", null);

        // The real badge and sound, if set, still travel inside these arrays because they live in
        // extras.
        TunnelJson.putPairArrays(this.extras, map, "extraKeys", "extraValues");

        return TunnelJson.wrapDelayedFactory("RemoteNotificationPayload", map);
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        // Absent keys become "". Badge and sound come back only through the extras arrays; the
        // fixed placeholders are not read.
        this.message = jsonObject.optString("message");
        this.collapseKey = jsonObject.optString("collapseKey");
        this.style = jsonObject.optString("style");
        this.iconUrl = jsonObject.optString("iconUrl");

        this.extras = TunnelJson.pairArraysToMap(jsonObject, "extraKeys", "extraValues");
    }

}
