package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.DebugLog;

@PublicAPI
public enum Ralnevan {
    INSTANCE;

    public static final String TAG = "Ralnevan";

    /**
     * Class.forName initializes RalnevanImpl, running its static initializers. A missing class is
     * only logged, and ralnevanImpl keeps its current value.
     */
    static void loadImpl()
    {
        try {
            Class.forName("com.ralnevan.global.android.RalnevanImpl");
        } catch (ClassNotFoundException e) {
            DebugLog.logErrorWithThrowable(TAG, "Not implemented", e);
        }
    }

    /**
     * Stays null until setRalnevanImpl is called, and until then every method below throws
     * NullPointerException. Static initializers run in source order, so an initializer here placed
     * after the static block would overwrite any value set while that block runs.
     */
    private static RalnevanApi ralnevanImpl;
    static {
        loadImpl();
    }

    static void setRalnevanImpl(RalnevanApi impl) {
        Ralnevan.ralnevanImpl = impl;
    }

    /**
     * All methods, static or not, delegate to the one shared ralnevanImpl; INSTANCE holds no state
     * of its own.
     */
    public static void initialize(
        Activity activity,
        ServerMode serverMode,
        String appKey,
        String appVersion,
        String socialConsumerKey,
        String socialConsumerSecret) {
    	ralnevanImpl.initialize(activity, serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);
    }

    public final void onPause()
    {
        DebugLog.logDebug(TAG, "Ralnevan.onPause");
        ralnevanImpl.onPause();
    }

    public final void onResume()
    {
        DebugLog.logDebug(TAG, "Ralnevan.onResume");
        ralnevanImpl.onResume();
    }

    public final void onStop()
    {
        DebugLog.logDebug(TAG, "Ralnevan.onStop");
        ralnevanImpl.onStop();
    }

    public final void onDestroy()
    {
        DebugLog.logDebug(TAG, "Ralnevan.onDestroy");
        ralnevanImpl.onDestroy();
    }

    public final void onRestart()
    {
        DebugLog.logDebug(TAG, "Ralnevan.onRestart");
        ralnevanImpl.onRestart();
    }

    public final void onCreate() {
        DebugLog.logDebug(TAG, "Ralnevan.onCreate");
        ralnevanImpl.onCreate();
    }

    public final void onStart() {
        DebugLog.logDebug(TAG, "Ralnevan.onStart");
        ralnevanImpl.onStart();
    }

    public final String getSDKVersion() {
        return ralnevanImpl.getSDKVersion();
    }

    public final String getAppVersion() {
        return ralnevanImpl.getAppVersion();
    }

    public final String getAppKey() {
        return ralnevanImpl.getAppKey();
    }

    public static Ralnevan getInstance()
    {
        return Ralnevan.INSTANCE;
    }

    public static boolean isInitialized()
    {
        return ralnevanImpl.isInitialized();
    }

    public final IAnalyticsActivity newAnalyticsActivity() {
        return ralnevanImpl.newAnalyticsActivity();
    }

    public final IAnalyticsActivity newAnalyticsActivity(String activityName)
    {
        return ralnevanImpl.newAnalyticsActivity(activityName);
    }

    public final ServerMode getServerMode() {
        return ralnevanImpl.getServerMode();
    }

    public static String getRalnevanVendorId()
    {
        return ralnevanImpl.getRalnevanVendorId();
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return ralnevanImpl.handleActivityResult(requestCode, resultCode, data);
    }
}
