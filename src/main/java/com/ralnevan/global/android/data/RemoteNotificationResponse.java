package com.ralnevan.global.android.data;

import android.util.Log;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to store a Remote Notification response.
 */
@PublicAPI
public class RemoteNotificationResponse implements TunnelTransmittable {

    private String responseId;
    private RemoteNotificationPayload payload;
    private String publishedTimestamp;

    public RemoteNotificationResponse() {}

    public RemoteNotificationResponse(String responseId, RemoteNotificationPayload payload, String publishedTimestamp) {
        this.responseId = responseId;
        this.payload = payload;
        this.publishedTimestamp = publishedTimestamp;
    }

    /**
     * Response ID is used to identify the Notification Response.
     * @return the Response ID
     */
    public String getId() {
        // getId, getUid and getResponseId all read the same field.
        return this.responseId;
    }

    /**
     * Response ID is used to identify the Notification Response.
     * @param id The Response ID to set.
     */
    public void setId(String id) {
        this.responseId = id;
    }

    /**
     * Get the identifier for this Remote Notification Response.
     * @return The identifier for this Remote Notification Response.
     */
    public String getUid() {
        return this.responseId;
    }

    /**
     * Set the identifier for this Remote Notification Response.
     * @param uid The Response ID to set.
     */
    public void setUid(String uid) {
        this.responseId = uid;
    }

    /**
     * Get the identifier for this Remote Notification Response.
     * @return The identifier for this Remote Notification Response.
     */
    public String getResponseId() {
        return this.responseId;
    }

    /**
     * Set the identifier for this Remote Notification Response.
     * @param responseId The Response ID to set.
     */
    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    /**
     * Get the payload for this Notification Response.
     * @return The payload for this Notification Response.
     */
    public RemoteNotificationPayload getPayload() {
        return this.payload;
    }

    /**
     * Set the payload for this Notification Response.
     * @param payload The Notification Payload.
     */
    public void setPayload(RemoteNotificationPayload payload) {
        this.payload = payload;
    }

    /**
     * Get the timestamp that determines when this response was published by the server.
     * @return Timestamp for when this response was published.
     */
    public String getPublishedTimestamp() {
        return this.publishedTimestamp;
    }

    /**
     * Sets the timestamp for when this response was published on the server.
     * @param published Timestamp for when this response was published.
     */
    public void setPublishedTimestamp(String published) {
        this.publishedTimestamp = published;
    }

    /**
     * Reads "id" and "published", which differ from the keys toJson writes. Missing either key
     * throws JSONException; a missing or non-object payload gives a null payload.
     */
    public static RemoteNotificationResponse fromJSON(JSONObject responseJSON) throws JSONException {
        RemoteNotificationPayload payload = RemoteNotificationPayload.fromJSON(responseJSON.optJSONObject("payload"));
        return new RemoteNotificationResponse(responseJSON.getString("id"), payload, responseJSON
                .getString("published"));
    }

    public JSONObject toJson() {
        JSONObject returnObj = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null responseId or timestamp
            // is left out, and updateWithJsonObjectFromTunnel will then throw on getString.
            returnObj.put("responseId", this.responseId);
            returnObj.put("publishedTimestamp", this.publishedTimestamp);
            if (payload != null) {
                // The payload goes in as a tunnel string, not as a nested object.
                returnObj.put("payload", payload.toJsonStringForTunnel());
            }
        } catch (JSONException e) {
            Log.e("RemoteNotificationResponse", "Error creating json: ", e);
        }
        return returnObj;
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelJson.wrapDelayedFactory("RemoteNotificationResponse", toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        try {
            // Both keys are required. JSONException is rethrown unchecked because the interface
            // method declares none. responseId may already be replaced when the timestamp read
            // fails.
            this.responseId = jsonObject.getString("responseId");
            this.publishedTimestamp = jsonObject.getString("publishedTimestamp");
            JSONObject payload;
            // optJSONObject returns null when the key is missing or holds a non-object such as a
            // string, and the payload is then cleared.
            if ((payload = jsonObject.optJSONObject("payload")) != null) {
                this.payload = new RemoteNotificationPayload();
                this.payload.updateWithJsonObjectFromTunnel(payload);
            } else {
                this.payload = null;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
