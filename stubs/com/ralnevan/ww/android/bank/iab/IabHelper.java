// Stand-in for Google Play in-app billing (IabHelper). Nothing is
// bought unless a test calls setPaidPurchase first: setup and inventory queries succeed, nothing
// is owned, and a launched purchase ends as cancelled. Results reach the listeners once each, on
// the main thread. Owned purchases are kept for the whole process, as the store keeps them per
// account.
package com.ralnevan.ww.android.bank.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    /** Paid purchases waiting for their purchase flow, by sku (set by tests only). */
    private static final Map<String, Purchase> paid = new HashMap<String, Purchase>();
    /** Purchases completed and not yet consumed, by sku. */
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String pendingSku;
    private int pendingRequestCode;
    private OnIabPurchaseFinishedListener pendingListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Takes no public key, unlike IabHelper's constructor.
     */
    public IabHelper(Activity act) {
    }

    /**
     * Test hook (the SDK never calls it): the next purchase flow for this sku that ends with
     * RESULT_OK is paid with this purchase data (Google's purchase-data JSON, productId = sku)
     * and signature.
     */
    public static void setPaidPurchase(String sku, String originalJson, String signature) {
        synchronized (owned) {
            paid.put(sku, new Purchase(sku, originalJson, signature));
        }
    }

    public void startSetup(final OnIabSetupFinishedListener l) {
        mainHandler.post(new Runnable() {
            public void run() {
                l.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener l) {
        final Inventory inv;
        // Works before startSetup, unlike IabHelper, which throws IllegalStateException.
        synchronized (owned) {
            inv = new Inventory(owned);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                l.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
            }
        });
    }

    /** Records the purchase; it ends when the activity result for requestCode is handled. */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener l, String extraData) {
        // Opens no purchase screen, unlike IabHelper; only handleActivityResult ends this flow.
        pendingSku = sku;
        pendingRequestCode = requestCode;
        pendingListener = l;
    }

    /**
     * Handles the result of the pending purchase flow: false, and nothing else, for any other
     * request code or when no purchase is pending.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        final OnIabPurchaseFinishedListener l = pendingListener;
        final Purchase purchase;
        synchronized (owned) {
            // The signature is not checked against a public key, unlike IabHelper.
            purchase = resultCode == Activity.RESULT_OK ? paid.remove(pendingSku) : null;
            if (purchase != null) {
                owned.put(pendingSku, purchase);
            }
        }
        pendingSku = null;
        pendingListener = null;
        mainHandler.post(new Runnable() {
            public void run() {
                if (purchase != null) {
                    l.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
                } else {
                    l.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
                }
            }
        });
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener l) {
        final boolean wasOwned;
        synchronized (owned) {
            wasOwned = owned.get(purchase.sku) == purchase;
            if (wasOwned) {
                owned.remove(purchase.sku);
            }
        }
        mainHandler.post(new Runnable() {
            public void run() {
                if (wasOwned) {
                    l.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.sku));
                } else {
                    l.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + purchase.sku));
                }
            }
        });
    }
}
