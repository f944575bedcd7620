package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Model for a Leaderboard.
 */
@PublicAPI
public class GameLeaderboard implements Parcelable, TunnelTransmittable {

    /**
     * Required by Parcelable. createFromParcel delegates to the private Parcel constructor, so
     * that constructor and writeToParcel together define the parcel layout.
     */
    public static final Creator<GameLeaderboard> CREATOR = new Creator<GameLeaderboard>() {

        @Override
        public GameLeaderboard[] newArray(int size) {
            return new GameLeaderboard[size];
        }

        @Override
        public GameLeaderboard createFromParcel(Parcel source) {
            return new GameLeaderboard(source);
        }
    };

    public GameLeaderboard() {
    }

    /**
     * Missing keys do not throw. Every field is overwritten with the optX default, as in
     * setFromJson.
     */
    public GameLeaderboard(JSONObject jsonObject) {
        setFromJson(jsonObject);
    }

    /**
     * These keys are shared by setFromJson and toJson, so renaming a key changes both the JSON
     * that is read and the JSON that is written.
     */
    public static enum Field {
        UID("uid"), APP_ID("appId"), TITLE("title"), SCORE_FORMAT("scoreFormat"), SCORE_PRECISION(
                "scorePrecision"), ICON_URL("iconUrl"), ALLOW_LOWER_SCORE("allowLowerScore"), REVERSE("reverse"), ARCHIVED(
                "archived"), DEFAULT_SCORE("defaultScore"), PUBLISHED("published"), UPDATED("updated");

        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        /**
         * @return The key associated with this field.
         */
        public final String getKey() {
            return this.mKey;
        }
    }

    /**
     * These defaults give a no-arg instance empty strings, zero and false rather than null.
     * Setters and Parcel reads can still store null.
     */
    private String uid = "";
    private String appId = "";
    private String title = "";
    private String scoreFormat = "";
    private int scorePrecision = 0;
    private String iconUrl = "";
    private boolean allowLowerScore = false;
    private boolean reverse = false;
    private boolean archived = false;
    private double defaultScore = 0.0;
    private String published = "";
    private String updated = "";

    /**
     * The id of the Leaderboard. This corresponds to the <strong>Uid</strong> property of this class.
     * @return The Unique Leaderboard ID of this Leaderboard.
     */
    public String getId() {
        // Same field as getUid, so setId and setUid are interchangeable.
        return this.uid;
    }

    /**
     * Sets the uid of the Leaderboard. This corresponds to the <strong>Uid</strong> property of this class.
     * @param uid The Unique Leaderboard ID you wish to set for this Leaderboard.
     */
    public void setId(String uid) {
        this.uid = uid;
    }

    /**
     * The uid of the Leaderboard. This corresponds to the lower-case <strong>uid</strong> key on the Leaderboard object.
     * @return Unique Leaderboard uid.
     */
    public String getUid() {
        return this.uid;
    }

    /**
     * Sets the uid of the Leaderboard. This corresponds to the lower-case <strong>uid</strong> key on the Leaderboard object.
     * @param uid Unique Leaderboard uid.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The App for which this Leaderboard stores scores.
     * @return The App/Game for which this Leaderboard stores scores.
     */
    public String getAppId() {
        return this.appId;
    }

    /**
     * Sets the App for which this Leaderboard stores scores.
     * @param appId The App/Game for which this Leaderboard stores scores.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Gets the title of the Leaderboard.
     * @return The title of the Leaderboard.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the title of the Leaderboard.
     * @param title The title of the Leaderboard to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the format that will be applied to the scores of this Leaderboard.
     * @return The format that will be applied to the scores of this Leaderboard.
     */
    public String getScoreFormat() {
        return this.scoreFormat;
    }

    /**
     * Sets the format that will be applied to the scores of this Leaderboard.
     * @param scoreFormat The format you wish to apply to this Leaderboard.
     */
    public void setScoreFormat(String scoreFormat) {
        this.scoreFormat = scoreFormat;
    }

