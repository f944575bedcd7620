/*
 * Exercises the balance button end to end: refusal without a token, showing it at a given size and
 * position, redrawing when the balance changes, no redraw for a button that was never shown, and
 * opening the bank page on a click. hideBalanceButton runs in finally, so the content view loses
 * the added view even when an assertion fails.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The balance button, in a class of its own: the button observes BalanceUpdate for the rest of
 * the process, and each test class runs in a fresh JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceButtonTest extends BankTestBase {
    /** Icons drawn on the button so far (what the legacy graphics of the test host record). */
    private static int redraws(BalanceButton button) {
        // Counts the occurrences of "Bitmap at" in the description; the -1 limit keeps trailing
        // empty pieces, so a description with two occurrences splits into three pieces and gives
        // 2.
        return shadowOf(button.getImage()).getDescription().split("Bitmap at ", -1).length - 1;
    }

    @Test
    public void balanceButtonShowsRefreshesAndOpensBank() throws Exception {
        SessionCredentials creds = SessionCredentials.getInstance(activity);
        String token = creds.getOAuth2Token();
        // With an empty OAuth2 token, getBalanceButton answers error, UNAUTHORIZED and a null
        // button; the saved token is put back right after.
        creds.setOAuth2Token("");
        Got refused = new Got();
        Service.getBalanceButton(activity, 150, 50, (s, e, b) -> refused.set(s, e, b));
        assertArrayEquals(new Object[] {SimpleAPIStatus.error, ErrorMap.UNAUTHORIZED.getCode(), null},
                new Object[] {refused.get(0), refused.code(1), refused.get(2)});
        creds.setOAuth2Token(token);

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        Got shown = new Got();
        Service.showBalanceButton(activity, 150, 50, 10, 20, (s, e) -> shown.set(s, e));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null}, shown.await().v);
        assertEquals(views + 1, content.getChildCount());
        // showBalanceButton adds one wrapper view to the content view; the button is that
        // wrapper's first child, sized 150 by 50 with left and top margins of 10 and 20.
        BalanceButton button = (BalanceButton) ((ViewGroup) content.getChildAt(views)).getChildAt(0);
        try {
            RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) button.getLayoutParams();
            assertArrayEquals(new int[] {150, 50, 10, 20},
                    new int[] {button.getWidth(), button.getHeight(), place.leftMargin, place.topMargin});
            // The icon is drawn with the balance once it arrives, and again with each BalanceUpdate.
            StandIn.await("balance drawn", () -> redraws(button) == 1);
            Got made = new Got();
            Service.getBalanceButton(activity, 150, 50, (s, e, b) -> made.set(s, e, b));
            BalanceButton unshown = (BalanceButton) made.get(2);
            StandIn.await("unshown button drawn", () -> redraws(unshown) == 1);
            // After 25 more is funded, the shown button must be drawn a second time.
            fund(25);
            StandIn.await("new balance drawn", () -> redraws(button) == 2);
            // a button that is not in a window does not fetch again
            long settle = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < settle) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(1, redraws(unshown));

            // The click must record a BANKBALANCEBUTTONCLICK line and open a page whose URL
            // contains /bank/ followed by APP; the dismiss call then stops the web manager.
            assertTrue(button.performClick());
            revLine("BANKBALANCEBUTTONCLICK", null);
            WebView bank = page();
            assertTrue(shadowOf(bank).getLastLoadedUrl(), shadowOf(bank).getLastLoadedUrl().contains("/bank/" + APP + "/"));
            pageCalls(bank, "ngcore://closeWebView?status=dismiss");
            assertFalse(RalnevanWebManager.isRunning());
        } finally {
            Service.hideBalanceButton(activity);
        }
        assertEquals(views, content.getChildCount());
    }
}
