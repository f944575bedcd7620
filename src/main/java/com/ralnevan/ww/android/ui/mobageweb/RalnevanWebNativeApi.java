/*
 * Connects calls from a web page to native Android features. The request handlers take the page's
 * parameters as a string map and answer through ResponseCallback with a status string ("200",
 * "404" or "500") and a JSON body. They post SDK notifications, gather device, app and session
 * details, launch or probe other apps by URL or package name, and store session credentials. They
 * also pick or capture a picture: each image handler registers a result listener with
 * RalnevanWebManager and starts an activity with its own request code (200 for pick, 100 for
 * capture). It answers only when the result carries that code, with the image shrunk to at most
 * 160x160 and sent as a JPEG data URI built by ImageFileUtil.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.c2dm.C2DMBaseReceiver;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.util.DistributionName;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.SamsungAppsDetector;
import com.ralnevan.ww.android.network.auth.SessionCredentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the log tag is the only field, so the handlers share no state of
 * their own; shared state lives in RalnevanImpl, SessionCredentials, MBUUser and
 * NotificationCenter.
 */
public class RalnevanWebNativeApi
{
    /**
     * Tag passed to every DebugLog call here; it is the simple class name.
     */
    private static final String logTag = RalnevanWebNativeApi.class.getSimpleName();

    /**
     * Handles the native function to post a Notification.
     * The posted notification is realized as a Notification object and posted within the SDK.
     */
    static void handleNotification(HashMap<String, String> params, ResponseCallback responseCallback)
    {
        // The "type" key chooses which notification is posted; if it is missing, the handler
        // answers 500 before anything is posted.
        String type = params.get("type");

        if (type == null)
        {
            responseCallback.onResult("500", addError(new JSONObject(), "No notification type was given"));
            return;
        }

        // The session types carry no data: each posts a bare notification named after the type and
        // answers 200 with an empty object. The match uses equals, so it is case-sensitive.
        if ("UserSessionReestablished".equals(type))
        {
            NotificationCenter nc = NotificationCenter.__private.getInstance();
            nc.postNotification(Notification.__private.create("UserSessionReestablished"));
            responseCallback.onResult("200", new JSONObject());
        }
        else if ("UserLogin".equals(type))
        {
            NotificationCenter nc = NotificationCenter.__private.getInstance();
            nc.postNotification(Notification.__private.create("UserLogin"));
            responseCallback.onResult("200", new JSONObject());
        }
        else if ("UserLogout".equals(type))
        {
            NotificationCenter nc = NotificationCenter.__private.getInstance();
            nc.postNotification(Notification.__private.create("UserLogout"));
            responseCallback.onResult("200", new JSONObject());
        }
        else if ("UserGradeUpgrade".equals(type))
        {
            // "value" must hold a JSON object as a string, and all four fields below must be
            // present before anything is posted.
            String valuesJson = params.get("value");
            if (valuesJson == null)
            {
                responseCallback.onResult("500", addError(new JSONObject(), "No values were given for UserGradeUpgrade"));
                return;
            }

            // A parse failure is swallowed, so json stays null and the next check turns it into a
            // 500 reply.
            JSONObject json = null;
            try
            {
                json = new JSONObject(valuesJson);
            }
            catch (JSONException parseException)
            {
            }

            if (json == null)
            {
                responseCallback.onResult("500", addError(new JSONObject(), "Values given for UserGradeUpgrade could not be parsed as JSON"));
                return;
            }
            // optString with a null fallback returns null when the key is absent, and that case is
            // rejected.
            if (json.optString("previousNickname", null) == null)
            {
                responseCallback.onResult("500", addError(new JSONObject(), "previousNickname was not given for UserGradeUpgrade"));
                return;
            }
            if (json.optString("currentNickname", null) == null)
            {
                responseCallback.onResult("500", addError(new JSONObject(), "currentNickname was not given for UserGradeUpgrade"));
                return;
            }
            // The same constant serves as the optInt fallback and as the value compared against,
            // so a grade that is absent or not numeric comes back as that constant and is reported
            // as missing.
            if (json.optInt("previousGrade", 0xDEADBEEF) == 0xDEADBEEF)
            {
                responseCallback.onResult("500", addError(new JSONObject(), "previousGrade was not given for UserGradeUpgrade"));
                return;
            }
            if (json.optInt("currentGrade", 0xDEADBEEF) == 0xDEADBEEF)
            {
                responseCallback.onResult("500", addError(new JSONObject(), "currentGrade was not given for UserGradeUpgrade"));
                return;
            }

            // The notification is filled from the validated object before it is posted, so
            // observers get it with its values already set.
            Notification notification = Notification.__private.create("UserGradeUpgrade");
            notification.initWithJson(json);
            NotificationCenter nc = NotificationCenter.__private.getInstance();
            nc.postNotification(notification);
            responseCallback.onResult("200", new JSONObject());
        }
        else
        {
            // Any other type, including one that differs only in case, is rejected with 500.
            responseCallback.onResult("500", addError(new JSONObject(), "Invalid notification type was given"));
            return;
        }
    }

