package com.ralnevan.global.android.util;

import android.os.Build;

/**
 * The class holds no state, and the private constructor keeps it from being instantiated.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The OS version as sent to the servers: codename, a space, release (e.g. "REL 4.4"). */
    public static String getOsVersion() {
        return Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
    }
}
