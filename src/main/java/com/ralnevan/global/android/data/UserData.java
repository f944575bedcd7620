/*
 * Holds five string account fields, uid, username, name, email and picture, and exposes them as a
 * Parcel, a JSONObject, or a flat list of key/value strings. Each field starts as "", but a setter
 * or a Parcel read can make it null.
 */
package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class UserData implements Parcelable {
    private String uid = "";
    private String username = "";
    private String name = "";
    private String email = "";
    private String picture = "";

    public UserData() {}

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order uid, username, name, email, picture must match the reads in the Parcel
        // constructor.
        out.writeString(uid);
        out.writeString(username);
        out.writeString(name);
        out.writeString(email);
        out.writeString(picture);
    }

    /**
     * Constructor that populates itself from a Parcel
     *
     * @param in
     */
    private UserData(Parcel in) {
        uid = in.readString();
        username = in.readString();
        name = in.readString();
        email = in.readString();
        picture = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild UserData objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {

        @Override
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    @Override
    public String toString() {
        // Should we include other sensitive userdata like email in the output?
        return "{uid:" + uid + ", username:" + username + ", name:" + name + ", email:" + email + ", picture:" + picture + "}";
    }

    /**
     * Uses the field names as keys; putting a null field removes its key, so that key is left out
     * of the result.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", uid);
        jsonObject.put("username", username);
        jsonObject.put("name", name);
        jsonObject.put("email", email);
        jsonObject.put("picture", picture);

        return jsonObject;
    }

    /**
     * Returns ten entries that alternate key and value, using different keys from toJson: uid
     * under "id", name under "fullname", username under "gamertag", picture under "photo_url". For
     * uid "7", the list starts ["id","7","fullname",...]. A null field is added as a null entry.
     */
    public List<String> getDataStringArray() {
        List<String> array = new ArrayList<String>();
        array.add("id");
        array.add(uid);
        array.add("fullname");
        array.add(name);
        array.add("gamertag");
        array.add(username);
        array.add("photo_url");
        array.add(picture);
        array.add("email");
        array.add(email);

        return array;

    }

}