    /**
     * The precision of the scores that will be applied to the scores of this Leaderboard.
     * @return The precision of the scores that will be applied to the scores of this Leaderboard.
     */
    public int getScorePrecision() {
        return this.scorePrecision;
    }

    /**
     * Sets the precision of the scores that will be applied to the scores of this Leaderboard.
     * @param scorePrecision The precision you wish to apply to the scores of this Leaderboard.
     */
    public void setScorePrecision(int scorePrecision) {
        this.scorePrecision = scorePrecision;
    }

    /**
     * The URL of an icon for this Leaderboard.
     * @return The URL of an icon for this Leaderboard.
     */
    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * Sets the URL of an icon for this Leaderboard.
     * @param iconUrl The URL of an icon for this Leaderboard.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * The flag identifying whether or not to allow users to post a score on this Leaderboard that is lower than a previously posted score.
     * @return The flag identifying whether or not to allow users to post a score on this Leaderboard that is lower than a previously posted score.
     */
    public boolean getAllowLowerScore() {
        return this.allowLowerScore;
    }

    /**
     * Sets the flag identifying whether or not to allow users to post a score on this Leaderboard that is lower than a previously posted score.
     * @param allowLowerScore The flag to set identifying whether or not to allow users to post a score on this Leaderboard 
     * that is lower than a previously posted score.
     */
    public void setAllowLowerScore(boolean allowLowerScore) {
        this.allowLowerScore = allowLowerScore;
    }

    /**
     * The flag that determines if scores are ranked in reverse order (lowest to highest, i.e. race time) or standard order (highest to lowest) for this Leaderboard.
     * @return The flag that determines if scores are ranked in reverse order.
     */
    public boolean getReverse() {
        return this.reverse;
    }

    /**
     * Sets the flag that determines if scores are ranked in reverse order for this Leaderboard.
     * @param reverse The reverse status you wish to set for this Leaderboard.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * The flag that specifies whether this Leaderboard has been archived.
     * @return The flag that specifies whether this Leaderboard has been archived.
     */
    public boolean getArchived() {
        return this.archived;
    }

    /**
     * Sets the flag that specifies whether this Leaderboard has been archived.
     * @param archived The archived status you wish to set for this Leaderboard.
     */
    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * The default score users have on this Leaderboard.
     * @return The default score users have on this Leaderboard.
     */
    public double getDefaultScore() {
        return this.defaultScore;
    }

    /**
     * Sets the default score users have on this Leaderboard.
     * @param defaultScore The default score to set.
     */
    public void setDefaultScore(double defaultScore) {
        this.defaultScore = defaultScore;
    }

    /**
     * The timestamp which determines when this Leaderboard was created.
     * @return The timestamp which determines when this Leaderboard was created.
     */
    public String getPublished() {
        return this.published;
    }

    /**
     * Sets the timestamp which determines when this Leaderboard was created.
     * @param published The timestamp to set for creation time.
     */
    public void setPublished(String published) {
        this.published = published;
    }

    /**
     * Get the timestamp which determines when this Leaderboard was last updated.
     * @return The timestamp which determines when this Leaderboard was last updated.
     */
    public String getUpdated() {
        return this.updated;
    }

