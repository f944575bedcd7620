/*
 * A User subtype that keeps profile and token fields, filled by setFromJson and written out by
 * toJson and toJsonForUnity. Field pairs each constant with its JSON key, so reading and writing
 * use the same names. setFromJson reads through opt methods, so absent keys become empty strings,
 * zero or false instead of throwing. The two writers emit the same profile keys, except that
 * toJson adds grade and toJsonForUnity adds ageRestricted; neither writes the token fields.
 */
package com.ralnevan.jp.android.data;

import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JP-specific object defining a User.
 */
public class MBJUser extends User {
  /**
   * Each constant carries the exact JSON property name used when a user is read or written.
   */
  public enum Field {
    ID("id"),
    ABOUT_ME("aboutMe"),
    ADDRESSES("addresses"),
    AGE("age"),
    AGE_RESTRICTED("ageRestricted"),
    BIRTHDAY("birthday"),
    USER_ID("user_id"),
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
    DISPLAY_NAME("displayName"),
    NICKNAME("nickname"),
    GENDER("gender"),
    HAS_APP("hasApp"),
    THUMBNAIL_URL("thumbnailUrl"),
    JOB_TYPE("jobType"),
    BLOOD_TYPE("bloodType"),
    IS_VERIFIED("isVerified"),
    IS_FAMOUS("isFamous"),
    GRADE("grade");

    private String mKey;

    private Field(String key) {
      mKey = key;
    }

    public final String getKey() {
      return mKey;
    }
  }

  /**
   * Defaults are empty strings, false and zero, so a freshly constructed user has no null fields.
   */
  private String id = "";
  private boolean verified = false;
  /**
   * Only setFromJson fills the token fields, and no method in this class writes them to JSON.
   */
  private String oauth2Token = "";
  private String oauthToken = "";
  private String authToken = "";
  private String oauthSecret = "";
  private String displayName = "";
  private String nickname = "";
  private String aboutMe = "";
  private int age = 0;
  private String birthday = "";
  private String gender = "";
  private boolean hasApp = false;
  private String thumbnailUrl = "";
  private String jobType = "";
  private String bloodType = "";
  /**
   * Only setAgeRestricted changes this field: setFromJson does not read it, and only
   * toJsonForUnity writes it.
   */
  private boolean ageRestricted = false;


  public MBJUser() {
  }

  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getDisplayName() {
    return this.displayName;
  }

  @Override
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String getNickname() {
    return this.nickname;
  }

  @Override
  public void setNickname(String nickname) {
    this.nickname = nickname;
  }


  @Override
  public String getAboutMe() {
    return this.aboutMe;
  }

  @Override
  public void setAboutMe(String aboutMe) {
    this.aboutMe = aboutMe;
  }

  @Override
  public int getAge() {
    return this.age;
  }

  @Override
  public void setAge(int age) {
    this.age = age;
  }

  @Override
  public String getBirthday() {
    return this.birthday;
  }

