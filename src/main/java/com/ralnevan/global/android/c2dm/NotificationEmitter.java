/*
 * Turns a received push intent into a status-bar notification. handleIntent reads the message,
 * sound flag, collapse key, optional open URL, style and icon URL from one of two payload shapes.
 * It then picks either the app's own launch intent or a view intent for an external URL, and
 * builds the notification with the app's label and icon. On newer platforms it fills a custom
 * layout and may download an icon through fetchBitmap, which limits the wait by the time left
 * since receipt. JSON and package lookup failures are logged and no notification is shown.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.resource.ResourceLookup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements IntentHandler and sends the notification to the
 * notification manager for display to the user.
 */
public final class NotificationEmitter implements IntentHandler {

    @Override
    public void handleIntent(Context context, Intent intent, long startTimeStamp) {
        DebugLog.logDebug("NotificationEmitter", "Processing remote notification: " + intent.toString());

        Intent launchIntent;
        String openUrl = null;
        String message = null;
        String collapseKey = null;
        String style = null;
        String iconUrl = null;

        // Sound stays on unless a sound field is present and empty or null. Remote stays true
        // unless the first payload shape says otherwise.
        boolean enableSound = true;
        boolean remote = true;
        try {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The whole incoming extras bundle is nested under one key, so the launched activity
            // can read the raw push data.
            launchIntent.putExtra("__ralnevan_intent", intent.getExtras());

            Bundle extras = intent.getExtras();

            // The notification fields are carried directly in the extras
            if (extras.containsKey("id")) {
                // Get the remote value from the notification
                Object remoteValue = extras.get("remote");
                // Remote may arrive as a string or an int. "0" gives false, "1" or "7" give true,
                // and an unparsable string such as "yes" keeps true. A missing value reads as 1,
                // so also true.
                if (remoteValue instanceof String) {
                    remote = true;
                    try {
                        remote = (Integer.parseInt( (String) remoteValue) != 0);
                    } catch(NumberFormatException e) {
                        // keep the default
                    }
                } else {
                    remote = extras.getInt("remote", 1) != 0;
                }

                if (extras.containsKey("extras")) {
                    JSONObject extrasJson = new JSONObject(extras.getString("extras"));
                    // optString yields an empty string when openurl is absent, so openUrl is then
                    // non-null but matches no external scheme.
                    openUrl = extrasJson.optString("openurl");
                }

                message = extras.getString("message");
                style = extras.getString("style");
                iconUrl = extras.getString("iconUrl");
                collapseKey = extras.getString("collapseKey");
                if (extras.containsKey("sound")) {
                    String sound = extras.getString("sound");
                    enableSound = !(sound == null || sound.length() == 0);
                }

                // Merge the intent extras into the launchIntent.
                launchIntent.putExtras(extras);
            }

            // Just the payload, this is all from the APS
            else {
                DebugLog.logDebug("NotificationEmitter", "extras has aps");
                // Without an id key and without a payload there is nothing to show, so the intent
                // is dropped.
                if (!extras.containsKey("payload")) {
                    DebugLog.logError("NotificationEmitter", "Payload is not set! Dismissing notification");
                    return;
                }

                String payloadStr = extras.getString("payload");
                JSONObject payload = new JSONObject(payloadStr);
                JSONObject aps = payload.getJSONObject("aps");
                openUrl = payload.optString("openurl", null);
                message = aps.getString("alert");
                collapseKey = aps.optString("collapseKey", null);
                if (aps.has("sound")) {
                    String sound = aps.getString("sound");
                    enableSound = !(sound == null || sound.length() == 0);
                }

                // The payload is parsed a second time so that aps can be removed without touching
                // the object read above. Every remaining top-level key becomes a string extra on
                // the launch intent.
                JSONObject payload_extras = new JSONObject(payloadStr);
                payload_extras.remove("aps");
                Iterator<?> i = payload_extras.keys();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    launchIntent.putExtra(key, payload_extras.getString(key));
                }
            }

            if (openUrl != null) {
                boolean isExternal = openUrl.indexOf("market://") == 0
                    || openUrl.indexOf("http://") == 0 
                    || openUrl.indexOf("https://") == 0
                    || openUrl.indexOf("samsungapps://") == 0;
                if (isExternal && remote) {
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse(openUrl));
                }
            }