    /**
     * Returns static information on the device. This includes the device name, device id, OS name, OS version,
     * the current language and other values.
     */
    @SuppressLint("NewApi")
    static void getDeviceInfo(ResponseCallback responseCallback) throws JSONException
    {
    	// Collects device, display, network, app-config, account and session values into one
    	// object and answers 200 with it. A JSONException from any put propagates to the caller
    	// and does not go through onError.
    	Context context = RalnevanImpl.getInstance().getApplicationContext();
        JSONObject json = new JSONObject();
        
        json.put("deviceName", android.os.Build.MODEL);
        json.put("osType",new String("Android"));
        // The codename and the release are joined with a single space.
        json.put("osVersion", android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE);
        json.put("locale", java.util.Locale.getDefault().toString());
        // The name is followed by the current offset in seconds, which includes daylight saving:
        // an offset of 3600000 ms gives "offset 3600".
        json.put("timezone", TimeZone.getDefault().getDisplayName(Locale.getDefault()) + " offset " + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        
        // device ids
        JSONObject deviceIds = new JSONObject();
        deviceIds.put("MVID", Ralnevan.getRalnevanVendorId());     // ralnevan vendor id (see Ralnevan.getRalnevanVendorId)
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        // Null IDs become "" because JSONObject.put with a null value removes the key rather than
        // storing it, and that would drop the key from deviceIds.
        if( aid == null ) aid = ""; 
        deviceIds.put("AID", aid);    // android id
        // TID - telephone id
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tid = null;
        if (tm != null) {
        	tid = tm.getDeviceId();
        }
        if( tid == null ) tid = "";
        deviceIds.put("TID", tid);
        // MAC - MAC address
        String mac = "";
        // mac stays "" when the Wi-Fi service or its connection info is unavailable.
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if( wifiMan != null ){
        	WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        	if (null != wifiInfo) {
        		mac = wifiInfo.getMacAddress();
        	}
        }
        deviceIds.put("MAC", mac);
        json.put("deviceIds", deviceIds);

        json.put("sdkVersion", Ralnevan.getInstance().getSDKVersion()); // SDK Version

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // These come from Display.getWidth/getHeight; the "device" sizes below try to read the
        // full physical size.
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        json.put("displayWidth", displayWidth);
        json.put("displayHeight", displayHeight);
        
        // falls back to the display size if the real device size cannot be read
        int deviceWidth = displayWidth, deviceHeight = displayHeight;
        // From API 17 the real metrics are read directly. Older versions call getRawWidth and
        // getRawHeight by reflection, and any reflection failure is swallowed so the device size
        // keeps the display-size fallback.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                display.getRealMetrics(metrics);
                deviceWidth = metrics.widthPixels;
                deviceHeight = metrics.heightPixels;
            }
            else
            {
                // For compatibility with API less than 17, use reflection to access actual device size
                Method getRawH = Display.class.getMethod("getRawHeight");
                Method getRawW = Display.class.getMethod("getRawWidth");
                deviceWidth = (Integer) getRawW.invoke(display);
                deviceHeight = (Integer) getRawH.invoke(display);
            }
        }
        catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
        {
        }

