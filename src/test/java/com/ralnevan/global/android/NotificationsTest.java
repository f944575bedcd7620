/*
 * Registers observers on each typed notification and one Ralnevan observer keyed by an id, posts
 * each notification through the NotificationCenter singleton, and checks both delivery and
 * removal. All observers write to one shared list, so the asserted string also fixes the order of
 * delivery. Each addObserver returns an Observer handle that removeObserver needs later, while the
 * id-keyed observer is removed by its id.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;

import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.RalnevanNotificationTypes;
import com.ralnevan.global.android.notification.RalnevanNotifications;
import com.ralnevan.global.android.notification.SocialServiceNotifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * A notification built from a name by Notification.__private.create and posted here reaches
     * the observers registered on the matching typed class, as the first assertion shows.
     */
    private static void post(Notification n) {
        NotificationCenter.__private.getInstance().postNotification(n);
    }

    @Test
    public void observersReceivePostedNotificationsUntilRemoved() {
        final List<String> got = new ArrayList<String>();
        NotificationCenter.INotificationCenterCallback record = n -> got.add(n.name());
        Observer login = AuthNotifications.UserLogin.addObserver(record);
        Observer logout = AuthNotifications.UserLogout.addObserver(record);
        Observer reestablished = AuthNotifications.UserSessionReestablished.addObserver(record);
        Observer upgrade = AuthNotifications.UserGradeUpgrade.addObserver(record);
        Observer balance = SocialServiceNotifications.BalanceUpdate.addObserver(record);
        Observer visible = RalnevanNotifications.RalnevanUIVisible.addObserver(n ->
                got.add("visible=" + ((RalnevanNotifications.RalnevanUIVisible) n).getVisible()));
        // Registered under id 7 for UserLogin only; its entry, prefixed with the id, must come
        // before the typed UserLogin observer's entry in the expected list.
        NotificationCenter.__private.addRalnevanObserver(7L, "UserLogin", (id, n) ->
                got.add(id + ":" + ((Notification) n).name()));

        for (String name : new String[] {"UserLogin", "UserLogout", "UserSessionReestablished",
                "UserGradeUpgrade", "BalanceUpdate"}) {
            post(Notification.__private.create(name));
        }
        // The factory's result is cast to the implementation type because only that type can set
        // the flag; the visible observer then reads getVisible and records visible=true.
        RalnevanNotificationTypes.RalnevanUIVisibleImpl shown =
                (RalnevanNotificationTypes.RalnevanUIVisibleImpl) Notification.__private.create("RalnevanUIVisible");
        shown.setVisible(true);
        post(shown);
        assertEquals("[7:UserLogin, UserLogin, UserLogout, UserSessionReestablished, UserGradeUpgrade,"
                + " BalanceUpdate, visible=true]", got.toString());

        got.clear();
        AuthNotifications.UserLogin.removeObserver(login);
        AuthNotifications.UserLogout.removeObserver(logout);
        AuthNotifications.UserSessionReestablished.removeObserver(reestablished);
        AuthNotifications.UserGradeUpgrade.removeObserver(upgrade);
        SocialServiceNotifications.BalanceUpdate.removeObserver(balance);
        RalnevanNotifications.RalnevanUIVisible.removeObserver(visible);
        // This observer is removed by id 7, not by a handle; after all removals, posting all six
        // names must leave the list empty.
        NotificationCenter.__private.removeRalnevanObserver(7L);
        for (String name : new String[] {"UserLogin", "UserLogout", "UserSessionReestablished",
                "UserGradeUpgrade", "BalanceUpdate", "RalnevanUIVisible"}) {
            post(Notification.__private.create(name));
        }
        assertTrue(got.isEmpty());
    }
}
