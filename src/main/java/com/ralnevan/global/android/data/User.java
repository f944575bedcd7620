/*
 * Holds a user profile and moves it between three forms: JSON objects keyed by the Field enum's
 * keys, Android Parcels, and tunnel strings. setFromJson reads each value with the opt* getters,
 * so a missing key becomes "", false or 0 rather than an error. createFromJson also keeps the
 * source JSONObject, which toString then prefers over a fresh toJson. toJson writes the id under
 * "user_id", while toJsonForUnity writes it under "id" and adds aboutMe. writeToParcel and the
 * Parcel constructor must keep exactly the same order of values.
 */
package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class User implements Parcelable, TunnelTransmittable {
    /**
     * JSON key names for user properties; the model reads and writes only some of them, and
     * fieldsToJsonArray turns any selection into a list of key strings.
     */
    public enum Field {

        ID("id"),
        USER_ID("user_id"),
        DISPLAY_NAME("displayName"),
        NICKNAME("nickname"),
        THUMBNAIL_URL("thumbnailUrl"),
        ABOUT_ME("aboutMe"),
		HAS_APP("hasApp"),
		AGE_RESTRICTED("ageRestricted"),
		IS_FAMOUS("isFamous"),
		AGE("age"),
		MUTUAL_FRIENDS("mutualFriends"),
		PENDING_FRIEND_REQUESTS("pendingFriendRequests"),
		ADDRESSES("addresses"),
		BIRTHDAY("birthday"),
		GAMERTAG("gamertag"),
		BADGE_ID("badge_id"),
		OAUTH2_TOKEN("oauth2_token"),
		OAUTH_TOKEN("oauth_token"),
		AUTH_TOKEN("auth_token"),
		OAUTH_SECRET("oauth_secret"),
		RECORDID("recordId"),
		FIRST_NAME("first_name"),
		LAST_NAME("last_name"),
		DESCRIPTION("description"),
        MESSAGES("messages"),
        VALIDATED("validated"),
        UUID("uuid"),
        OPTIN("optin"),
        PHOTO_URL("photo_url"),
        EMAIL("email"),
        GRADE("grade"),
        GENDER("gender"),
        JOB_TYPE("jobType"),
        BLOOD_TYPE("bloodType"),
        IS_VERIFIED("isVerified");

        private String mKey;

        Field(String key) {
            mKey = key;
        }

        public final String getKey() {
            return mKey;
        }
    }

    /**
     * Index and size constants for the three-slot boolean array used by the Parcel constructor.
     */
    @PrivateAPI
    public static class __private {
		public static final int ZERO = 0;
		public static final int ONE = 1;
		public static final int TWO = 2;
		public static final int THREE = 3;
    }

    private String uid = "";
    private String password = "";
    private String displayName = "";
    private String nickname = "";
    private String thumbnailUrl = "";
    private String aboutMe = "";
    private boolean hasApp = false;
    private boolean ageRestricted = false;
    private boolean isFamous = false;
	private int age = __private.ZERO;
	/**
	 * grade starts at 0, and mutualFriends and pendingFriendRequests start as null until a setter,
	 * setFromJson or a Parcel fills them.
	 */
	private int grade;
	private String mutualFriends;
	private String pendingFriendRequests;
	private String birthday = "";    
    
	/**
	 * Source object kept by createFromJson; only toString reads it, so it is null for users built
	 * in code or from a Parcel.
	 */
	private JSONObject jsonObject;

    /**
     * A null argument falls back to four default keys, giving
     * ["id","displayName","hasApp","thumbnailUrl"]; an empty array gives an empty JSONArray, and
     * duplicates are kept in order.
     */
    public static JSONArray fieldsToJsonArray(Field[] fields) {
    	JSONArray fieldsJsonArray = new JSONArray();

    	if (fields == null) {
    		fields = new Field[] {Field.ID, Field.DISPLAY_NAME, Field.HAS_APP, Field.THUMBNAIL_URL};
    	}

    	for (Field field : fields) {
    		fieldsJsonArray.put(field.getKey());
    	}
    	return fieldsJsonArray;
    }

    public User() {}

    /**
     * getId and getUid read the same uid field, and setId and setUid both write it.
     */
    public String getId() {
        return uid;
    }

    public void setId(String id) {
        this.uid = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNickname() {
        return nickname;
    }

	public void setNickname(String nickname) {
        this.nickname = nickname;
    }

	public String getAboutMe() {
        return aboutMe;
    }

	public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * isHasApp and getHasApp both return the same hasApp flag.
	 */
	public boolean isHasApp() {
        return hasApp;
    }

	public boolean getHasApp() {
		return hasApp;
	}

    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

	public String getThumbnailUrl() {
        return thumbnailUrl;
    }

	public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

	public boolean getIsAgeRestricted() {
		return this.ageRestricted;
	}

	public void setAgeRestricted(boolean ageRestricted) {
		this.ageRestricted = ageRestricted;
	}

	public boolean getIsFamous() {
		return this.isFamous;
	}

	public void setIsFamous(boolean isFamous) {
		this.isFamous = isFamous;
	}

	public int getGrade() {
        return grade;
    }

	public void setGrade(int grade) {
        this.grade = grade;
    }

	/**
	 * setFromJson fills the fields before the object reference is stored; the reference is not
	 * copied, so later changes to dataObject show up in toString.
	 */
	public static User createFromJson(JSONObject dataObject) {
        User result = new User();
        result.setFromJson(dataObject);
		result.setJsonObject(dataObject);
        return result;
    }

    public String getMutualFriends() {
        return this.mutualFriends;
    }

    public void setMutualFriends(String mutualFriends) {
        this.mutualFriends = mutualFriends;
    }

    public String getPendingFriendRequests() {
        return this.pendingFriendRequests;
    }

    public void setPendingFriendRequests(String pendingFriendRequests) {
        this.pendingFriendRequests = pendingFriendRequests;
    }    
    
    public String getBirthday() {
        return this.birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
    
	/**
	 * Overwrites every field it reads, so a key missing from dataObject resets that field to "",
	 * false or 0. The id prefers "user_id" and falls back to "id" when that is empty: for
	 * {"id":"42"}, optString("user_id") returns "" and the id becomes "42".
	 */
	public void setFromJson(JSONObject dataObject) {
        this.setId(dataObject.optString(Field.USER_ID.getKey()));
        if(this.getId()==null || this.getId().length()==0) {
            this.setId(dataObject.optString(Field.ID.getKey()));
        }
        setDisplayName(dataObject.optString(Field.DISPLAY_NAME.getKey()));
        setNickname(dataObject.optString(Field.NICKNAME.getKey()));
        setThumbnailUrl(dataObject.optString(Field.THUMBNAIL_URL.getKey()));

        this.setHasApp(dataObject.optBoolean(Field.HAS_APP.getKey()));
		this.setAgeRestricted(dataObject.optBoolean(Field.AGE_RESTRICTED.getKey()));
		// The explicit false fallback is the same value optBoolean uses without one.
		this.setIsFamous(dataObject.optBoolean(Field.IS_FAMOUS.getKey(), false));
		this.setAge(dataObject.optInt(Field.AGE.getKey()));
		this.setGrade(dataObject.optInt(Field.GRADE.getKey()));
		this.setMutualFriends(dataObject.optString(Field.MUTUAL_FRIENDS.getKey()));
		this.setPendingFriendRequests(dataObject.optString(Field.PENDING_FRIEND_REQUESTS.getKey()));

    }

    /**
     * Writes the id under "user_id", the key setFromJson checks first, so its output reads back
     * into the same id. A JSONException is rethrown unchecked. A null mutualFriends or
     * pendingFriendRequests is put as null, which removes that key, so the key is left out.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(Field.USER_ID.getKey(), this.getId());
            result.put(Field.DISPLAY_NAME.getKey(), this.getDisplayName());
            result.put(Field.NICKNAME.getKey(), this.getNickname());
            result.put(Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());

            result.put(Field.HAS_APP.getKey(), this.isHasApp());
            result.put(Field.AGE_RESTRICTED.getKey(), this.getIsAgeRestricted());
            result.put(Field.IS_FAMOUS.getKey(), this.getIsFamous());
			result.put(Field.AGE.getKey(), this.getAge());
            result.put(Field.GRADE.getKey(), this.getGrade());
            result.put(Field.MUTUAL_FRIENDS.getKey(), this.getMutualFriends());
            result.put(Field.PENDING_FRIEND_REQUESTS.getKey(), this.getPendingFriendRequests());
        } catch (JSONException e) {
        	e.printStackTrace();
        	throw new RuntimeException(e);
        }
		return result;
    }
    
    /**
     * Differs from toJson by writing the id under "id" and adding aboutMe.
     */
    public JSONObject toJsonForUnity() {
        JSONObject result = new JSONObject();
        try {
            result.put(Field.ID.getKey(), this.getId());
            result.put(Field.DISPLAY_NAME.getKey(), this.getDisplayName());
            result.put(Field.NICKNAME.getKey(), this.getNickname());
            result.put(Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
            result.put(Field.ABOUT_ME.getKey(), this.getAboutMe());

            result.put(Field.HAS_APP.getKey(), this.isHasApp());
            result.put(Field.AGE_RESTRICTED.getKey(), this.getIsAgeRestricted());
            result.put(Field.IS_FAMOUS.getKey(), this.getIsFamous());
			result.put(Field.AGE.getKey(), this.getAge());
            result.put(Field.GRADE.getKey(), this.getGrade());
            result.put(Field.MUTUAL_FRIENDS.getKey(), this.getMutualFriends());
            result.put(Field.PENDING_FRIEND_REQUESTS.getKey(), this.getPendingFriendRequests());
        } catch (JSONException e) {
        	e.printStackTrace();
        	throw new RuntimeException(e);
        }
		return result;
    } 

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
    
	    
    /**
     * The JSON the user was read from, or else its fields as toJson writes them, for a user made
     * in code or restored from a Parcel.
     */
    @Override
    public String toString() {
    	return (jsonObject != null ? jsonObject : toJson()).toString();
    }
    
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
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
        // The write order is id, displayName, nickname, thumbnailUrl, aboutMe, the booleans, age,
        // mutualFriends, pendingFriendRequests; the Parcel constructor reads in this same order,
        // so the two must change together.
        out.writeString(getId());
        out.writeString(getDisplayName());
        out.writeString(getNickname());
        out.writeString(getThumbnailUrl());
        out.writeString(getAboutMe());
		// The three flags go out as one array in the order hasApp, ageRestricted, isFamous, which
		// the constructor unpacks by index.
		boolean[] boolArrayObject =
			{ this.isHasApp(), this.getIsAgeRestricted(), this.getIsFamous() };
        out.writeBooleanArray(boolArrayObject);
        out.writeInt(getAge());
        out.writeString(this.getMutualFriends());
        out.writeString(this.getPendingFriendRequests());
    }

    /**
     * Constructor that populates itself from a Parcel
     *
     * @param in
     */
    private User(Parcel in) {
        setId(in.readString());
        setDisplayName(in.readString());
        setNickname(in.readString());
        setThumbnailUrl(in.readString());
        setAboutMe(in.readString());
		// The array length must equal the three written by writeToParcel, because readBooleanArray
		// needs the destination length to match the stored length.
		boolean[] boolArrayObject = new boolean[__private.THREE];
        in.readBooleanArray(boolArrayObject);
        setHasApp(boolArrayObject[__private.ZERO]);
        setAgeRestricted(boolArrayObject[__private.ONE]);
        setIsFamous(boolArrayObject[__private.TWO]);
        setAge(in.readInt());
        this.setMutualFriends(in.readString());
        this.setPendingFriendRequests(in.readString());        
    }

    /**
     * Android uses this CREATOR to rebuild User objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public String toJsonStringForTunnel() {
        // Sends toJson's output with the type name "User", so the id travels under "user_id".
        return TunnelJson.wrapDelayedFactory("User", this.toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject dataObject) {  
    	//the object from android tunnel stream is mapped with "uid" key, which is not conherent with the explicitly defined key Field.ID, "id".
    	//thus this code is required to make it right.
    	try {
    		// When "uid" is present and not JSON null, its value is copied into "id" on the
    		// caller's own object; setFromJson then uses it only if "user_id" is absent or empty.
    		if(!dataObject.isNull("uid")) {
    			dataObject.put(Field.ID.getKey(), dataObject.optString("uid"));
            }
    	} catch (JSONException e) {
        	//ignored
        }    	
    	setFromJson(dataObject);
    }
}
