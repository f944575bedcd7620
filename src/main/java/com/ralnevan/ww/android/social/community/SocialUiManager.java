/*
 * Keeps one floating community button for an app: a CommunityButton inside a full-screen
 * RelativeLayout container that show attaches over an activity's content and hide makes invisible.
 * initialize must run before getInstance, which throws otherwise, and each initialize call builds
 * a fresh manager that replaces the previous instance. Clicks on the button open the community UI
 * for the activity passed most recently.
 */
package com.ralnevan.ww.android.social.community;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.DebugLog;

public final class SocialUiManager implements View.OnClickListener {
    private static String logTag = "CommunityButtonController";

    /**
     * Fraction of the shorter screen side used as the button's edge length; a 480 by 800 screen
     * gives (int)(480 * 0.11875) = 57 pixels.
     */
    private static double sizeRatio = 0.11875;

    private static SocialUiManager instance = null;

    private int size;
    private CommunityButton button;
    private RelativeLayout container;

    // We need this to call Service.showCommunityUI
    private Activity activity;

    public static SocialUiManager initialize(Activity activity) {
        instance = new SocialUiManager(activity);
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static SocialUiManager getInstance() {
        if (instance == null) {
            throw new RuntimeException();
        }

        return instance;
    }

    private SocialUiManager(Activity activity) {
        this.activity = activity;

        // Get device screen size
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;

        // Get the button size based on the device size
        int screenSize = widthPixels < heightPixels ? widthPixels : heightPixels;
        int buttonSize = (int) (screenSize * sizeRatio);
        this.size = buttonSize;

        // instantiate button and add it to a container.
        button = new CommunityButton(activity);
        // setSize comes first so the badge is laid out for the real size; show later calls
        // setGravity, which builds its params from this size.
        button.setSize(buttonSize);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        button.setLayoutParams(layoutParams);

        container = new RelativeLayout(activity);
        container.addView(button);

        // Clicks on the button open the community UI
        button.setOnClickListener(this);
    }

    public void show(Activity activity, Service.Gravity gravity, String theme) {
        // Save the latest activity for Service.showCommunityUI.
        this.activity = activity;

        button.setVisibility(View.VISIBLE);
        button.setGravity(gravity);
        button.setTheme(theme);

        // A view may have only one parent, so the container is detached from any earlier activity
        // before being added again; otherwise addContentView would throw.
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }

        activity.addContentView(container, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        DebugLog.logVerbose(logTag, "NotificationBadge for WW is not implemented.");
    }

    /**
     * The container stays attached to the activity; only the button is hidden, and a later show
     * makes it visible again.
     */
    public void hide() {
        button.setVisibility(View.INVISIBLE);
    }

    public void onClick(View v) {
        Service.showCommunityUI(activity);
    }
}
