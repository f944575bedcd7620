package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Model for a Score.
 */
@PublicAPI
public class Score implements Parcelable, TunnelTransmittable {

    /**
     * Keys used by both setFromJson and toJson. The score value travels under "value".
     */
    public enum Field {

        UID("uid"), USER_ID("userId"), SCORE_VALUE("value"), DISPLAY_VALUE("displayValue"), RANK("rank");

        private String mKey;

        private Field(String key) {
            mKey = key;
        }
        
        public final String getKey() {
            return mKey;
        }
    }

    private String uid = "";
    private String userId = "";
    private double scoreValue = 0.0;
    private String displayValue = "";
    private int rank = 0;

    public Score() {
    }

    public Score(JSONObject jsonObject) {
        setFromJson(jsonObject);
    }

    /**
     * Get the identifier for this score.
     * @return The identifier for this score.
     */
    public String getId() {
        // Same field as getUid.
        return this.uid;
    }

    /**
     * Set the identifier for this score.
     * @param uid The identifier for this score.
     */
    public void setId(String uid) {
        this.uid = uid;
    }

    /**
     * Get the identifier for this score.
     * @return The identifier for this score.
     */
    public String getUid() {
        return this.uid;
    }

    /**
     * Set the identifier for this score.
     * @param uid The identifier for this score.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Get the identifier of the user this score is from.
     * @return The identifier for the user.
     */    
    public String getUserId() {
        return this.userId;
    }

    /**
     * Set the identifier of the user this score is from.
     * @param userId The ID of the user this score is from.
     */    
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get the value of this score.
     * @return The value of this score.
     */
    public double getScoreValue() {
        return this.scoreValue;
    }

    /**
     * Set the value of this score.
     * @param scoreValue The value to set for this score.
     */
    public void setScoreValue(double scoreValue) {
        this.scoreValue = scoreValue;
    }
    
    /**
     * Get the display value of this score.
     * @return The display value of this score.
     */
    public String getDisplayValue() {
        return this.displayValue;
    }

    /**
     * Set the display value of this score.
     * @param displayValue The display value of this score.
     */
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    /**
     * Get the current rank of this score.
     * @return The current rank of this score.
     */
    public int getRank() {
        return this.rank;
    }

    /**
     * Set the current rank of this score.
     * @param rank The rank of this score.
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Overwrites every field. Absent keys give "" for strings and 0 for rank and scoreValue.
     */
    public void setFromJson(JSONObject fields) {
        this.uid = fields.optString(Field.UID.getKey());
        this.userId = fields.optString(Field.USER_ID.getKey());
        this.scoreValue = fields.optDouble(Field.SCORE_VALUE.getKey(), 0);
        this.displayValue = fields.optString(Field.DISPLAY_VALUE.getKey());
        this.rank = fields.optInt(Field.RANK.getKey());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.UID.getKey(), this.uid);
            json.put(Field.USER_ID.getKey(), this.userId);
            // JSONObject rejects NaN and infinite numbers; setFromJson reads a missing value as 0.
            json.put(Field.SCORE_VALUE.getKey(), this.scoreValue);
            json.put(Field.DISPLAY_VALUE.getKey(), this.displayValue);
            json.put(Field.RANK.getKey(), this.rank);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the private Parcel constructor exactly, since parcel data carries
        // no field names.
        dest.writeString(this.uid);
        dest.writeString(this.userId);
        dest.writeDouble(this.scoreValue);
        dest.writeString(this.displayValue);
        dest.writeInt(this.rank);
    }

    /**
     * Required by Parcelable. Rebuilds the object through the private Parcel constructor.
     */
    public static final Creator<Score> CREATOR = new Creator<Score>() {

        @Override
        public Score[] newArray(int size) {
            return new Score[size];
        }

        @Override
        public Score createFromParcel(Parcel source) {
            return new Score(source);
        }

    };

    /**
     * Reads in writeToParcel order. A new field must be added at the same position in both.
     */
    private Score(Parcel parcel) {
        this.uid = parcel.readString();
        this.userId = parcel.readString();
        this.scoreValue = parcel.readDouble();
        this.displayValue = parcel.readString();
        this.rank = parcel.readInt();
    }

    @Override
    public String toJsonStringForTunnel() {
        // Wraps the toJson output. Tunnel updates come back through setFromJson with the same
        // keys.
        return TunnelJson.wrapDelayedFactory("Score", toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        setFromJson(jsonObject);
    }

}
