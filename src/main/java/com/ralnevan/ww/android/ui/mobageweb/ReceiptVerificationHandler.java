/*
 * Handles the bank server's reply to the signed receipt request that BankPurchaseFlow builds. A
 * reply with success true broadcasts a BalanceUpdate notification, shows a system notification
 * with the credit value, and then asks the flow's billing helper to consume the purchase, which
 * leaves the final result to the flow's consumeListener. Any other reply, and any HTTP error, goes
 * straight to the flow's callback with a status string.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.http.BankHttpResponseHandler;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.bank.iab.Purchase;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.OAuthHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

final class ReceiptVerificationHandler extends BankHttpResponseHandler
{
    /**
     * The purchase to consume after a good reply. Through the flow, the handler reaches
     * creditItem, iabHelper, consumeListener and callback.
     */
    final Purchase purchase;
    final BankPurchaseFlow flow;

    ReceiptVerificationHandler(BankPurchaseFlow f, OAuthHttpClient c, HttpRequest r, Purchase p)
    {
        super(c, r);
        flow = f;
        purchase = p;
    }

    @Override
    public final void onSuccess(JSONObject response)
    {
        DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "sendReceipt onSuccess " + response.toString());
        JSONObject errorJson = new JSONObject();
        try {
            // getBoolean throws JSONException when "success" is missing or not a boolean, and that
            // case goes to the flow callback's onError rather than producing a status string.
            boolean ok = response.getBoolean("success");

            if (ok) {
                // Broadcast to everyone that the balance has been updated
                NotificationCenter.__private.getInstance().postNotification(Notification.__private.create("BalanceUpdate"));

                // Firing a notification to let the user know that the purchase completed
                Context context = RalnevanImpl.getInstance().getApplicationContext();
                NotificationManager nm =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String ticker = context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_title"));
                String credits = context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_message"));

                // Set the icon, scrolling text and timestamp
                android.app.Notification notification =
                        new android.app.Notification(
                                context.getApplicationInfo().icon, ticker,
                                System.currentTimeMillis());

                // The package's launch intent makes a tap on the notification open the app at its
                // start activity.
                PendingIntent contentIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                context.getPackageManager().getLaunchIntentForPackage(
                                        context.getPackageName()),
                                0);
                // Automatically remove the notification when clicked on
                notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
                // Set the info for the views that show in the notification panel.
                notification.setLatestEventInfo(
                        context,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        credits + flow.creditItem.getValue(), contentIntent);
                // The id is parsed from a string resource, so every completed purchase uses the
                // same id, and a new notification replaces one that is still showing.
                nm.notify(Integer.parseInt(context.getString(RalnevanResource.getStringId("ralnevan_notification_id_purchase_complete"))),
                        notification);
                // Consumption begins only after the server has confirmed the credit. The caller's
                // result comes later from consumeListener, not from this method.
                flow.iabHelper
                        .consumeAsync(purchase, flow.consumeListener);
            }
            else {
                // Error 121 maps to "400" and any other code to "500". getInt throws JSONException
                // when "error" is missing, which sends the failure to onError instead.
                int errorCode = response.getInt("error");

                if (errorCode == 121)
                    flow.callback.onResult("400", errorJson.put("error", "Receipt verification is fail."));
                else
                    flow.callback.onResult("500", errorJson.put("error", "System error of bank."));
            }
        } catch (JSONException e) {
            DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
            flow.callback.onError(e);
        }
    }

    @Override
    public final void onError(com.ralnevan.global.android.lang.Error error, JSONObject response)
    {
        // The null check comes first, and optInt returns 0 for a missing key, so a body without
        // "error" falls through to "0" instead of throwing.
        JSONObject errorJson = new JSONObject();
        try {
            // Code 121, as the error code or in an HTTP error body, maps to "400", but any other
            // failure reports "0", unlike the "500" used in onSuccess.
            if (error.getCode() == 121 || (response != null && response.optInt("error") == 121))
                flow.callback.onResult("400", errorJson.put("error", "Receipt verification is fail."));
            else
                flow.callback.onResult("0", errorJson.put("error", "Bank server error in receipt verification"));
        } catch (JSONException e) {
            DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
            flow.callback.onError(e);
        }
    }

}