        DebugLog.logDebug(logTag, "device width:" + deviceWidth + ", height:" + deviceHeight);
        json.put("deviceWidth", deviceWidth);
        json.put("deviceHeight", deviceHeight);

        // The push registration id; if it is null, put drops the "deviceToken" key.
        json.put("deviceToken", C2DMBaseReceiver.__private.getRegistrationId(context));
        
        
        String carrierName = tm.getNetworkOperatorName();
        // A null or empty operator name is reported as "UNKNOWN".
        if( carrierName == null || "".equals(carrierName) ){
        	carrierName = "UNKNOWN";
        }
        json.put("carrier",  carrierName);  // carrier name, e.g. AT&T
        json.put("environment", Ralnevan.getInstance().getServerMode().toString());
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkType = "";
        if( cm != null ){
        	NetworkInfo ni = cm.getActiveNetworkInfo();
        	// networkType is set only for a connected active network of type mobile or Wi-Fi;
        	// other types and no connection leave it "".
        	if( ni != null && ni.isConnected() ){
        		switch( ni.getType() ){
        		case ConnectivityManager.TYPE_MOBILE :networkType = "mobile";break;
        		case ConnectivityManager.TYPE_WIFI : networkType = "wifi"; break;
        		default : break;
        		}
        	}
        }
        json.put("networkType", networkType); // mobile, wifi
        