            // Use the application's label and icon
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), 0);
            CharSequence notificationTitle = (app != null) ? pm.getApplicationLabel(app) : "";
            int notificationIcon = 0;
            // A drawable named "icon" takes priority over the manifest icon. If both are zero, no
            // notification can be built and the method gives up.
            if ((notificationIcon = ResourceLookup.getDrawableId(context, "icon")) == 0) { 
                notificationIcon = app.icon; 
            } 
            if (notificationIcon == 0) {
                DebugLog.logError("NotificationEmitter", "No notification icon found, unable to create notification");
                return;
            }

            RemoteViews contentView;
            Date notificationDate = new Date();
            String dateInfo;
            NotificationManager notificationMngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // One request code per collapse key, so each shown notification keeps its own extras.
            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, collapseKey == null ? 0 : collapseKey.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The message doubles as the ticker text, and the timestamp is the current time.
            Notification notification = new Notification(notificationIcon, message, notificationDate.getTime());

            // From this version on, the notification uses a custom RemoteViews layout; older
            // platforms get the standard layout through setLatestEventInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                // The largeIcon style shows a full date and time through the default DateFormat,
                // while the normal layout shows only the time, such as "3:05 PM".
                if ("largeIcon".equals(style)) {
                    contentView = new RemoteViews(context.getPackageName(), ResourceLookup.getLayoutId(context, "ralnevan_notification_largeicon"));
                    dateInfo = DateFormat.getInstance().format(notificationDate);
                } else {
                    contentView = new RemoteViews(context.getPackageName(), ResourceLookup.getLayoutId(context, "ralnevan_notification_normal"));
                    dateInfo = (new SimpleDateFormat("h:mm a")).format(notificationDate);
                }

                // With no icon URL, or when the download yields no bitmap, the image view shows
                // the app icon instead.
                if (iconUrl == null || iconUrl.length() == 0) {
                    contentView.setImageViewResource(ResourceLookup.getViewId(context, "ralnevan_notification_image"), notificationIcon);
                } else {
                    Bitmap bitmap = fetchBitmap(iconUrl, startTimeStamp);

                    if (bitmap != null) {
                        contentView.setImageViewBitmap(ResourceLookup.getViewId(context, "ralnevan_notification_image"), bitmap);
                    } else {
                        DebugLog.logError("NotificationEmitter", "Invalid icon URL: " + iconUrl);
                        contentView.setImageViewResource(ResourceLookup.getViewId(context, "ralnevan_notification_image"), notificationIcon);
                    }
                }

                contentView.setTextViewText(ResourceLookup.getViewId(context, "ralnevan_notification_title"), notificationTitle);
                contentView.setTextViewText(ResourceLookup.getViewId(context, "ralnevan_notification_text"), message);
                contentView.setTextViewText(ResourceLookup.getViewId(context, "ralnevan_notification_time"), dateInfo);

                notification.contentView = contentView;
                notification.contentIntent = launchPendingIntent;

            } else {
                notification.setLatestEventInfo(context.getApplicationContext(), notificationTitle,
                        message, launchPendingIntent);
            }

            // Close the notification after the user pressed it
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Adds the system default sound to any defaults already set.
            if (enableSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            // Send the notification, tagged with its collapse key.
            notificationMngr.notify(collapseKey, 1, notification);

        } catch (JSONException e) {
            // Malformed JSON or a missing required field ends here, and nothing is posted.
            DebugLog.logErrorWithThrowable("NotificationEmitter", "Not showing notification due to exception", e);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logErrorWithThrowable("NotificationEmitter", "Not showing notification due to exception", e);
        }
    }

    /**
     * Downloads on a separate thread and waits a limited time. The budget is ten seconds from
     * receipt minus the time already spent, less a one-second margin when more than a second
     * remains, capped at five seconds. With 3000 ms elapsed this gives 7000, then 6000, then 5000;
     * with 8500 ms elapsed it gives 1500, then 500.
     */
    private static Bitmap fetchBitmap(String iconUrl, long startTimeStamp) {
        final class BitmapFetcher implements Runnable {
            private String url = null;
            private Bitmap bitmap = null;

            BitmapFetcher(String url) {
                this.url = url;
            }

            @Override
            public void run() {
                try {
                    URL bitmapURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) bitmapURL.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, and the caller treats
                    // that like a failed download.
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (MalformedURLException exception) {
                    DebugLog.logErrorWithThrowable("NotificationEmitter", "Image URL is malformed: " + url, new Error(ErrorMap.INVALID_DATA, exception));
                    exception.printStackTrace();
                } catch (Exception exception) {
                    DebugLog.logErrorWithThrowable("NotificationEmitter", "Image not found at URL: " + url, new Error(ErrorMap.MISSING_DATA, exception));
                    exception.printStackTrace();
                }
            }

            public Bitmap getBitmap() {
                return bitmap;
            }
        }

        BitmapFetcher fetcher = new BitmapFetcher(iconUrl);
        Thread thread = new Thread(fetcher);
        final long ANDROID_NOTIFICATION_TIMEOUT = 10 * 1000;
        long elapsedTime = System.currentTimeMillis() - startTimeStamp;
        long timeLeft = ANDROID_NOTIFICATION_TIMEOUT - elapsedTime;
        if (timeLeft > 1000) {
            timeLeft -= 1000;
        }
        final long IMAGE_LOAD_TIMEOUT = 5 * 1000;
        long maxFetchTime = Math.min(timeLeft, IMAGE_LOAD_TIMEOUT);

        try {
            thread.start();
            thread.join(maxFetchTime);
        } catch (InterruptedException exception) {
            DebugLog.logErrorWithThrowable("NotificationEmitter", "Could not fetch URL: " + iconUrl + " within the alloted timeslice.", new Error(ErrorMap.BAD_REQUEST, exception));
            exception.printStackTrace();
        } catch (Exception exception) {
        	DebugLog.logErrorWithThrowable("NotificationEmitter", "Unknown error during fetch of URL: " + iconUrl, new Error(ErrorMap.UNKNOWN_ERROR, exception));
        	exception.printStackTrace();
        }

        // If the join times out, the download thread keeps running and whatever bitmap is set at
        // this moment is returned, which is null if the download has not finished.
        return fetcher.getBitmap();
    }
}
