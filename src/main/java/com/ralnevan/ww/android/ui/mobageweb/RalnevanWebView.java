/*
 * Sets up a WebView that runs JavaScript, keeps DOM storage and stores its databases in a private
 * app directory named "localstorage", with cookie syncing started and a transparent background
 * without scrollbars. When the device configuration changes, it passes the new orientation to the
 * page's onOrientationScreen script function.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.global.android.util.DebugLog;

@SuppressLint("ViewConstructor")
public class RalnevanWebView extends WebView {
	private static final String logTag = RalnevanWebView.class.getSimpleName();

	/**
	 * Constructs a RalnevanWebView instance with the specified context.
	 * 
	 * @param context
	 *            context (activity) within which the web view is used
	 */
	public RalnevanWebView(final Context context) {
		super(context);
		// Creates the cookie sync manager before starting it, because getInstance is called on the
		// next line.
		CookieSyncManager.createInstance(getContext());
		CookieSyncManager.getInstance().startSync();
		setVerticalScrollbarOverlay(true);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLightTouchEnabled(true);
		getSettings().setDomStorageEnabled(true);
		String databasePath = getContext().getApplicationContext()
		        .getDir("localstorage", Context.MODE_PRIVATE).getPath();
		getSettings().setDatabasePath(databasePath);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfiguration) {
		int orientation = newConfiguration.orientation;
		// Passes the orientation number as a quoted string; for example,
		// Configuration.ORIENTATION_LANDSCAPE (2) gives javascript:onOrientationScreen("2");
		String url = "javascript:onOrientationScreen(\"" + orientation + "\");";
		DebugLog.logDebug(logTag, url);
		loadUrl(url);
	}
}
