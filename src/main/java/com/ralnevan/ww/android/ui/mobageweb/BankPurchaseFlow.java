/*
 * Runs one in-app credit purchase for a web page request and reports a status string plus a JSON
 * body through the response callback. The constructor copies sku, price, value and currency from
 * the params map into a credit item, sends activity results to the billing helper and creates that
 * helper; start() must then be called to begin the chain. After setup succeeds, the inventory is
 * queried. If the sku is already owned, its receipt is posted to the bank at once; otherwise the
 * purchase screen is launched and purchaseListener posts the receipt. ReceiptVerificationHandler
 * then starts consumption, and consumeListener sends the final result, using the shared
 * purchaseSucceeded flag to tell a new purchase from an owned one.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.bank.iab.IabHelper;
import com.ralnevan.ww.android.bank.iab.IabResult;
import com.ralnevan.ww.android.bank.iab.Inventory;
import com.ralnevan.ww.android.bank.iab.Purchase;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.JsonStringEntity;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BankPurchaseFlow {

    /**
     * Status strings passed to callback.onResult, with a different code for each place the flow
     * can stop: 500 for setup or inventory failure, 404 for cancel, 401 for a purchase error, 403
     * for a consume error, and 200 or 205 when consumption succeeds.
     */
    private final String CODE_205 = "205";
    private final String CODE_200 = "200";
    private final String CODE_0 = "0";
    private final String CODE_400 = "400";
    private final String CODE_401 = "401";
    private final String CODE_403 = "403";
    private final String CODE_404 = "404";
    private final String CODE_500 = "500";
    /**
     * Passed to launchPurchaseFlow as the request code of the purchase screen, whose result
     * returns through the activity result listener registered in the constructor.
     */
    final int         PURCHASE_REQUEST_CODE = 809;

    private static final String TAG = BankPurchaseFlow.class.getSimpleName();
    private       Activity                                activity;
    RalnevanWebNativeApi.ResponseCallback callback;
    IabHelper                      iabHelper;
    BankCreditItem                          creditItem;
    /**
     * Set to true only in purchaseListener after a new purchase succeeds. It stays false when an
     * already owned purchase is sent again, so consumeListener reports 200 for a new purchase and
     * 205 for an owned one.
     */
    private       boolean       purchaseSucceeded = false;

    /**
     * HashMap.get returns null for a missing key, so an absent param leaves null in the credit
     * item. No billing work starts here; the caller must call start() afterwards.
     */
    BankPurchaseFlow(Activity act,
                     HashMap<String, String> params,
                     RalnevanWebNativeApi.ResponseCallback resCallback)
    {
        activity = act;
        callback = resCallback;

        creditItem = new BankCreditItem();
        creditItem.setSku(params.get("sku"));
        creditItem.setPrice(params.get("price"));
        creditItem.setValue(params.get("value"));
        creditItem.setCurrency(params.get("currency"));

        // The listener reads the iabHelper field when a result arrives, not when the listener is
        // created, so assigning the helper a few lines later works as long as no activity result
        // comes in before the constructor returns.
        RalnevanWebManager.setActivityResultListener(new RalnevanWebManager.ActivityResultListener() {
            public final void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                iabHelper.handleActivityResult(requestCode, resultCode, data);
            }
        });

        // create the helper, passing it our context
        DebugLog.logDebug(TAG, "Creating IAB helper.");
        iabHelper = new IabHelper(act);
    }

    /**
     * Starts billing setup only. The inventory query is issued from the setup listener, so nothing
     * is queried after a failed setup.
     */
    final void start()
    {
        // start setup; the listener is called once setup completes.
        Log.d(TAG, "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public final void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");

                JSONObject errorJson = new JSONObject();

                // A failed setup sends 500 with the message under "error". A JSONException while
                // building that body goes to onError instead, so the caller then receives no
                // status string.
                if (!result.isSuccess()) {
                    // Oh oh(Error). The setup didn't work. Report the error and return.
                    String msg = "Problem setting up in-app billing: " + result;
                    DebugLog.logError(TAG, msg);
                    try {
                        errorJson.put("error", msg);
                        callback.onResult(CODE_500, errorJson);
                    } catch (JSONException e) {
                        DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                        callback.onError(e);
                    }
                    return;
                }

                DebugLog.logDebug(TAG, "Setup successful. Querying inventory.");
                // inventoryListener is a field initializer, and field initializers run before the
                // constructor body, so it is already non-null when the query completes.
                iabHelper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener  inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On query failure, reports 500 and stops; otherwise chooses between resending an owned
        // purchase and launching a new one.
        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            DebugLog.logDebug(TAG, "Query inventory finished.");
            JSONObject errorJson = new JSONObject();

            // Oh oh(Error). There was a problem.
            if (result.isFailure()) {
                String msg = "Failed to query inventory: " + result;
                DebugLog.logError(TAG, msg);
                try {
                    callback.onResult(CODE_500, errorJson.put("error", msg));
                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
                return;
            }

            // successful query
            DebugLog.logDebug(TAG, "Query inventory was successful.");

            // An already owned purchase of this sku gets its receipt sent; otherwise a new purchase is launched
            Purchase purchase;
            // A null purchase starts a new purchase whose outcome arrives in purchaseListener. A
            // non-null purchase skips the purchase screen and leaves purchaseSucceeded false, so a
            // later successful consumption reports 205.
            if ((purchase = inventory.getPurchase(creditItem.getSku())) == null) {
                // No purchases
                DebugLog.logDebug(TAG, "Launching purchase flow for " + creditItem.getSku());
                // The activity and PURCHASE_REQUEST_CODE link the purchase screen's result back to
                // the constructor's listener, which gives it to the helper so that
                // purchaseListener runs.
                iabHelper.launchPurchaseFlow(activity,
                        creditItem.getSku(),
                        "inapp",
                        PURCHASE_REQUEST_CODE,
                        purchaseListener,
                        "");
            }
            else {
                try {
                    // get a random string as a unique identifier
                    String storeNonce = new BigInteger(128, new SecureRandom()).toString(Character.MAX_RADIX);

                    JSONObject receiptJson = new JSONObject();
                    // The store's original JSON and its signature travel together. receiptJson is
                    // converted to a string before it goes into the body, so the receipt is sent
                    // as an escaped JSON string, not as a nested object.
                    receiptJson.put("data", purchase.getOriginalJson());
                    receiptJson.put("signature", purchase.getSignature());
                    String receipt = receiptJson.toString();

                    JSONObject itemJson = new JSONObject();
                    itemJson.put("sku", creditItem.getSku());
                    itemJson.put("quantity", 1);

                    JSONObject jsonObject = new JSONObject();
                    // For example, sku "gold100", value "100" and currency "USD" give the comment
                    // "gold100 - 100 USD"; price is read into the item but not sent.
                    jsonObject.put("comment", creditItem.getSku() + " - " + creditItem.getValue() + " " + creditItem.getCurrency());
                    jsonObject.put("item", itemJson);
                    jsonObject.put("receipt", receipt);
                    jsonObject.put("os", "Android");
                    jsonObject.put("storvisitid", storeNonce);
                    jsonObject.put("retry", 0);

                    JsonStringEntity bodyEntity =
                            new JsonStringEntity(jsonObject.toString());

                    // A new client is built for each request, keyed by the nonce. The base URL
                    // comes from the RalnevanImpl singleton's app config (its second element) and
                    // app key.
                    OAuthHttpClient client = RalnevanImpl.getInstance().newClientFactory(storeNonce).createClient(2);
                    client.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(), RalnevanImpl.getInstance().getAppKey()));

                    HttpRequest request = new HttpRequest();
                    request.setMethod("POST");
                    request.setPath("bank/credit");
                    request.setBody(bodyEntity);

                    // The handler gets the client, the request and this purchase. On a good reply
                    // it consumes the purchase through this flow's iabHelper and consumeListener,
                    // and it reports bad replies itself, so nothing is sent to callback here.
                    client.signRequest(request, new ReceiptVerificationHandler(BankPurchaseFlow.this, client, request, purchase));
                } catch (UnsupportedEncodingException e) {
                    DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    callback.onError(e);
                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    callback.onError(e);
                } catch (InvalidCredentialsConfigurationException e) {
                    DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    callback.onError(e);
                }

            }
        }
    };

    /**
     * Called when consuming a purchase has finished; reports the outcome to the callback.
     **/
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        // Last step of both paths, reached only after ReceiptVerificationHandler has seen a
        // successful bank reply and started consumption.
        @Override
        public final void onConsumeFinished(Purchase purchase, IabResult result)
        {
            DebugLog.logDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            JSONObject errorJson = new JSONObject();

            if (result.isSuccess()) {
                // successfully consumed
                String statusCode;
                if (purchaseSucceeded)
                    statusCode = CODE_200;
                else
                    statusCode = CODE_205;
                // errorJson has had nothing put into it on this branch, so a successful
                // consumption sends an empty JSON object as the body.
                callback.onResult(statusCode, errorJson);
                DebugLog.logDebug(TAG, "Consumption successful. Provisioning.");
            }
            else {
                // handle error
                String msg = ("Error while consuming: " + result);
                DebugLog.logError(TAG, msg);
                try {
                    callback.onResult(CODE_403, errorJson.put("error", msg));
                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
            }
            DebugLog.logDebug(TAG, "End consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener  purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // Runs when the purchase screen's result has passed through handleActivityResult. Response
        // 1 is checked before isFailure, so a cancel reports 404 rather than the 401 used for
        // every other failure.
        @Override
        public final void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            DebugLog.logDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            JSONObject errorJson = new JSONObject();

            if (result.getResponse() == 1) {
                // User canceled.
                String msg = "Purchase is canceled: " + result;
                DebugLog.logError(TAG, msg);
                try {
                    callback.onResult(CODE_404, errorJson.put("error", msg));
                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
                return;
            }
            else if (result.isFailure()) {
                // Oh oh(Error). There was a problem.
                String msg = "Error purchasing: " + result;
                DebugLog.logError(TAG, msg);
                try {
                    callback.onResult(CODE_401, errorJson.put("error", msg));
                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
                return;
            }

            // successful purchase
            DebugLog.logDebug(TAG, "Purchase successful.");
            // Set before the receipt is sent, so consumeListener, which runs only after
            // verification, reports 200 for this flow.
            purchaseSucceeded = true;

            // Builds and signs the same bank/credit request as the owned-purchase branch of
            // inventoryListener, with a fresh nonce. Keep both in step so the server receives the
            // same body shape.
            try {
                // get a random string as a unique identifier
                String storeNonce = new BigInteger(128, new SecureRandom()).toString(Character.MAX_RADIX);

                JSONObject receiptJson = new JSONObject();
                receiptJson.put("data", purchase.getOriginalJson());
                receiptJson.put("signature", purchase.getSignature());
                String receipt = receiptJson.toString();

                JSONObject itemJson = new JSONObject();
                itemJson.put("sku", creditItem.getSku());
                itemJson.put("quantity", 1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("comment", creditItem.getSku() + " - " + creditItem.getValue() + " " + creditItem.getCurrency());
                jsonObject.put("item", itemJson);
                jsonObject.put("receipt", receipt);
                jsonObject.put("os", "Android");
                jsonObject.put("storvisitid", storeNonce);
                jsonObject.put("retry", 0);

                JsonStringEntity bodyEntity =
                        new JsonStringEntity(jsonObject.toString());

                OAuthHttpClient client = RalnevanImpl.getInstance().newClientFactory(storeNonce).createClient(2);
                client.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(), RalnevanImpl.getInstance().getAppKey()));

                HttpRequest request = new HttpRequest();
                request.setMethod("POST");
                request.setPath("bank/credit");
                request.setBody(bodyEntity);

                client.signRequest(request, new ReceiptVerificationHandler(BankPurchaseFlow.this, client, request, purchase));
            } catch (UnsupportedEncodingException e) {
                // As in inventoryListener, these exceptions go to onError. No receipt is sent and
                // the purchase stays unconsumed, although purchaseSucceeded is already true.
                DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                callback.onError(e);
            } catch (JSONException e) {
                DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                callback.onError(e);
            } catch (InvalidCredentialsConfigurationException e) {
                DebugLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                callback.onError(e);
            }
        }
    };
}
