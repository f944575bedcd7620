/*
 * Writes fixed app and platform fields into every event: API version 5, the platform version
 * prefixed with "NDK-", and the app SKU, release and service name given at construction.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

final public class AppInfoProcessor implements EventProcessor {

    private String serviceName;

    private String appSku;

    private String appRelease;

    private String platformVersion;

    public AppInfoProcessor(String serviceName, String appSku, String appRelease, String platformVersion) {
        super();
        this.serviceName = serviceName;
        this.appSku = appSku;
        this.appRelease = appRelease;
        this.platformVersion = platformVersion;
    }

    @Override
    final public void fill(JSONObject data) throws JSONException {
        data.put("apiver", 5);
        // A platformVersion of "abc" gives "NDK-abc", and a null one gives "NDK-null".
        data.put("pver", "NDK-" + platformVersion);
        data.put("asku", appSku);
        data.put("arel", appRelease);
        data.put("srvc", serviceName);
    }

}
