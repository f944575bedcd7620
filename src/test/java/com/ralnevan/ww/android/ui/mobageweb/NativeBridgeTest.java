package com.ralnevan.ww.android.ui.mobageweb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.facebook.Session;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.standin.Accounts;
import com.ralnevan.standin.PlatformServer;
import com.ralnevan.testsupport.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's native calls (ngcore://), with the test acting as the page of an open community dialog. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    @After
    public void closeLeftOpen() {
        Page.closeLeftOpen();
    }


    /**
     * Page.open asserts that the dialog is showing and reports its page as started and fully
     * loaded, so the calls below are made after load.
     */
    private static Page openPage(Activity activity) {
        Service.showCommunityUI(activity);
        return Page.open();
    }

    @Test
    public void capabilitiesCarryDeviceAppAndSession() throws Exception {
        Activity activity = StandIn.startSdk();
        Accounts.Player p = StandIn.signIn(activity, "web-caps");
        Page page = openPage(activity);
        // the host's own launcher icon is adaptive, not a bitmap
        assertTrue(page.call("getCapabilities", "c0", null).getString("appIcon").startsWith("data:image/jpeg;base64,"));
        // an installed app's launcher icon is a bitmap
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(),
                new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));

        // The reply JSON is parsed from the respondToWeb URL, and page.status holds its second
        // argument.
        JSONObject caps = page.call("getCapabilities", "c1", null);
        assertEquals("200", page.status);
        assertEquals(StandIn.APP_KEY, caps.getString("appKey"));
        assertEquals("1.2", caps.getString("appVersion"));
        assertEquals("consumer-key", caps.getString("consumerKey"));
        assertEquals("consumer-secret", caps.getString("consumerSecret"));
        assertEquals(Ralnevan.getInstance().getSDKVersion(), caps.getString("sdkVersion"));
        // The token and user id come from the player signed in above, so the capabilities carry
        // the current session.
        assertEquals(p.oauth2Token, caps.getString("oauth2Token"));
        assertEquals(p.id, caps.getString("userId"));
        assertEquals("Android", caps.getString("osType"));
        assertTrue(caps.getString("appIcon").startsWith("data:image/jpeg;base64,"));
        assertTrue(caps.getJSONObject("deviceIds").has("MVID"));
        assertTrue(caps.getBoolean("hideInitialSpinner"));

        // after getCapabilities a load error no longer ends the dialog
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -2, "lost", "https://x/");
        assertTrue(page.dialog.isShowing());
        // a method the bridge does not know gets no reply
        page.send("noSuchMethod", "c2", "a=b");
        // reply returns null because the web view's last loaded URL is not a respondToWeb call
        // carrying id c2.
        assertNull(page.reply("c2"));
        // nor does a page the view navigated to outside the web host
        page.load("https://elsewhere.example" + page.url.getPath());
        page.send("getCapabilities", "c3", null);
        assertNull(page.reply("c3"));
        // Navigating back to the dialog's own URL puts the page under the web host again before
        // the close call.
        page.load(page.url.toString());
        page.close("status=dismiss");
    }

    @Test
    public void pageAlertAndConfirmWaitForTheirButtons() throws Exception {
        Activity activity = StandIn.startSdk();
        Page page = openPage(activity);
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        List<Boolean> settled = new ArrayList<Boolean>();
        // An ACTION_UP at (-50, -50), which lies outside the dialog window.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0);

        // The receiver records getResult() each time the JsResult is confirmed.
        JsResult answer = new JsResult(r -> settled.add(r.getResult()));
        assertTrue(chrome.onJsConfirm(page.webView, page.url.toString(), "Buy it?", answer));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.onTouchEvent(outside); // a tap outside leaves the page waiting for an answer
        assertTrue(confirm.isShowing());
        // The negative button cancels the confirm's JsResult instead of confirming it.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper tasks posted by the click before the result is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(answer).wasCancelled());

        assertTrue(chrome.onJsAlert(page.webView, page.url.toString(), "Saved", new JsResult(r -> settled.add(r.getResult()))));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.onTouchEvent(outside);
        assertTrue(alert.isShowing());
        // The alert's neutral button confirms its JsResult, which records true.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(true), settled);
        assertFalse(alert.isShowing());
        page.close("status=dismiss");
    }

    @Test
    public void sendNotificationPostsEachType() throws Exception {
        Activity activity = StandIn.startSdk();
        final List<Notification> seen = new ArrayList<Notification>();
        // Each addObserver returns the Observer it registered; they are kept so the finally block
        // can remove them from the shared NotificationCenter.
        List<Observer> observers = Arrays.asList(
                AuthNotifications.UserSessionReestablished.addObserver(seen::add),
                AuthNotifications.UserLogout.addObserver(seen::add),
                AuthNotifications.UserGradeUpgrade.addObserver(seen::add));
        Page page = openPage(activity);
        try {
            page.call("sendNotification", "n1", "type=UserSessionReestablished");
            page.call("sendNotification", "n2", "type=UserLogout");
            // The grade-upgrade payload is JSON sent URL-encoded in the value parameter.
            page.call("sendNotification", "n3", "type=UserGradeUpgrade&value=" + Page.enc(
                    "{\"previousNickname\":\"guest1\",\"currentNickname\":\"hero\",\"previousGrade\":1,\"currentGrade\":2}"));
            assertEquals("200", page.status);
            // A call with no type parameter gets an error body and status 500.
            assertEquals("No notification type was given", page.call("sendNotification", "n4", "value=x").getString("error"));
            assertEquals("500", page.status);
        } finally {
            for (Observer o : observers) {
                NotificationCenter.__private.getInstance().removeObserver(o);
            }
            page.close("status=dismiss");
        }
        // The three typed calls each posted one notification, in order; the call with no type
        // posted none.
        assertEquals(3, seen.size());
        assertEquals("UserSessionReestablished", seen.get(0).name());
        assertEquals("UserLogout", seen.get(1).name());
        AuthNotifications.UserGradeUpgrade up = (AuthNotifications.UserGradeUpgrade) seen.get(2);
        assertEquals("hero", up.getCurrentNickname());
        assertEquals(2, up.getCurrentGrade());
    }

    @Test
    public void launchAndCheckApps() throws Exception {
        Activity activity = StandIn.startSdk();
        Page page = openPage(activity);
        // The url parameter is a package name; nothing is installed under it yet, so launchApp
        // below answers 404.
        assertFalse(page.call("canLaunchApp", "l1", "url=com.example.other").getBoolean("installed"));
        page.call("launchApp", "l2", "url=com.example.other");
        assertEquals("404", page.status);

        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Registering an activity with a MAIN/LAUNCHER filter gives the package a launchable
        // entry.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, launcher);
        assertTrue(page.call("canLaunchApp", "l3", "url=com.example.other").getBoolean("installed"));
        page.call("launchApp", "l4", "url=com.example.other");
        assertEquals("200", page.status);
        // launchApp started the activity registered for that package.
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());

        // With no query, the call fails with status 500.
        assertEquals("URL is missing", page.call("launchApp", "l5", null).getString("error"));
        assertEquals("500", page.status);
        page.close("status=dismiss");
    }

    @Test
    public void pictureAndPickerResultsComeBackAsJpegDataUris() throws Exception {
        // Registered before the SDK starts so that starting the camera finds a media provider to
        // scan EXTRA_OUTPUT.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Activity activity = StandIn.startSdk();
        Page page = openPage(activity);
        page.call("takePicture", "p1", null);
        // No activity resolves ACTION_IMAGE_CAPTURE yet.
        assertEquals("404", page.status); // no camera app

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // The same ResolveInfo makes both the capture intent and the image-pick intent resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, camera);

        page.send("takePicture", "p2", null);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // Camera results are routed by request code 100, and picker results by 200.
        assertEquals(100, shot.requestCode);
        // The camera intent's EXTRA_OUTPUT is a file Uri, and the test writes a JPEG there as a
        // camera app would.
        File out = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(out);
        // Returns true because an open bridge call is waiting for request 100.
        assertTrue(Ralnevan.handleActivityResult(100, Activity.RESULT_OK, new Intent()));
        assertTrue(page.reply("p2").getString("data").startsWith("data:image/jpeg;base64,"));
        assertEquals("200", page.status);
        out.delete();

        page.send("openImagePicker", "p3", null);
        assertEquals(200, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(picked);
        Ralnevan.handleActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(page.reply("p3").getString("data").startsWith("data:image/jpeg;base64,"));

        page.send("openImagePicker", "p4", null); // a picked image that cannot be read
        // A Uri to a file that does not exist gives an error body and status 500.
        Ralnevan.handleActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked + ".gone"))));
        assertEquals("Unable to load picked image", page.reply("p4").getString("error"));
        assertEquals("500", page.status);

        page.send("openImagePicker", "p5", null);
        // A cancelled picker gets an empty JSON object and status 404.
        Ralnevan.handleActivityResult(200, Activity.RESULT_CANCELED, null);
        assertEquals(0, page.reply("p5").length());
        assertEquals("404", page.status);
        page.close("status=dismiss");
    }

    /**
     * The host's media provider, as far as starting the camera needs it: for an app targeting API 19
     * the platform has a file:// EXTRA_OUTPUT scanned first (MediaStore.scanFile); the file stays where it is.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * Every other provider operation returns null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void writeJpeg(File file) throws Exception {
        // A 320x240 bitmap filled with a single opaque colour, written as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void facebookUserComesFromTheProfileHost() throws Exception {
        PlatformServer server = StandIn.server();
        Activity activity = StandIn.startSdk();
        // Clears any Facebook session so the first call below finds none and answers 401.
        Session.setActiveSession(null);
        Page page = openPage(activity);

        page.call("closeFacebookSession", "f0", null); // no session yet
        assertEquals("401", page.status);

        // The scope value is split at commas into the session's requested permissions.
        page.send("getFacebookUser", "f1", "scope=email,user_birthday");
        assertNull(page.reply("f1")); // the sign-in waits for the user
        assertEquals(Arrays.asList("email", "user_birthday"), Session.getActiveSession().getPermissions());
        // Cancelling the pending open makes the bridge reply with an error and status 401.
        Session.getActiveSession().cancelPendingOpen();
        assertEquals("No Authorized by user", page.reply("f1").getString("error"));
        assertEquals("401", page.status);

        // The test server's profile store answers the profile request for that token, and the
        // reply fields come from this JSON.
        server.profiles.store("fb-token-1", new JSONObject().put("id", "5551").put("email", "ann@example.com")
                .put("first_name", "Ann").put("last_name", "Lee").put("birthday", "01/02/1990"));
        page.send("getFacebookUser", "f2", "scope=email");
        Session.getActiveSession().completePendingOpen("fb-token-1");
        // The profile is fetched over the network, so the reply is polled for.
        StandIn.await("profile", () -> page.reply("f2") != null);
        JSONObject user = page.reply("f2");
        assertEquals("200", page.status);
        assertEquals("fb-token-1", user.getString("accessToken"));
        assertEquals("5551", user.getString("facebookId"));
        assertEquals("ann@example.com", user.getString("emailAddress"));
        assertEquals("Ann", user.getString("firstName"));
        assertEquals("Lee", user.getString("lastName"));
        // The photo URL is built from the Facebook id, ending in /5551/picture.
        assertTrue(user.getString("photo").endsWith("/5551/picture"));

        page.call("closeFacebookSession", "f3", null);
        assertEquals("200", page.status);
        // closeFacebookSession leaves the active session no longer opened.
        assertFalse(Session.getActiveSession().isOpened());
        page.close("status=dismiss");
    }
}
