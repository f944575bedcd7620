package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.SocialServiceNotifications;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.testsupport.StandIn;
import com.ralnevan.ww.android.bank.iab.IabHelper;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.List;
import java.util.Observer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bank jobs that show something: balance button, debit page, coin purchase through the store. */
@RunWith(RobolectricTestRunner.class)
public class BankPageTest extends BankTestBase {

    @Test
    public void debitCreateOpenClose() throws Exception {
        // The player starts with 100; two swords at 30 cost 60, so opening the transaction must
        // leave 40.
        fund(100);
        server.bank.item(APP, "sword-" + tag, "Sword", 30);
        ItemData sword = new ItemData();
        sword.setId("sword-" + tag);
        sword.setName("Sword");
        sword.setPrice(30);
        BillingItem two = new BillingItem();
        two.setItem(sword);
        two.setQuantity(2);

        Got created = new Got();
        Debit.createTransaction(activity, two, "level 3", (s, e, tx) -> created.set(s, e, tx));
        WebView debit = page();
        String url = shadowOf(debit).getLastLoadedUrl();
        assertTrue(url, url.contains("/debit/" + APP + "/") && url.contains("&id=sword-" + tag)
                && url.contains("&price=30") && url.contains("&quantity=2") && url.contains("&name=Sword"));
        // The transaction is created on the server as the page would create it, and its id and
        // timestamps are echoed back in the success close URL that the page calls.
        JSONObject onServer = server.bank.debitPage(APP, player, "sword-" + tag, 2, true);
        pageCalls(debit, "ngcore://closeWebView?status=success&transactionId=" + onServer.getString("id")
                + "&published=" + onServer.getString("published") + "&updated=" + onServer.getString("updated"));
        created.await();
        assertEquals(CancelableAPIStatus.success, created.get(0));
        Transaction tx = (Transaction) created.get(2);
        assertEquals(onServer.getString("id"), tx.getId());
        assertEquals("level 3", tx.getComment());
        // A success close yields an authorized transaction that keeps the comment passed to
        // createTransaction.
        assertEquals(Transaction.TransactionState.STATE_AUTHORIZED, tx.getState());

        final int[] updates = new int[1];
        // Counts BalanceUpdate posts; the observer is removed in finally so it does not outlive
        // this test.
        Observer observer = SocialServiceNotifications.BalanceUpdate.addObserver(n -> updates[0]++);
        try {
            Got opened = new Got();
            Debit.openTransaction(tx, (s, e, t) -> opened.set(s, e, t));
            opened.await();
            assertEquals(SimpleAPIStatus.success, opened.get(0));
            assertEquals(Transaction.TransactionState.STATE_OPEN, ((Transaction) opened.get(2)).getState());
            assertEquals(40, server.bank.balance(player));
            // Opening debits the balance and posts exactly one BalanceUpdate; closing, checked
            // below, posts none, so the count stays at 1.
            assertEquals(1, updates[0]);

            Got got = new Got();
            Debit.getTransaction(tx.getId(), (s, e, t) -> got.set(s, e, t));
            Transaction fetched = (Transaction) got.await().get(2);
            assertEquals(Transaction.TransactionState.STATE_OPEN, fetched.getState());
            // A fetched transaction lists its items with the quantity and item name given when it
            // was created.
            assertEquals(2, fetched.getItems().get(0).getQuantity());
            assertEquals("Sword", fetched.getItems().get(0).getItem().getName());

            Got closed = new Got();
            Debit.closeTransaction(tx.getId(), (s, e, t) -> closed.set(s, e, t));
            closed.await();
            assertEquals(SimpleAPIStatus.success, closed.get(0));
            assertEquals(Transaction.TransactionState.STATE_CLOSED, ((Transaction) closed.get(2)).getState());
            assertEquals(1, updates[0]);
        } finally {
            SocialServiceNotifications.BalanceUpdate.removeObserver(observer);
        }
        // Both state changes must also appear as OPENTRANSACTIONOK and CLOSETRANSACTIONOK lines
        // keyed by the transaction id.
        revLine("OPENTRANSACTIONOK", tx.getId());
        revLine("CLOSETRANSACTIONOK", tx.getId());
    }

