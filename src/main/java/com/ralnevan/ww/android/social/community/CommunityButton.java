/*
 * Draws a square image button with a badge image laid over its top-right area, inside a
 * RelativeLayout that pins itself to one corner of its parent. The stored size drives both the
 * badge layout and the square params that setGravity builds, so setSize has to run before
 * setGravity for those params to use the new size. setTheme swaps the button's background between
 * normal and pressed images looked up by resource name. The badge starts invisible and no method
 * here makes it visible.
 */
package com.ralnevan.ww.android.social.community;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.DebugLog;

public final class CommunityButton extends RelativeLayout {
    private static String logTag = "CommunityButton";

    private ImageButton button;
    private ImageView badge;
    private StateListDrawable backgroundDrawable;

    private int size;

    public CommunityButton(Context context) {
        super(context);

        // The button is added before the badge, so the badge is drawn on top of it.
        button = new ImageButton(context);
        addView(button);

        // This runs while size is still 0, so the layout gets 0-by-0 params pinned top-left until
        // setGravity is called again.
        setGravity(Service.Gravity.TOP_LEFT);

        badge = new ImageView(context);
        addView(badge);

        // A missing badge drawable is only logged and the badge is left without a background;
        // getIdentifier returns 0 for an unknown name and getDrawable then throws, which is caught
        // here.
        try {
            Resources res = context.getResources();
            badge.setBackgroundDrawable(res.getDrawable(res.getIdentifier("ralnevan_notification_badge_n_community",
                    "drawable", context.getPackageName())));
        } catch (Exception e) {
            DebugLog.logError(logTag, "failed to find ralnevan_notification_badge_n_community.png");
        }

        badge.setVisibility(View.INVISIBLE);
        // With size still 0 the badge gets 0-by-0 params; setSize lays it out again.
        layoutBadge();
    }

    /**
     * Forwards to the inner ImageButton rather than this layout, so clicks on the image itself
     * reach the listener.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        button.setOnClickListener(onClickListener);
    }

    /**
     * Only the button and badge are laid out again; this layout's own params keep their old
     * dimensions until setGravity runs.
     */
    public void setSize(int size) {
        this.size = size;

        layoutBadge();
    }

    /**
     * Replaces this view's layout params with new size-by-size params aligned to one corner of the
     * parent; TOP_LEFT and any other value both pin to the top-left.
     */
    public void setGravity(Service.Gravity gravity) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        switch (gravity) {
            case BOTTOM_LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
            case BOTTOM_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
            case TOP_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
            case TOP_LEFT:
            default:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
        }

        setLayoutParams(layoutParams);
    }

    public void setTheme(String theme) {
        // A null theme or any name other than gray, blue, dark or basic, with case ignored, falls
        // back to the basic images.
        String imageName = "ralnevan_community_basic";

        if (theme != null) {
            if (theme.equalsIgnoreCase("gray")) {
                imageName = "ralnevan_community_gray";
            } else if (theme.equalsIgnoreCase("blue")) {
                imageName = "ralnevan_community_blue";
            } else if (theme.equalsIgnoreCase("dark")) {
                imageName = "ralnevan_community_dark";
            } else if (theme.equalsIgnoreCase("basic")) {
                // already set to "ralnevan_community_basic"
            } else {
                DebugLog.logInfo(logTag, "Invalid theme. Automatically choose basic.");
            }
        } else {
            DebugLog.logVerbose(logTag, "Theme is null. Automatically choose basic.");
        }

        // For the basic theme this gives ralnevan_community_basic_down.
        String pressedImageName = imageName + "_down";

        // A new StateListDrawable is built on every call, replacing the one from any earlier
        // theme.
        backgroundDrawable = new StateListDrawable();

        Resources res = getContext().getResources();

        try {
            Drawable normalDrawable = res.getDrawable(res.getIdentifier(imageName,
                    "drawable", getContext().getPackageName()));
            // The normal entry requires enabled and not pressed, so a pressed button skips it and
            // matches the pressed entry below; an image that cannot be found only leaves its state
            // out.
            backgroundDrawable.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed },
                    normalDrawable);
        } catch (Resources.NotFoundException e) {
            DebugLog.logError(logTag, "failed to find " + imageName + ".png");
        }

        try {
            Drawable pressedDrawable = res.getDrawable(res.getIdentifier(pressedImageName,
                    "drawable", getContext().getPackageName()));
            backgroundDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        } catch (Resources.NotFoundException e) {
            DebugLog.logError(logTag, "failed to find " + pressedImageName + ".png");
        }

        button.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * The button fills the layout, and the badge is a square 63% of size set 5% in from the top
     * and right edges. For size 100: badgeSize 63, top margin 5, left margin 100 - 63 - 5 = 32, so
     * the badge spans 32 to 95.
     */
    private void layoutBadge() {
        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                             RelativeLayout.LayoutParams.MATCH_PARENT);
        button.setLayoutParams(lp);
        
        int badgeSize = (int) Math.floor(size * 0.63);
        int marginSize = (int) Math.floor(size * 0.05);
        int badgeOffset = (int) Math.floor(size - badgeSize) - (int) Math.floor(size * 0.05);

        lp = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        lp.setMargins(badgeOffset, marginSize, 0, 0);
        badge.setLayoutParams(lp);
    }
}