    /**
     * Set the timestamp which determines when this Leaderboard was last updated.
     * @param updated The timestamp to set for the last update.
     */
    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Overwrites every field, so keys absent from fields reset values: strings to "", ints to 0,
     * booleans to false, and defaultScore to 0.
     */
    public void setFromJson(JSONObject fields) {
        // Prefers "uid" and falls back to "id". When neither is present, uid becomes "". toJson
        // writes only "uid".
        this.uid = fields.optString(Field.UID.getKey(), fields.optString("id"));
        this.appId = fields.optString(Field.APP_ID.getKey());
        this.title = fields.optString(Field.TITLE.getKey());
        this.scoreFormat = fields.optString(Field.SCORE_FORMAT.getKey());
        this.scorePrecision = fields.optInt(Field.SCORE_PRECISION.getKey());
        this.iconUrl = fields.optString(Field.ICON_URL.getKey());
        this.allowLowerScore = fields.optBoolean(Field.ALLOW_LOWER_SCORE.getKey());
        this.reverse = fields.optBoolean(Field.REVERSE.getKey());
        this.archived = fields.optBoolean(Field.ARCHIVED.getKey());
        this.defaultScore = fields.optDouble(Field.DEFAULT_SCORE.getKey(), 0);
        this.published = fields.optString(Field.PUBLISHED.getKey());
        this.updated = fields.optString(Field.UPDATED.getKey());
    }

    /**
     * Writes every field under its Field key, so the result can be fed back through setFromJson. A
     * JSONException is printed and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.UID.getKey(), this.uid);
            json.put(Field.APP_ID.getKey(), this.appId);
            json.put(Field.TITLE.getKey(), this.title);
            json.put(Field.SCORE_FORMAT.getKey(), this.scoreFormat);
            json.put(Field.SCORE_PRECISION.getKey(), this.scorePrecision);
            json.put(Field.ICON_URL.getKey(), this.iconUrl);
            json.put(Field.ALLOW_LOWER_SCORE.getKey(), this.allowLowerScore);
            json.put(Field.REVERSE.getKey(), this.reverse);
            json.put(Field.ARCHIVED.getKey(), this.archived);
            // JSONObject refuses NaN and infinite numbers; setFromJson reads a missing
            // defaultScore as 0.
            json.put(Field.DEFAULT_SCORE.getKey(), this.defaultScore);
            json.put(Field.PUBLISHED.getKey(), this.published);
            json.put(Field.UPDATED.getKey(), this.updated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * No file descriptors are written, so there are no content flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One reusable one-element array carries each boolean. The write order here must match the
        // read order in the Parcel constructor exactly, since parcel data carries no field names.
        boolean[] boolArray = new boolean[1];
        dest.writeString(this.uid);
        dest.writeString(this.appId);
        dest.writeString(this.title);
        dest.writeString(this.scoreFormat);
        dest.writeInt(this.scorePrecision);
        dest.writeString(this.iconUrl);
        boolArray[0] = this.allowLowerScore;
        dest.writeBooleanArray(boolArray);
        boolArray[0] = this.reverse;
        dest.writeBooleanArray(boolArray);
        boolArray[0] = this.archived;
        dest.writeBooleanArray(boolArray);
        dest.writeDouble(this.defaultScore);
        dest.writeString(this.published);
        dest.writeString(this.updated);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. readBooleanArray needs the array length to
     * equal the written length, so the array must stay at one element.
     */
    private GameLeaderboard(Parcel parcel) {
        boolean[] boolArray = new boolean[1];
        this.uid = parcel.readString();
        this.appId = parcel.readString();
        this.title = parcel.readString();
        this.scoreFormat = parcel.readString();
        this.scorePrecision = parcel.readInt();
        this.iconUrl = parcel.readString();
        parcel.readBooleanArray(boolArray);
        this.allowLowerScore = boolArray[0];
        parcel.readBooleanArray(boolArray);
        this.reverse = boolArray[0];
        parcel.readBooleanArray(boolArray);
        this.archived = boolArray[0];
        this.defaultScore = parcel.readDouble();
        this.published = parcel.readString();
        this.updated = parcel.readString();
    }

    @Override
    public String toJsonStringForTunnel() {
        // Wraps the toJson output. Incoming tunnel JSON is parsed by setFromJson with the same
        // keys.
        return TunnelJson.wrapDelayedFactory("GameLeaderboard", toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        // Same reset rules as setFromJson: absent keys overwrite current values with defaults.
        setFromJson(jsonObject);
    }
}
