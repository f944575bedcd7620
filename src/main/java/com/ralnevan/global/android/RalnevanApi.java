package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.analytics.IAnalyticsActivity;

/**
 * @description
 * 
 * Interface for public framework API's
 * 
 */
public interface RalnevanApi {
	
	/**
	 * Initializes the Ralnevan Framework.
	 * 
	 * @param activity
	 * Activity whose application context is used.
	 */

	public void initialize(final Activity activity, final ServerMode serverMode, String appKey, String appVersion, String consumerKey, String consumerSecret);

    /**
     * Called when the app activity has been paused.
     */
    public void onPause();
    
    /**
     * Called when the app activity has been resumed.
     */
    public void onResume();
    
    /**
     * Called when the app activity has been stopped.
     */
    public void onStop();
    
    /**
     * Called when the app activity has been destroyed.
     */
    public void onDestroy();
    
    /**
     * Called when the app activity has been restarted.
     */
    public void onRestart();
    
    /**
     * Called when the app activity has been created.
     */
    public void onCreate();
    
    /**
     * Called when the app activity has been started.
     */
    public void onStart();
    
    /**
     * Returns the Ralnevan SDK version -
     * 
     * @return returns the version of the SDK
     */
    
    public String getSDKVersion();
    
    /**
     * Returns the App version -
     * 
     * @return returns the version of the current App
     */
    public String getAppVersion();
    
    /**
     * Returns Ralnevan App Key -
     * 
     * @return return the Ralnevan uriName of the current App
     */
    public String getAppKey();
    
    /**
     * Returns whether the Ralnevan Framework has been properly initialized.
     * 
     * @return whether the Ralnevan Framework has been properly initialized 
     */
    public boolean isInitialized();

    /**
     * Creates a new {@link IAnalyticsActivity}.
     *
     * @param activityName Name from the game activity
     * @return The analytics activity.
     */
    public IAnalyticsActivity newAnalyticsActivity();
    public IAnalyticsActivity newAnalyticsActivity(String activityName);

    /**
     * Returns the ServerMode presently in use
     */
    public ServerMode getServerMode();

    /**
     * Returns Android's Ralnevan vendor identifier, a hash of the lower case MAC
     * address on Wi-Fi.
     */
    public String getRalnevanVendorId();

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    
}
