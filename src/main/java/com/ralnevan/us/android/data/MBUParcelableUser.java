/*
 * A subclass of MBUUser whose fromJson builds this type, filling its fields and also passing the
 * source object to setJsonObject.
 */
package com.ralnevan.us.android.data;

import org.json.JSONObject;

public class MBUParcelableUser extends MBUUser {
    public MBUParcelableUser() {
    }

    public static MBUParcelableUser fromJson(JSONObject dataObject) {
        MBUParcelableUser result = new MBUParcelableUser();
        result.setFromJson(dataObject);
        result.setJsonObject(dataObject);
        return result;
    }
}