    @Test
    public void debitContinueAuthorizeCancelAndRefusals() throws Exception {
        server.bank.item(APP, "gem-" + tag, "Gem", 7);
        ItemData gem = new ItemData();
        gem.setId("gem-" + tag);
        gem.setName("Gem");
        gem.setPrice(7);
        Got failed = new Got();
        Debit.createTransactionForItem(activity, gem, 1, "", (s, e, tx) -> failed.set(s, e, tx));
        // The page closes with status=error and error 40004, which the callback receives as error
        // status, code 40004 and no transaction.
        pageCalls(page(), "ngcore://closeWebView?status=error&error=40004");
        assertArrayEquals(new Object[] {CancelableAPIStatus.error, 40004, null},
                new Object[] {failed.get(0), failed.code(1), failed.get(2)});

        // A transaction made on the server for quantity 3 is resumed by its id; the page opens
        // asynchronously, hence the wait, and its URL carries the id and the quantity.
        String id = server.bank.debitPage(APP, player, "gem-" + tag, 3, false).getString("id");
        Got continued = new Got();
        Debit.continueTransaction(activity, id, (s, e, tx) -> continued.set(s, e, tx));
        StandIn.await("debit page", () -> RalnevanWebManager.isRunning());
        WebView debit = page();
        String url = shadowOf(debit).getLastLoadedUrl();
        assertTrue(url, url.contains("&transactionId=" + id) && url.contains("&quantity=3"));
        pageCalls(debit, "ngcore://closeWebView?status=dismiss");
        // Dismissing the page cancels the call: status cancel with no error and no transaction.
        assertArrayEquals(new Object[] {CancelableAPIStatus.cancel, null, null}, continued.v);

        Got got = new Got();
        Debit.getTransaction(id, (s, e, tx) -> got.set(s, e, tx));
        Got authorized = new Got();
        // The transaction is fetched first because authorizeTransaction takes a Transaction, while
        // cancel and open below take only the id.
        Debit.authorizeTransaction((Transaction) got.await().get(2), (s, e, tx) -> authorized.set(s, e, tx));
        authorized.await();
        assertEquals(Transaction.TransactionState.STATE_AUTHORIZED, ((Transaction) authorized.get(2)).getState());

        final int[] updates = new int[1];
        Observer observer = SocialServiceNotifications.BalanceUpdate.addObserver(n -> updates[0]++);
        try {
            Got canceled = new Got();
            Debit.cancelTransaction(id, (s, e, tx) -> canceled.set(s, e, tx));
            canceled.await();
            assertEquals(Transaction.TransactionState.STATE_CANCELED, ((Transaction) canceled.get(2)).getState());
            // Canceling posts one BalanceUpdate; the refused open that follows must post none.
            assertEquals(1, updates[0]);

            // A canceled transaction cannot be opened: the state change is refused.
            Got refused = new Got();
            Debit.openTransaction(id, (s, e, tx) -> refused.set(s, e, tx));
            refused.await();
            assertEquals(SimpleAPIStatus.error, refused.get(0));
            assertEquals(ErrorMap.BANK_ERROR_INVALID_STATE_TRANSITION.getCode(), refused.code(1));
            assertEquals(1, updates[0]);
        } finally {
            SocialServiceNotifications.BalanceUpdate.removeObserver(observer);
        }
        // Each step, including the refused open, must appear as a line keyed by the id.
        revLine("AUTHORIZETRANSACTIONOK", id);
        revLine("CANCELTRANSACTIONOK", id);
        revLine("OPENTRANSACTIONFAIL", id);
    }

    /** A store purchase the test has paid for: Google's purchase data for the sku, signed. */
    private void paid(String sku, String signature) throws Exception {
        // Builds the purchase JSON from orderId, productId and purchaseToken, with the order and
        // token marked by tag, and registers it with the signature for the sku.
        IabHelper.setPaidPurchase(sku, new JSONObject().put("orderId", "order-" + tag).put("productId", sku)
                .put("purchaseToken", "token-" + tag).toString(), signature);
    }

