/*
 * Calls the bank APIs as a game would and checks each callback against the PlatformServer's state:
 * the balance and its rendered image, refusal of a platform currency, item and coin-pack lookups,
 * item lookup errors, gift codes, a network failure, and re-establishing a session after a stale
 * token. Callback arguments are captured in a Got and compared in order: status first, then the
 * error, then the values.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.SocialServiceNotifications;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.auth.SessionCredentials;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Balance, items, coin packs, gifts and session re-establishment, called as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class BankTest extends BankTestBase {

    @Test
    public void balanceAndBalanceImage() throws Exception {
        // Funded with 75, the balance callback gets success, no error, the currency name Gems,
        // ICON and 75.
        fund(75);
        Got got = new Got();
        Service.getCurrentBalance((s, e, currency, icon, balance) -> got.set(s, e, currency, icon, balance));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null, "Gems", ICON, 75}, got.await().v);

        Got image = new Got();
        // Asks for a balance image 24 pixels high; the base64 part of the data URL is decoded to a
        // PNG whose width must equal the width the callback reports and whose height is 24.
        Service.getCurrentBalanceDetails(24, (s, e, width, currency, icon, data) -> image.set(s, e, width, currency, icon, data));
        image.await();
        assertEquals(SimpleAPIStatus.success, image.get(0));
        assertEquals("Gems", image.get(3));
        String data = (String) image.get(5);
        assertTrue(data, data.startsWith("data:image/png;base64,"));
        byte[] png = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap digits = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(image.get(2), digits.getWidth());
        assertEquals(24, digits.getHeight());

        Got noSize = new Got();
        // A height of 0 gives success with width -1 and null image data, while the currency and
        // icon are still returned.
        Service.getCurrentBalanceDetails(0, (s, e, width, currency, icon, d) -> noSize.set(s, e, width, currency, icon, d));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null, -1, "Gems", ICON, null}, noSize.await().v);
    }

    @Test
    public void platformCurrencyIsRefused() throws Exception {
        // A currency named MobaCoin makes both the balance and the coin-pack list answer
        // PERMISSION_DENIED with null values.
        server.bank.currency(APP, "MobaCoin", ICON);
        server.bank.coinPack(APP, "moba-" + tag, 10, 0.99, "USD");
        Got balance = new Got();
        Service.getCurrentBalance((s, e, currency, icon, n) -> balance.set(s, e, currency, icon, n));
        balance.await();
        assertEquals(SimpleAPIStatus.error, balance.get(0));
        assertEquals(ErrorMap.PERMISSION_DENIED.getCode(), balance.code(1));
        assertNull(balance.get(2));

        Got packs = new Got();
        Service.getASCItems((s, e, items) -> packs.set(s, e, items));
        packs.await();
        assertEquals(ErrorMap.PERMISSION_DENIED.getCode(), packs.code(1));
        assertNull(packs.get(2));
    }

    @Test
    public void itemsAndCoinPacks() throws Exception {
        server.bank.item(APP, "sword-" + tag, "Sword", 30);
        server.bank.item(APP, "shield-" + tag, "Shield", 20);
        Got one = new Got();
        Inventory.getItemForId("sword-" + tag, (s, e, item) -> one.set(s, e, item));
        one.await();
        assertEquals(SimpleAPIStatus.success, one.get(0));
        ItemData sword = (ItemData) one.get(2);
        assertEquals("Sword", sword.getName());
        assertEquals(30, sword.getPrice());

        Got two = new Got();
        Inventory.getItemsForIds(Arrays.asList("shield-" + tag, "sword-" + tag), (s, e, items) -> two.set(s, e, items));
        two.await();
        assertEquals(SimpleAPIStatus.success, two.get(0));
        List<?> items = (List<?>) two.get(2);
        // Items come back in the order of the requested ids: shield first, then sword.
        assertEquals("Shield", ((ItemData) items.get(0)).getName());
        assertEquals("sword-" + tag, ((ItemData) items.get(1)).getId());

        server.bank.coinPack(APP, "gems100-" + tag, 100, 0.99, "USD");
        Got packs = new Got();
        Service.getASCItems((s, e, list) -> packs.set(s, e, list));
        packs.await();
        assertEquals(SimpleAPIStatus.success, packs.get(0));
        ItemData pack = null;
        for (Object o : (List<?>) packs.get(2)) {
            if (((ItemData) o).getId().equals("gems100-" + tag)) {
                pack = (ItemData) o;
            }
        }
        // For a coin pack, the price is its coin value of 100, the name is that value followed by
        // the currency (100 Gems), and the store price and currency are kept as the origin price
        // and label.
        assertEquals(100, pack.getPrice());
        assertEquals("100 Gems", pack.getName());
        assertEquals("Gems", pack.getCurrency());
        assertEquals(0.99, pack.getOriginPrice(), 0);
        assertEquals("USD", pack.getOriginCurrencyLabel());

        // a price the server writes as a decimal, or leaves out
        assertEquals(45, ItemData.createFromJson(new JSONObject("{\"id\":\"axe\",\"value\":45.0}")).getPrice());
        assertEquals(0, ItemData.createFromJson(new JSONObject("{\"id\":\"axe\"}")).getPrice());
    }

    @Test
    public void itemLookupErrors() throws Exception {
        // The server's error object keeps its code.
        Got unknown = new Got();
        Inventory.getItemForId("no-such-item", (s, e, item) -> unknown.set(s, e, item));
        unknown.await();
        assertEquals(SimpleAPIStatus.error, unknown.get(0));
        assertEquals(ErrorMap.BANK_ERROR_GET_ITEM_FAIL.getCode(), unknown.code(1));

        // List ids are encoded as path segments too: "a/b" is looked up as one id.
        Got listed = new Got();
        Inventory.getItemsForIds(Arrays.asList("a/b"), (s, e, items) -> listed.set(s, e, items));
        listed.await();
        assertEquals(SimpleAPIStatus.error, listed.get(0));
        assertEquals(ErrorMap.BANK_ERROR_GET_ITEM_FAIL.getCode(), listed.code(1));
        assertEquals("No item a/b", ((com.ralnevan.global.android.lang.Error) listed.get(1)).getDescription());
        // On this error the item list is empty rather than null.
        assertTrue(((List<?>) listed.get(2)).isEmpty());
    }

    @Test
    public void giftCreditsOncePerCode() throws Exception {
        final int[] updates = new int[1];
        // Counts BalanceUpdate posts; the observer is removed in finally so it does not outlive
        // this test.
        Observer observer = SocialServiceNotifications.BalanceUpdate.addObserver(n -> updates[0]++);
        try {
            server.bank.giftCode(APP, "WELCOME-" + tag, 50);
            Got got = new Got();
            Service.giftASC("WELCOME-" + tag, (s, e, amount) -> got.set(s, e, amount));
            assertArrayEquals(new Object[] {SimpleAPIStatus.success, null, 50}, got.await().v);
            assertEquals(1, updates[0]);
            assertEquals(50, server.bank.balance(player));

            Got again = new Got();
            Service.giftASC("WELCOME-" + tag, (s, e, amount) -> again.set(s, e, amount));
            again.await();
            assertEquals(SimpleAPIStatus.error, again.get(0));
            // A reused code answers error 40005 with the description Gift code already used and
            // amount -1, posts no BalanceUpdate, and leaves the balance at 50.
            assertEquals(40005, again.code(1));
            assertEquals("Gift code already used", ((com.ralnevan.global.android.lang.Error) again.get(1)).getDescription());
            assertEquals(-1, again.get(2));
            assertEquals(1, updates[0]);
            assertEquals(50, server.bank.balance(player));
        } finally {
            SocialServiceNotifications.BalanceUpdate.removeObserver(observer);
        }
    }

    @Test
    public void giftWithoutReplyReachesCaller() throws Exception {
        int closedPort;
        // Binding port 0 on loopback takes a free port, and closing the socket leaves a port
        // nothing listens on, so every request to it fails to connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty("ralnevan.server", "localhost:" + closedPort);
        try {
            // The SDK is initialized again so that its config is built while the property points
            // at the closed port.
            Ralnevan.initialize(activity, ServerMode.SANDBOX, APP, "1.2", "consumer-key", "consumer-secret");
            Got got = new Got();
            Service.giftASC("ANY-" + tag, (s, e, amount) -> got.set(s, e, amount));
            got.await();
            assertEquals(SimpleAPIStatus.error, got.get(0));
            // With no reply, the gift callback still runs, with NETWORK_UNAVAILABLE and amount -1.
            assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), got.code(1));
            assertEquals(-1, got.get(2));
        } finally {
            // Starting the SDK again in finally restores a working setup for later tests, even if
            // an assertion failed.
            StandIn.startSdk();
        }
    }

    @Test
    public void staleTokenReestablishesSessionAndResends() throws Exception {
        SessionCredentials creds = SessionCredentials.getInstance(activity);
        server.bank.item(APP, "potion-" + tag, "Potion", 5);

        // With the stored auth token.
        creds.setOAuth2Token("expired");
        Got balance = new Got();
        Service.getCurrentBalance((s, e, currency, icon, n) -> balance.set(s, e, currency, icon, n));
        // The expired OAuth2 token is replaced: the call succeeds with balance 0, and both stored
        // tokens now match the player's.
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null, "Gems", ICON, 0}, balance.await().v);
        assertEquals(player.oauth2Token, creds.getOAuth2Token());
        assertEquals(player.authToken, creds.getAuthToken());

        // With the stored guest name and password, no auth token.
        MBUUser.setGuestNickname(activity, player.gamertag);
        MBUUser.setGuestPassword(activity, "secret");
        // With no auth token stored, the session is re-established from the guest nickname and
        // password stored for the player.
        creds.setAuthToken("");
        creds.setOAuth2Token("expired");
        Got item = new Got();
        Inventory.getItemForId("potion-" + tag, (s, e, data) -> item.set(s, e, data));
        item.await();
        assertEquals(SimpleAPIStatus.success, item.get(0));
        assertEquals("Potion", ((ItemData) item.get(2)).getName());
        assertEquals(player.oauth2Token, creds.getOAuth2Token());

        // With nothing stored: NO_AUTH_TOKEN, and no error object to copy from.
        MBUUser.clearGuestCredentials(activity);
        creds.setAuthToken("");
        creds.setOAuth2Token("expired");
        server.bank.giftCode(APP, "LATE-" + tag, 5);
        Got gift = new Got();
        Service.giftASC("LATE-" + tag, (s, e, n) -> gift.set(s, e, n));
        gift.await();
        assertEquals(SimpleAPIStatus.error, gift.get(0));
        assertEquals(ErrorMap.NO_AUTH_TOKEN.getCode(), gift.code(1));
        assertEquals(-1, gift.get(2));
        assertEquals(0, server.bank.balance(player));

        // A bank that refuses the re-established session too: one resend, then the HTTP error.
        server.bank.lockOut(player);
        MBUUser.setGuestNickname(activity, player.gamertag);
        MBUUser.setGuestPassword(activity, "secret");
        Got refused = new Got();
        Service.getCurrentBalance((s, e, currency, icon, n) -> refused.set(s, e, currency, icon, n));
        refused.await();
        assertEquals(SimpleAPIStatus.error, refused.get(0));
        // The error description must contain Unauthorized, the text of the HTTP refusal.
        assertTrue(((com.ralnevan.global.android.lang.Error) refused.get(1)).getDescription().contains("Unauthorized"));
    }
}
