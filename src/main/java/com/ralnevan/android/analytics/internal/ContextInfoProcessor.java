/*
 * Adds device, install and network details to each event. The constructor reads the device id, a
 * hardware id, the Android ID, the install referrer, the carrier name, the model and the OS
 * release once and keeps them. fill copies these into the event and looks up the network type anew
 * on each call. Identifier values go into a nested "avalue" object, and the rest sit at the top
 * level.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralnevan.global.android.InstallReceiver;

import org.json.JSONException;
import org.json.JSONObject;

final public class ContextInfoProcessor implements EventProcessor {

    private String carrier;
    private String hardwareModel;
    private String hardwareRevision;
    private String osVersion;
    private String deviceId;
    private String installId;
    private Context context;
    private String udid;
    private String androidId;

    public ContextInfoProcessor(Context context) {

        this.context = context;

        // "DEAD-BEEF" stays when the telephony service returns no device id, and the wifi check
        // below compares against this same string.
        deviceId = "DEAD-BEEF";
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String dId;
        if (null != (dId = telephonyManager.getDeviceId())) {
            deviceId = dId;
        }

        // Without a telephony device id, fall back to the wifi MAC address
        udid = deviceId;
        if ("DEAD-BEEF".equals(udid)) {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (null != wifiInfo) {
                    String wId;
                    if (null != (wId = wifiInfo.getMacAddress())) {
                        udid = wId;
                    }
                }
            }
        }

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        installId = InstallReceiver.readReferrer(context);
        // An absent referrer becomes an empty string, which fill treats as no "RID" entry.
        if (installId == null) {
            installId =  "";
        }

        carrier = "UNKNOWN";
        String carr;
        // A null or empty operator name leaves the carrier as "UNKNOWN".
        if (null != (carr = telephonyManager.getNetworkOperatorName()) && carr.length() > 0) {
            carrier = carr;
        }

        hardwareModel = Build.MODEL;

        // Always empty here, so "hwrev" is sent as an empty string.
        hardwareRevision = "";
        osVersion = "Android " + Build.VERSION.RELEASE;

    }

    @Override
    final public void fill(JSONObject data) throws JSONException {
        JSONObject js = new JSONObject();

        js.put("AID", androidId);
        js.put("TID", deviceId);

        if (installId!=null && installId.length() > 0) {
            js.put("RID", installId);
        }

        data.put("avalue", js);
        data.put("udid", udid);
        data.put("carr", carrier);
        data.put("pltfmsku", "ANDROID");
        data.put("osrev", osVersion);
        data.put("hwty", hardwareModel);
        data.put("hwrev", hardwareRevision);

        String netType = "NONE";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null ) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only an active network that is connected or connecting counts. Otherwise "NONE" is
            // kept, as it also is when no connectivity service is available.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                // Any connected type other than wifi, such as mobile, is reported as "WWAN".
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "WIFI";
                } else  {
                    netType = "WWAN";
                }
            }
        }
        data.put("netty", netType);
    }

}