    @Test
    public void coinPurchaseThroughTheStore() throws Exception {
        String sku = "gems100-" + tag;
        server.bank.coinPack(APP, sku, 100, 0.99, "USD");
        Got packs = new Got();
        Service.getASCItems((s, e, list) -> packs.set(s, e, list));
        ItemData pack = null;
        // Keeps the last pack whose id equals sku; pack stays null if the list has no such pack.
        for (Object o : (List<?>) packs.await().get(2)) {
            pack = ((ItemData) o).getId().equals(sku) ? (ItemData) o : pack;
        }
        Got purchased = new Got();
        Service.purchaseASCItem(activity, pack, (s, e) -> purchased.set(s, e));
        WebView web = page();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/purchase/" + APP + "/") && url.contains("&sku=" + sku)
                && url.contains("&value=100") && url.contains("&price=0.99") && url.contains("&currency=USD"));
        // This is the query the purchase page sends with purchaseCoin; cb1 and cb2 below are the
        // callback ids that the replies must name.
        String purchaseCoin = "/?sku=" + sku + "&price=0.99&value=100&currency=USD";

        // Not paid: the store answers cancelled.
        pageCalls(web, "ngcore://purchaseCoin/cb1" + purchaseCoin);
        StandIn.await("purchase launched", () -> true);
        // Request code 809 is handled, and with nothing paid it answers cb1 with 404 and credits
        // nothing.
        assertTrue(Ralnevan.handleActivityResult(809, Activity.RESULT_OK, null));
        assertTrue(reply(web).startsWith("javascript:respondToWeb(\"cb1\", \"404\""));
        assertEquals(0, server.bank.balance(player));

        // Paid: the result of request 809 only ends the purchase; the receipt is credited and consumed.
        paid(sku, "signature-" + tag);
        pageCalls(web, "ngcore://purchaseCoin/cb2" + purchaseCoin);
        StandIn.await("purchase launched", () -> true);
        // A result for another request code, here 1, sends no reply, so the page's last loaded URL
        // is still about:blank.
        Ralnevan.handleActivityResult(1, Activity.RESULT_OK, null);
        StandIn.await("no answer", () -> true);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        Ralnevan.handleActivityResult(809, Activity.RESULT_OK, null);
        // The 809 result answers cb2 with 200, credits the 100-coin pack and posts a notification
        // whose ticker reads Coin purchase complete.
        assertEquals("javascript:respondToWeb(\"cb2\", \"200\", {});", reply(web));
        assertEquals(100, server.bank.balance(player));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification note = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Coin purchase complete", String.valueOf(note.tickerText));

        pageCalls(web, "ngcore://closeWebView?status=success");
        // After the page closes with status=success, the purchase callback reports success with no
        // error.
        assertArrayEquals(new Object[] {CancelableAPIStatus.success, null}, purchased.v);
    }

    @Test
    public void rejectedReceiptFromTheBankPage() throws Exception {
        String sku = "gems500-" + tag;
        server.bank.coinPack(APP, sku, 500, 3.99, "USD");
        Got opened = new Got();
        Service.openBankDialog(activity, (s, e) -> opened.set(s, e));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null}, opened.v);
        WebView bank = page();
        // With an empty signature, the purchase started from the bank page answers cb7 with 400
        // and the balance stays at 0.
        paid(sku, "");
        pageCalls(bank, "ngcore://purchaseCoin/cb7/?sku=" + sku + "&price=3.99&value=500&currency=USD");
        StandIn.await("purchase launched", () -> true);
        Ralnevan.handleActivityResult(809, Activity.RESULT_OK, null);
        assertTrue(reply(bank).startsWith("javascript:respondToWeb(\"cb7\", \"400\""));
        assertEquals(0, server.bank.balance(player));
        pageCalls(bank, "ngcore://closeWebView?status=dismiss");
        assertFalse(RalnevanWebManager.isRunning());
    }
}