        Drawable app_icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        Bitmap bitmap;
        // A BitmapDrawable supplies its bitmap directly. Any other drawable is drawn into a new
        // ARGB_8888 bitmap of its intrinsic size, with bounds set to the full canvas so it fills
        // it.
        if (app_icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) app_icon).getBitmap();
        } else {
            // An adaptive or vector icon is drawn into a bitmap of its own size.
            bitmap = Bitmap.createBitmap(app_icon.getIntrinsicWidth(), app_icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            app_icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            app_icon.draw(canvas);
        }
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		// JPEG at quality 80 has no alpha channel. NO_WRAP keeps the Base64 text on one line so it
		// can sit inside a data URI.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		String icon = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        json.put("appIcon", "data:image/jpeg;base64," + icon); // base64 encoded app icon of the current app
        
        // app in config
        json.put("appKey", RalnevanImpl.getInstance().getAppConfig().getThird()); // the application key
        // The config values are taken by tuple position: third through sixth are key, version,
        // consumer key and consumer secret.
        json.put("appVersion",RalnevanImpl.getInstance().getAppConfig().getFourth()); // application version
        json.put("consumerKey", RalnevanImpl.getInstance().getAppConfig().getFifth()); // consumer key
        json.put("consumerSecret", RalnevanImpl.getInstance().getAppConfig().getSixth()); // consumer secret

        json.put("distributionName", DistributionName.getDistributionName(context));
        boolean hasSamsungApps = SamsungAppsDetector.isSamsungAppsInstalled(context);
        json.put("hasSamsungApps", hasSamsungApps); // whether or not the Samsung apps marketplace is available
        // match email address
    	Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS; 
    	// deviceEmail is the first account name that matches the platform email pattern, in the
    	// order AccountManager returns them, or "" when none matches.
    	Account[] accounts = AccountManager.get(context).getAccounts();
    	String deviceEmail = "";
    	for (Account account : accounts) {
    	    if (emailPattern.matcher(account.name).matches()) {
    	        deviceEmail = account.name;
    	        break;//get only first match
    	    }
    	}
        json.put("deviceEmail", deviceEmail); // device email
        // These read the same SessionCredentials instance that updateSession writes and saves. A
        // null value makes put drop its key, so unset credentials show up as absent keys.
        SessionCredentials credentials = SessionCredentials.getInstance(RalnevanImpl.getInstance().getApplicationContext());
        
        
        json.put("authToken", credentials.getAuthToken()); // the auth token
        json.put("oauthToken", credentials.getOAuthToken()); // the Ralnevan Oauth 1 token key
        json.put("oauthSecret", credentials.getOAuthSecret()); // the Ralnevan Oauth 1 token secret
        json.put("oauth2Token", credentials.getOAuth2Token()); // the Ralnevan Oauth 2 token
        
        json.put("userId", credentials.getUserId()); // the current user id
        json.put("userNickname", credentials.getNickname()); // the current user's nickname
        json.put("facebookId", credentials.getFacebookId()); // the current user's facebookId
        json.put("cookie", credentials.getCookie()); // the cookie, if set
        
        // guest nickname and password
        String guestNickname = MBUUser.getGuestNickname(context);
        String guestPassword = MBUUser.getGuestPassword(context);
        // Unlike the credentials above, guest values are always present, defaulting to "".
        json.put("guestNickname", guestNickname != null ? guestNickname : ""); // the guest nickname or an empty string if none is stored
        json.put("guestPassword", guestPassword != null ? guestPassword : ""); // the guest password or an empty string if none is stored
        json.put("analyticsSessionId", RalnevanImpl.getInstance().getRalnevanEventReporter().getSessionId()); 
        
        // The page is always told to hide its initial spinner.
        json.put("hideInitialSpinner", true); // hide the initial spinner
        responseCallback.onResult("200", json);
    }
    
    /**
     * Returns true if there is any Activity available to handle the given intent
     * 
     * @return true if available, otherwise false
     */
    static boolean isIntentResolvable(Intent actionIntent)
    {
        // createLaunchIntent returns null when the package manager has no launch intent for the
        // name; that case counts as not resolvable.
        if (actionIntent == null)
        {
            return false;
        }

        Context context = RalnevanImpl.getInstance().getApplicationContext();
        // Flags of 0 count activities without the DEFAULT category, unlike
        // ImageFileUtil.hasActivityFor, which passes MATCH_DEFAULT_ONLY.
        List<ResolveInfo> intents = context.getPackageManager().queryIntentActivities(actionIntent, 0);
        if( intents != null && intents.size() != 0 ){
        	return true;
        }
        return false;
    }

    /**
     * A helper function to create a Intent to handle app launch
     *
     * @param activity of original Activity that is used to create Intent
     * @param url of package name or URL scheme
     * @return Intent to handle the URL scheme
     */
    private static Intent createLaunchIntent(Activity activity, String url)
    {
        Intent launchIntent = null;
    	if (URLUtil.isValidUrl(url) || url.indexOf("market://") == 0 ){
            DebugLog.logDebug(logTag, "URL scheme");
            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The intent carries this app's package name as the browser application id.
            launchIntent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
    	}else{
            DebugLog.logDebug(logTag, "package name");
            Context context = activity.getApplicationContext();
        	final PackageManager pm = context.getPackageManager();
        	launchIntent = pm.getLaunchIntentForPackage(url);
    	}
        return launchIntent;
    }

    /**
     * Launches an app by URL scheme or package name
     * 
     * @param activity of original Activity
     */
    static void launchApp(Activity activity, HashMap<String, String> params, ResponseCallback responseCallback) throws JSONException
    {
        // The reply is 500 with an error when url is missing and 404 when nothing can handle the
        // intent. Otherwise the activity is started and the reply is 200 with an empty object; an
        // exception thrown by startActivity propagates.
        String url = params.get("url");
        String status = "200";
        JSONObject json = new JSONObject();

        if (url == null)
        {
            status = "500";
            json.put("error", "URL is missing");
        }
        else
        {
            Intent actionIntent = createLaunchIntent(activity, url);
            if (isIntentResolvable(actionIntent))
            {
                DebugLog.logDebug(logTag, "launch - " + url);
                activity.startActivity(actionIntent);
            }
            else
            {
                status = "404";
            }
        }

        responseCallback.onResult(status, json);
    }

    /**
     * Checks if an application is installed by URL scheme or package name.
     * 
     * @param activity of original Activity
     */
    static void checkAppInstalled(Activity activity, HashMap<String, String> params, ResponseCallback responseCallback) throws JSONException
    {
        // This uses the same URL-or-package resolution as launchApp but only reports the result. A
        // resolvable or unresolvable target both answer 200, with the result in "installed"; only
        // a missing url gives 500.
        String url = params.get("url");
        String status = "200";
        JSONObject json = new JSONObject();

        if (url == null)
        {
        	status = "500";
        	json.put("error", "URL is missing");
        }
        else
        {
        	Intent actionIntent = createLaunchIntent(activity, url);
        	if (isIntentResolvable(actionIntent))
        	{
                json.put("installed", true);
        	}
        	else
        	{
                json.put("installed", false);
        	}
        }

        responseCallback.onResult(status, json);
    }

    

	/**
	 * Starts a gallery pick and answers once the result comes back. The picked image is decoded at
	 * a reduced sample size, scaled and center-cropped to at most 160x160 by scaleDown, and sent
	 * as a JPEG data URI under "data".
	 */
	static void pickImage(final Activity activity, final ResponseCallback responseCallback) {
        // Create an intent to get an image
        Intent actionIntent = new Intent(Intent.ACTION_PICK);
        actionIntent.setType("image/*");

        // If there is no activity to handle the intent, notify to our client that no image retrieved.
        if (!ImageFileUtil.hasActivityFor(activity, actionIntent))
        {
            // 404 with an empty body means no image, the same reply the listener gives on cancel.
            responseCallback.onResult("404", new JSONObject());
            return;
        }

        // Now, target activity is ready. Launch the activity.
        RalnevanWebManager.setActivityResultListener(new RalnevanWebManager.ActivityResultListener() {
            public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
            {
                // Only results with request code 200, the code used at startActivityForResult
                // below, are handled; capture's code 100 is ignored here.
                if (requestCode != 200)
                    return;

                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    Bitmap bitmap = null;
                    try {
                        // Pick only few data to check image size before decoding image file
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode only reads the size into outWidth/outHeight. The stream
                        // is then closed and reopened because that decode has already consumed it.
                        options.inJustDecodeBounds = true;
                        InputStream in = activity.getContentResolver().openInputStream(uri);
                        BitmapFactory.decodeStream(in, null, options);
                        in.close();

                        // Calculate actual down-scale size while decoding
                        final int MAX_SIZE = 160;
                        // With 4000x3000, min(25, 18) = 18, and the decoder rounds the sample size
                        // down to the power of two 16, giving about 250x187. An image under 160 on
                        // either side gives 0, which the decoder treats as 1.
                        int decodeSampleSize = Math.min(options.outWidth / MAX_SIZE, options.outHeight / MAX_SIZE);
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = decodeSampleSize;
                        options.inPurgeable = true;
                        in = activity.getContentResolver().openInputStream(uri);
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        in.close();
                    } catch (IOException e) {
                        // openInputStream and close throw IOException subclasses. bitmap then
                        // stays null, and the reply below is 500.
                        DebugLog.logErrorWithThrowable(logTag, "Unable to decode picked image from stream", e);
                    }

                    Bitmap finalBitmap = null;
                    if (bitmap != null) {
                        // With a 250x187 input, scaleDown divides both sides by min(250/160,
                        // 187/160) = 1.16875, giving 213x160, then crops the center to 160x160.
                        // The original is recycled because the result is a separate bitmap.
                        finalBitmap = ImageFileUtil.scaleDown(bitmap);
                        bitmap.recycle();
                    }

                    String dataUri = ImageFileUtil.toDataUri(finalBitmap);
                    // The final bitmap is recycled only after toDataUri has compressed it.
                    if (null != finalBitmap) finalBitmap.recycle();

                    JSONObject json = new JSONObject();
                    if (null == dataUri) 
                    {
                    	// toDataUri returns null for a null bitmap, so a failed decode ends here
                    	// with 500.
                    	responseCallback.onResult("500", addError(json, "Unable to load picked image"));
                        return;
                    }
                    else 
                    {
                    	try 
                    	{
							json.put("data", dataUri);
							
                        	responseCallback.onResult("200", json);
						} 
                    	catch (JSONException e) 
                    	{
							// A failure while putting the data URI goes to onError instead of
							// onResult.
							responseCallback.onError(e);
						}
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                	// A cancelled pick answers 404, as when no gallery exists.
                	responseCallback.onResult("404", new JSONObject());
                }
                else {
                	responseCallback.onResult("500", addError(new JSONObject(), "Unknown error occurred while picking image"));
                }
            }
        });
        // The listener is registered before the activity starts, and the request code 200 pairs
        // with the check in the listener.
        activity.startActivityForResult(actionIntent, 200);
    }
	
	static void updateSession(HashMap<String, String> params, ResponseCallback responseCallback)
	{
		// Every credential is overwritten with its parameter, so a key absent from params sets
		// that credential to null before save.
		JSONObject json = new JSONObject();
    	Context context = RalnevanImpl.getInstance().getApplicationContext();
        
        String user_id = params.get("userId");
        String user_name = params.get("userNickname");
        String auth_token = params.get("authToken");
        String oauth_token = params.get("oauthToken");
        String oauth_secret = params.get("oauthSecret");
        String oauth2_token = params.get("oauth2Token");
        //Get the name and password 
        String guest_nickname = params.get("guestNickname");
        String guest_password = params.get("guestPassword");
        String cookie = params.get("cookie");
        String facebook_id = params.get("facebookId");

        SessionCredentials credentials = SessionCredentials.getInstance(RalnevanImpl.getInstance().getApplicationContext());
        credentials.setAuthToken(auth_token);
        credentials.setOAuthToken(oauth_token);
        credentials.setOAuthSecret(oauth_secret);
        credentials.setOAuth2Token(oauth2_token);
        credentials.setUserId(user_id);
        credentials.setNickname(user_name);
        credentials.setCookie(cookie);
        credentials.setFacebookId(facebook_id);
        // save persists the updated values for later getDeviceInfo calls to read back.
        credentials.save(RalnevanImpl.getInstance().getApplicationContext());
        
        //Set guest nickname and password 
        if (guest_nickname != null)
        {
        	// A guest nickname or password of "" calls clearGuestCredentials instead of storing an
        	// empty value. An absent key leaves the stored value untouched.
        	if (guest_nickname.equals(""))
        	{
        		MBUUser.clearGuestCredentials(context);
        	}
        	else 
        	{
        		MBUUser.setGuestNickname(context, guest_nickname);
        	}
        }
        
        if (guest_password != null)
        {
        	if (guest_password.equals(""))
        	{
        		MBUUser.clearGuestCredentials(context);
        	}
        	else 
        	{
        		MBUUser.setGuestPassword(context, guest_password);
        	}
        }
        // Always answers 200 with an empty object; nothing above reports failure.
        responseCallback.onResult("200", json);
	}
	
    /**
     * Starts the camera and answers with the photo as a data URI. It reads the full-size file the
     * camera wrote to imagePath, and falls back to the thumbnail in the result's "data" extra when
     * no file was set up or the file cannot be decoded.
     */
    static void captureImage(final Activity activity, final ResponseCallback responseCallback) {
        // Create an intent to take a picture
        Intent actionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If there is no activity to handle the intent, notify to our client that no image retrieved.
        if (!ImageFileUtil.hasActivityFor(activity, actionIntent))
        {
            // With no camera activity the reply is 404 and an empty body, as on cancel.
            responseCallback.onResult("404", new JSONObject());
            return;
        }

        // Now, target activity is ready. Launch the activity.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // Create an image file to place the image later.
        final String imagePath;
        // The file name is "IMG_" plus a local timestamp in year-month-day_hour-minute-second
        // form, so names sort by capture time.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File imageFile = ImageFileUtil.createImageFile(activity, "IMG_" + timeStamp + "_", ".jpg");
        // EXTRA_OUTPUT is set only when the file was created. Without it the camera returns just a
        // small bitmap in the "data" extra, which the fallback below reads. imagePath is final so
        // the listener can capture it.
        if (imageFile != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            imagePath = imageFile.getAbsolutePath();
        } else {
            imagePath = null;
        }
       
        RalnevanWebManager.setActivityResultListener(new RalnevanWebManager.ActivityResultListener() {
            public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
            {
                // Only request code 100, the code used at startActivityForResult below, is
                // handled.
                if (requestCode != 100)
                    return;
                
                if (resultCode == Activity.RESULT_OK) {
                    JSONObject json = new JSONObject();
                    Bitmap finalBitmap = null;

                    // Camera app saved the full-sized image to the path we have provided.
                    // We will decode it, crop it to at most 160x160 and convert it to a data-uri string.
                    if (imagePath != null) {
                        // Calculate appropriate size for decoding bitmap. Decoded bitmap should be larger than 160x160.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This is the same two-pass decode as in pickImage. Here the sampled
                        // bitmap is only center-cropped, not scaled first, so for 4000x3000
                        // sampled to about 250x187 the reply shows the middle 160x160 pixels of
                        // it.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);

                        final int MAX_SIZE = 160;
                        int decodeSampleSize = Math.min(options.outWidth / MAX_SIZE, options.outHeight / MAX_SIZE);

                        options.inJustDecodeBounds = false;
                        options.inSampleSize = decodeSampleSize;
                        options.inPurgeable = true;

                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                        if (bitmap != null)
                        {
                            finalBitmap = ImageFileUtil.cropCenterSquare(bitmap);
                            bitmap.recycle();
                        }
                    }

                    // If image path is null or can't decode image file, then read return data as bitmap. 
                    if (null == finalBitmap) {
                        // Reached when imagePath is null or decodeFile returned null. The
                        // thumbnail goes through scaleDown so it is scaled and cropped to at most
                        // 160x160.
                        Bitmap bitmapFromIntent = intent.getParcelableExtra("data");
                        if (bitmapFromIntent != null) {
                            finalBitmap = ImageFileUtil.scaleDown(bitmapFromIntent);
                            bitmapFromIntent.recycle();
                        }
                    }

                    String dataUri = ImageFileUtil.toDataUri(finalBitmap);
                    // A null finalBitmap makes toDataUri return null, so having neither a file nor
                    // a thumbnail gives 500.
                    if (null == dataUri)
                    {
                    	responseCallback.onResult("500", addError(json, "No or bad image data returned"));
                        return;
                    }
                    else 
                    {
                    	try 
                    	{
							json.put("data", dataUri);
							
                        	responseCallback.onResult("200", json);
						} 
                    	catch (JSONException e) 
                    	{
							// A failure while putting the data URI goes to onError instead of
							// onResult.
							responseCallback.onError(e);
						}
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                	responseCallback.onResult("404", new JSONObject());
                }
                else {
                	responseCallback.onResult("500", addError(new JSONObject(), "Unknown error occurred while capturing image"));
                }
            }
        });
        // intent, not actionIntent, is started because only it carries EXTRA_OUTPUT; the request
        // code 100 pairs with the listener's check.
        activity.startActivityForResult(intent, 100);
    }
    
    /**
     * Puts the message under "error" and returns the same object, so callers can build a failure
     * reply in one expression. A JSONException is only logged, and the object comes back without
     * the error field.
     */
    protected static JSONObject addError(JSONObject json, String error)
    {
        try
        {
            json.put("error", error);
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable(logTag, "Failed to add error message to json", e);
        }
        return json;
    }

    /**
     * onResult carries a status string ("200", "404" or "500") and a JSON body. In this class
     * onError is called only when putting an image's data URI throws a JSONException.
     */
    public interface ResponseCallback
    {
    	public void onResult(String status, JSONObject json);
        public void onError(Exception e);
    }
}