  @Override
  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }


  @Override
  public boolean isHasApp() {
    return this.hasApp;
  }

  @Override
  public void setHasApp(boolean hasApp) {
    this.hasApp = hasApp;
  }

  @Override
  public String getThumbnailUrl() {
    return this.thumbnailUrl;
  }

  @Override
  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  @Override
  public void setAgeRestricted(boolean ageRestricted) {
    this.ageRestricted = ageRestricted;
  }

  /**
   * Sets the fields of the User object from a JSON object
   *
   * @param json JSONObject representation of the User
   */
  @Override
  public void setFromJson(JSONObject json) {
    // user_id takes priority, with id as the fallback; optString gives an empty string for a
    // missing key, which triggers that fallback. For example, {"id":"42"} gives id "42", while
    // {"user_id":"7","id":"42"} gives "7".
    setId(json.optString(Field.USER_ID.getKey()));

    if (getId() == null || getId().length() == 0)
      setId(json.optString(Field.ID.getKey()));

    // Every field read here is overwritten, so a key missing from json resets that field to empty,
    // false or 0 instead of keeping its earlier value.
    setDisplayName(json.optString(Field.DISPLAY_NAME.getKey()));
    setNickname(json.optString(Field.NICKNAME.getKey()));
    setThumbnailUrl(json.optString(Field.THUMBNAIL_URL.getKey()));
    this.verified = json.optBoolean(Field.IS_VERIFIED.getKey());

    this.oauth2Token = json.optString(Field.OAUTH2_TOKEN.getKey());
    this.oauthToken = json.optString(Field.OAUTH_TOKEN.getKey());
    this.authToken = json.optString(Field.AUTH_TOKEN.getKey());
    this.oauthSecret = json.optString(Field.OAUTH_SECRET.getKey());


    setAboutMe(json.optString(Field.ABOUT_ME.getKey()));
    setAge(json.optInt(Field.AGE.getKey()));
    setBirthday(json.optString(Field.BIRTHDAY.getKey()));
    this.gender = json.optString(Field.GENDER.getKey());
    setHasApp(json.optBoolean(Field.HAS_APP.getKey()));
    this.jobType = json.optString(Field.JOB_TYPE.getKey());
    this.bloodType = json.optString(Field.BLOOD_TYPE.getKey());

  }

  /**
   * Returns a JSONObject representation of the User
   *
   * @return JSONObject representation of the User
   */
  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    try {
      // The id is written under id, not user_id, so reading this output back with setFromJson
      // takes the fallback branch.
      json.put(MBJUser.Field.ID.getKey(), getId());
      json.put(MBJUser.Field.DISPLAY_NAME.getKey(), getDisplayName());
      json.put(MBJUser.Field.NICKNAME.getKey(), getNickname());
      json.put(MBJUser.Field.ABOUT_ME.getKey(), getAboutMe());
      json.put(MBJUser.Field.AGE.getKey(), getAge());
      json.put(MBJUser.Field.BIRTHDAY.getKey(), getBirthday());
      json.put(MBJUser.Field.GENDER.getKey(), this.gender);
      json.put(MBJUser.Field.HAS_APP.getKey(), isHasApp());

      json.put(MBJUser.Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());

      json.put(MBJUser.Field.JOB_TYPE.getKey(), this.jobType);
      json.put(MBJUser.Field.BLOOD_TYPE.getKey(), this.bloodType);

      json.put(MBJUser.Field.IS_VERIFIED.getKey(), this.verified);

      json.put(MBJUser.Field.IS_FAMOUS.getKey(), getIsFamous());

      json.put(MBJUser.Field.GRADE.getKey(), getGrade());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Returns a JSONObject representation of the User
   *
   * @return JSONObject representation of the User
   */
  @Override
  public JSONObject toJsonForUnity() {
    // Same keys as toJson, except that ageRestricted is added and grade is left out.
    JSONObject json = new JSONObject();

    try {
      json.put(MBJUser.Field.ID.getKey(), getId());
      json.put(MBJUser.Field.DISPLAY_NAME.getKey(), getDisplayName());
      json.put(MBJUser.Field.NICKNAME.getKey(), getNickname());
      json.put(MBJUser.Field.ABOUT_ME.getKey(), getAboutMe());
      json.put(MBJUser.Field.AGE.getKey(), getAge());
      json.put(MBJUser.Field.BIRTHDAY.getKey(), getBirthday());
      json.put(MBJUser.Field.GENDER.getKey(), this.gender);
      json.put(MBJUser.Field.HAS_APP.getKey(), isHasApp());

      json.put(MBJUser.Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());

      json.put(MBJUser.Field.JOB_TYPE.getKey(), this.jobType);
      json.put(MBJUser.Field.BLOOD_TYPE.getKey(), this.bloodType);

      json.put(MBJUser.Field.AGE_RESTRICTED.getKey(), this.ageRestricted);

      json.put(MBJUser.Field.IS_VERIFIED.getKey(), this.verified);

      json.put(MBJUser.Field.IS_FAMOUS.getKey(), getIsFamous());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }
}
