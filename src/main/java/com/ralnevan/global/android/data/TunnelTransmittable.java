/*
 * Contract for data models that write themselves out as a JSON string and reload their fields from
 * a JSONObject.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

@PublicAPI
public interface TunnelTransmittable {

    public abstract String toJsonStringForTunnel();

    /**
     * Implementations here overwrite every field from the object rather than merging into existing
     * values.
     */
    public abstract void updateWithJsonObjectFromTunnel(JSONObject jsonObject);

}
