/*
 * Keeps one process-wide manager that overlays a balance button on an activity's content. attach()
 * replaces the singleton, and getInstance() throws until attach has run. show() builds a
 * RelativeLayout holding the button at a clamped position and adds it as an extra content view,
 * and hide() removes that layout from its parent frame. show and hide synchronize on the manager
 * and share the activity and layout fields.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.bank.ui.BalanceButton;

public final class BalanceButtonManager {
    private static BalanceButtonManager instance = null;
    private Activity activity = null;
    private RelativeLayout layout = null;

    public static BalanceButtonManager attach(final Activity activity) {
        return instance = new BalanceButtonManager(activity);
    }

    public static boolean isAttached() {
        return instance != null;
    }

    public static BalanceButtonManager getInstance() {
        if (instance == null) {
            // Calling getInstance before any attach throws a RuntimeException with no message.
            throw new RuntimeException();
        }
        return instance;
    }

    private BalanceButtonManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized final void show(Activity next, int xIn, int yIn, BalanceButton button) {
        int x = xIn, y = yIn;

        // A finishing activity takes its overlay with it, so the old layout is dropped and rebuilt
        // on the next activity.
        if (activity.isFinishing()) {
            layout = null;
        }

        activity = next;

        // When a layout already exists, the call only records the new activity; the button keeps
        // its place and the x and y values are ignored.
        if (layout == null) {
            Display display = next.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            layout = new RelativeLayout(activity);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(button.getLayoutParams());
            // Only the upper bound is capped, keeping the button inside the display: with width
            // 480, button width 100 and x 450, x becomes 380.
            x = Math.min(x, width - button.getWidth());
            y = Math.min(y, height - button.getHeight());
            params.leftMargin = x;
            params.topMargin = y;

            button.setLayoutParams(params);
            layout.addView(button);

            ViewGroup.LayoutParams vp =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            activity.addContentView(layout, vp);
        }
    }

    public synchronized final void hide() {
        // Does nothing while the activity is finishing or when no overlay is shown.
        if (activity.isFinishing() == false &&
                layout != null) {
            ViewParent parent = layout.getParent();
            if (parent != null) {
                // The cast throws ClassCastException if the layout's parent is not a FrameLayout.
                FrameLayout frame = (FrameLayout) parent;
                frame.removeView(layout);
                layout = null;
            }
        }
    }
}
