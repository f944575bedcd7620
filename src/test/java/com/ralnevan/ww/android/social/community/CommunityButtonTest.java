/*
 * Checks the floating community button through Service, reading the views it adds to the activity.
 * Showing it adds a container as the last child of the activity's content view; the container
 * holds a CommunityButton whose first child is an ImageButton. The test reads the layout rules,
 * size and two-state background, then shows the same button again in another corner with another
 * theme. It then clicks the button to open the community web dialog through Page and hides the
 * button. The @After hook ends any dialog a failed test left running, so the next test can open
 * its own.
 */
package com.ralnevan.ww.android.social.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.ui.mobageweb.Page;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityButtonTest {
    @After
    public void closeLeftOpen() {
        Page.closeLeftOpen();
    }


    /** The resource each state of the button's background was made from: {normal, pressed}. */
    private static int[] themeIds(ImageButton inner) {
        // The cast fails if the background is not a state list, and the count check keeps the two
        // fixed indices read below valid.
        StateListDrawable states = (StateListDrawable) inner.getBackground();
        assertEquals(2, states.getStateCount());
        return new int[] {shadowOf(states.getStateDrawable(0)).getCreatedFromResId(),
                shadowOf(states.getStateDrawable(1)).getCreatedFromResId()};
    }

    private static int drawable(Activity activity, String name) {
        // Resources.getIdentifier returns 0 when no drawable has that name.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void buttonShowsInTheCornerWithTheThemeOpensCommunityAndHides() throws Exception {
        Activity activity = StandIn.startSdk();
        Service.showCommunityButton(activity, Service.Gravity.BOTTOM_RIGHT, "blue");

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Relies on the button's container being the most recently added child of the content
        // view.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        CommunityButton button = (CommunityButton) container.getChildAt(0);
        ImageButton inner = (ImageButton) button.getChildAt(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // The side is 11.875% of the shorter screen side, truncated: a 320x480 screen gives 320 *
        // 0.11875 = 38.0, so 38 pixels.
        assertEquals((int) (Math.min(m.widthPixels, m.heightPixels) * 0.11875), lp.width);
        assertEquals(lp.width, lp.height);
        int[] ids = themeIds(inner);
        assertEquals(drawable(activity, "ralnevan_community_blue"), ids[0]);
        assertEquals(drawable(activity, "ralnevan_community_blue_down"), ids[1]);
        // Without this check, a missing drawable (identifier 0) could match an id of 0 and pass
        // both checks above.
        assertNotEquals(0, ids[0]);

        // Showing again reuses the views read above, so inner and button still refer to what is on
        // screen.
        Service.showCommunityButton(activity, Service.Gravity.TOP_LEFT, "purple"); // unknown theme
        assertEquals(drawable(activity, "ralnevan_community_basic"), themeIds(inner)[0]);
        // The layout params are read again because the call may have replaced them.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

        inner.performClick();
        // Fails unless the click has left a RalnevanWebDialog showing with the web manager
        // running.
        Page page = Page.open();
        assertEquals("community", page.url.getPathSegments().get(0));
        page.close("status=dismiss");

        Service.hideCommunityButton(activity);
        // Hiding leaves the button in the hierarchy as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, button.getVisibility());
    }
}
