package com.ralnevan.global.android.bank;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.Base64;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.http.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class Balance {

    private static String TAG = "Balance";

    /**
     * The name of the currency used by the virtual bank.
     */
    public static final String CURRENCY_NAME = "MobaCoin";

    /**
     * The notification used to indicate that the balance MIGHT be updated.
     * The new value of the balance can be obtained using the #getBalance API call.
     */
    public static final String BALANCE_MIGHT_BE_UPDATED = "BalanceMightBeUpdated";

    /**
     * The key under which the new balance is found in the notification data.
     */
    public static final String BALANCE_KEY = "balance";

    /**
     * Obtains the current balance
     *
     * @param callback the callback to be executed when the
     *                 request has completed and on error
     */
    public static void getBalance(final BalanceCallback callback) {
        // Passes no analytics manager, so no visit id goes to the client factory.
        getBalance(null, callback);
    }

    /**
     * Obtains the current balance
     *
     * @param analyticsManager the analytics manager
     * @param callback the callback to be executed when the
     *                 request has completed and on error
     */
    public static void getBalance(final IBankAnalyticsManager analyticsManager,
            final BalanceCallback callback) {
        // The query string is part of the path, so the server always sees os=Android.
        String path = "bank/balance?os=Android";

        OAuthHttpClient client;
        try {
            // The 2 passed to create has no meaning visible here. A credentials failure is
            // reported as UNAUTHORIZED, and no request is sent.
            client = RalnevanImpl.getInstance().newClientFactory(
                    analyticsManager == null ? null : analyticsManager.getStorVisitId()).create(2);
        } catch (InvalidCredentialsConfigurationException ex) {
            DebugLog.logErrorWithThrowable(TAG, "Balance.get() exception:", ex);
            callback.onError(new Error(ErrorMap.UNAUTHORIZED));
            return;
        }
        client.setRootUrl(ServiceUrls.rootUrl(
                RalnevanImpl.getInstance().getAppConfig().getSecond(),
                RalnevanImpl.getInstance().getAppKey()));

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");
        httpRequest.setPath(path);

        // The client and request are handed to the handler so a 401 can re-sign and resend this
        // same request.
        client.signRequest(httpRequest, new BankHttpResponseHandler(client, httpRequest) {

            @Override
            public void onUnexpectedObject(JSONObject jsonResponse) {
                try {
                    // A reply with "success" false never gets here: JsonResponseHandler passes it to
                    // onError.
                    if (jsonResponse.getBoolean("success")) {
                        // The balance is read as a double and truncated toward zero, so 12.9
                        // becomes 12.
                        int balance = (int) jsonResponse.getDouble("balance");
                        String currency = jsonResponse.getString("currency");
                        String currencyIconUrl = jsonResponse.getString("currency_icon");
                        callback.onBalance(balance, currency, currencyIconUrl);
                    }
                } catch (JSONException ex) {
                    DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler",
                            ex.getMessage(), ex);
                    callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                }
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error, JSONObject jsonResponse) {
                callback.onError(error);
            }
        });
    }

    /**
     * Obtains the current balance details as needed to render the virtual currency widget.
     *
     * @param currencyTextSize The text size in pixels of the balance text.
     * @param callback the callback to be executed when the info has been obtained
     */
    public static void getCurrentBalanceDetails(final int currencyTextSize, final IGetCurrentBalanceDetailsCallback callback) {
        getBalance(null, new BalanceCallback() {
            @Override
            public void onBalance(int balance, String currency, String iconUrl) {
                int textSize = currencyTextSize;
                // A missing size, currency or icon still counts as success. The width is -1 and
                // the image is null, so callers must check for that.
                if (textSize <= 0 || currency == null || iconUrl == null) {
                    // We were unable to get enough data to generate the currency image
                    // Call back and let the front-end deal with the issue
                    callback.onBalanceDetails(SimpleAPIStatus.success, null, -1, currency, iconUrl, null);
                    return;
                }
                Paint textPaint = new Paint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Align.LEFT);
                textPaint.setTextSize(textSize);

                String balanceText = Integer.toString(balance);
                // The measured width is rounded to the nearest pixel, so 37.6 becomes 38. A width
                // of 0 would make createBitmap throw.
                int width = (int) (textPaint.measureText(balanceText) + 0.5f);
                // The bitmap height equals the text size, which is assumed to fit the glyphs.
                Bitmap resultBitmap = Bitmap.createBitmap(width, textSize, Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);

                // Centers the text vertically: ascent is negative, so for an ascent of -30, a
                // descent of 8 and a height of 40, y = 20 + 11 = 31.
                canvas.drawText(balanceText, 0f, resultBitmap.getHeight() / 2 - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);

                ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
                // PNG is lossless, so the quality of 100 is ignored.
                resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageData = baos.toByteArray();
                String base64ImageData = "data:image/png;base64," + Base64.encodeToString(imageData, Base64.NO_WRAP);

                callback.onBalanceDetails(SimpleAPIStatus.success, null, width, currency, iconUrl, base64ImageData);
            }
            @Override
            public void onError(final Error error) {
                // A width of 0 here marks an error, unlike the -1 used for incomplete data.
                callback.onBalanceDetails(SimpleAPIStatus.error, error, 0, null, null, null);
            }
        });
    }

    /**
     * An interface definition for handling callbacks on balance responses.
     */
    public interface BalanceCallback {
        /**
         * Executed on balance request success.
         *
         * @param balance the current balance
         * @param iconUrl the URL to the icon representing the balance
         */
        void onBalance(int balance, String currency, String iconUrl);

        /**
         * Executed on balance request error.
         *
         * @param error the error from the response
         */
        void onError(Error error);
    }

    @PrivateAPI
    public interface IGetCurrentBalanceDetailsCallback {
        void onBalanceDetails(SimpleAPIStatus status, Error error,
                               int currencyTextPixelWidth, String currency, String currencyIconUrl, String currencyTextBase64Image);
    }
}
