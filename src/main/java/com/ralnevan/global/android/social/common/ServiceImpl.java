/*
 * Implements the social service calls, mostly by opening RalnevanWebManager.show with an Action
 * and an optional parameter map. Each call then maps the web flow's dismiss, error or success
 * status onto the status type its caller's callback expects. Balance queries are delegated to
 * Balance and ASCItemService. The balance and community buttons are shown or hidden by posting
 * work to the activity's UI thread through BalanceButtonManager and SocialUiManager. Gift
 * redemption sends a signed PUT through an OAuthHttpClient. Session data comes from
 * SessionCredentials and RalnevanImpl, and a static initializer registers a new instance with
 * Service when the class loads.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.ASCItemService;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.http.BankHttpResponseHandler;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.ww.android.bank.ui.BalanceButtonManager;
import com.ralnevan.ww.android.bank.ui.BalanceButtonView;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.community.SocialUiManager;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager.Action;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is private.
 * @exclude
 */
@PrivateAPI
public final class ServiceImpl extends SocialBase implements SocialService {
    private static final String TAG = ServiceImpl.class.getSimpleName();

    static {
        // Loading this class installs it as Service's backend; nothing else here creates an
        // instance.
        Service.setBackend(new ServiceImpl());
    }

    public static final int SERVICE_ERROR_CODE = 11000;

    @Override
    public void executeLogin(final Activity activity, final Service.IExecuteLoginCallback callback) {
        // Login needs an initialized SDK; until then the callback gets error with
        // RALNEVAN_NOT_INITIALIZED and no web view opens.
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(CancelableAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        RalnevanWebManager.show(activity, Action.LOGIN, null, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {

                // Closing the web view without finishing is reported as a cancel, not an error,
                // and both cancel and success carry a null error.
                if (status == DismissableAPIStatus.dismiss) {
                    callback.onComplete(CancelableAPIStatus.cancel, null);
                } else if (status == DismissableAPIStatus.error) {
                    callback.onComplete(CancelableAPIStatus.error, err);
                } else if (status == DismissableAPIStatus.success) {
                    callback.onComplete(CancelableAPIStatus.success, null);
                }
            }
        });
    }

    @Override
    public void executeLoginWithParams(
            final Activity activity,
            final List<String> params_k,
            final List<String> params_v,
            final Service.IExecuteLoginWithParamsCallback callback)
    {
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(CancelableAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        // Keys and values pair by index: params_v must be at least as long as params_k, extra
        // values are ignored, and a repeated key keeps its last value.
        HashMap<String, String> multi = new HashMap<String, String>();
        for (int i = 0; i < params_k.size(); i++) {
            multi.put(params_k.get(i), params_v.get(i));
        }

        RalnevanWebManager.show(activity, Action.LOGIN, multi, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {

                if (status == DismissableAPIStatus.dismiss) {
                    callback.onComplete(CancelableAPIStatus.cancel, null);
                } else if (status == DismissableAPIStatus.error) {
                    callback.onComplete(CancelableAPIStatus.error, err);
                } else if (status == DismissableAPIStatus.success) {
                    callback.onComplete(CancelableAPIStatus.success, null);
                }
            }
        });
    }

    @Override
    public void executeLogout(final Activity activity, final Service.IExecuteLogoutCallback callback) {
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        RalnevanWebManager.show(activity, Action.LOGOUT, null, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {

                // Logout reports through a simple status, so dismissing the web view becomes an
                // error carrying USER_CANCELLED.
                if (status == DismissableAPIStatus.error) {
                    callback.onComplete(SimpleAPIStatus.error, err);
                } else if (status == DismissableAPIStatus.success) {
                    callback.onComplete(SimpleAPIStatus.success, null);
                } else if (status == DismissableAPIStatus.dismiss) {
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.USER_CANCELLED));
                }
            }
        });
    }

    @Override
    public void getCurrentBalanceDetails(final int currencyTextSize, final Service.IGetCurrentBalanceDetailsCallback callback) {
        // Pure adapter: the Balance callback's arguments are passed in the same order to the
        // Service callback.
        Balance.getCurrentBalanceDetails(currencyTextSize, new Balance.IGetCurrentBalanceDetailsCallback() {
            @Override
            public void onBalanceDetails(final SimpleAPIStatus callStatus, final Error err,
                    final int currencyTextPixelWidth, final String currency,
                    final String currencyIconUrl, final String currencyTextBase64Image) {
                callback.onComplete(callStatus, err, currencyTextPixelWidth, currency, currencyIconUrl, currencyTextBase64Image);
            }
        });
    }

    @Override
    public void showCommunityUI(final Activity activity) {
        // The result callback is empty, so how the community view closes is not reported to
        // anyone.
        RalnevanWebManager.show(activity, Action.COMMUNITY, null, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {
            }
        });
    }

    @Override
    public void displayUser(final Activity activity, final User user) {
        // A null user still opens the profile view, just with an empty parameter map and no
        // userId.
        HashMap<String, String> multi = new HashMap<String, String>();
        if (user != null) {
            multi.put("userId", user.getId());
        }
        RalnevanWebManager.show(activity, Action.PROFILE, multi, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {
            }
        });
    }

    @Override
    public void openBankDialog(final Activity activity) {
        RalnevanWebManager.show(activity, Action.BANK, null, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {
            }
        });
    }

    @Override
    public void hideBalanceButton(final Activity activity) {
        // View work is posted to the UI thread; the attached check makes hiding a no-op when the
        // button was never shown.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (BalanceButtonManager.isAttached()) {
                    BalanceButtonManager.getInstance().hide();
                }
            }
        });
    }

    @Override
    public void showBalanceButton(final Activity activity, final int width, final int height, final int x, final int y,
            final Service.IShowBalanceButtonCallback callback) {

        // getBalanceButton calls back before returning, and runOnUiThread defers the Runnable when
        // called off the UI thread, so the caller's callback may fire before the button is on
        // screen.
        getBalanceButton(activity, width, height, new Service.IGetBalanceButtonCallback() {
            @Override
            public void onComplete(final SimpleAPIStatus status, final Error err, final BalanceButton balanceButton) {
                if (status == SimpleAPIStatus.success) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The manager is attached to the activity lazily on the first show and
                            // reused after that.
                            if (!BalanceButtonManager.isAttached()) {
                                BalanceButtonManager.attach(activity);
                            }
                            BalanceButtonManager.getInstance().show(activity, x, y, balanceButton);
                        }
                    });
                }
                callback.onComplete(status, err);
            }
        });
    }

    @Override
    public void hideCommunityButton(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (SocialUiManager.isInitialized()) {
                    SocialUiManager.getInstance().hide();
                }
            }
        });
    }

    @Override
    public void showCommunityButton(final Activity activity, final Service.Gravity gravity, final String theme) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // SocialUiManager is initialized with the first activity that shows the button;
                // later calls reuse it and only pass the new gravity and theme.
                if (!SocialUiManager.isInitialized()) {
                    SocialUiManager.initialize(activity);
                }
                SocialUiManager.getInstance().show(activity, gravity, theme);
            }
        });
    }

    @Override
    public void getBalanceButton(final Activity activity, int width, int height, final Service.IGetBalanceButtonCallback callback) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        BalanceButton balanceButton;

        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Requested sizes are clamped to the range from 0 to the screen size: on a 1080-pixel-wide
        // screen, a width of 2000 becomes 1080 and a width of -5 becomes 0.
        width = Math.min(displaymetrics.widthPixels, Math.max(0, width));
        height = Math.min(displaymetrics.heightPixels, Math.max(0, height));

        String oauth2Token = SessionCredentials
                .getInstance(RalnevanImpl.getInstance().getApplicationContext())
                .getOAuth2Token();

        // A button is built only when a non-empty OAuth2 token is stored; otherwise the callback
        // gets UNAUTHORIZED and a null button.
        if (oauth2Token != null && !"".equals(oauth2Token)) {
            balanceButton = new BalanceButtonView(activity);
            ((BalanceButtonView) balanceButton).initialize(width, height);
            callback.onComplete(SimpleAPIStatus.success, null, balanceButton);
        } else {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UNAUTHORIZED), null);
        }
    }

    @Override
    public void showPromotions(final Activity activity, final List<String> params_k,
            final List<String> params_v, final Service.IShowPromotionsCallback callback)
    {
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(DismissableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        // Same index pairing as in executeLoginWithParams: params_v must cover params_k, and
        // duplicate keys keep the last value.
        HashMap<String, String> multi = new HashMap<String, String>();
        for (int i = 0; i < params_k.size(); i++) {
            multi.put(params_k.get(i), params_v.get(i));
        }

        RalnevanWebManager.show(activity, Action.PROMOTIONS, multi, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {

                // The web status is passed through as is; only the error case keeps its Error, and
                // every other status, dismiss included, arrives with a null error.
                if (status == DismissableAPIStatus.error) {
                    callback.onComplete(status, err);
                } else {
                    callback.onComplete(status, null);
                }
            }
        });
    }

    @Override
    public void getCurrentBalance(final Service.IGetCurrentBalanceCallback callback) {
        Balance.getBalance(new Balance.BalanceCallback() {
            @Override
            public void onError(final Error error) {
                // On failure the name and image URL are null and the amount is 0.
                callback.onComplete(SimpleAPIStatus.error, error, null, null, 0);
            }

            @Override
            public void onBalance(final int currencyAmount, final String virtualCurrencyName,
                    final String virtualCurrencyImageUrl)
            {
                // A balance in this one currency name is reported as PERMISSION_DENIED with no
                // amount; any other currency is returned with its name, image URL and amount.
                if (virtualCurrencyName.equals("MobaCoin")) {
                    Error err = new Error(ErrorMap.PERMISSION_DENIED);
                    callback.onComplete(SimpleAPIStatus.error, err, null, null, 0);
                } else {
                    callback.onComplete(SimpleAPIStatus.success, null,
                            virtualCurrencyName, virtualCurrencyImageUrl, currencyAmount);
                }
            }
        });
    }

    @Override
    public void getAscItems(final Service.IGetASCItemsCallback callback) {
        // The caller's callback goes straight to ASCItemService with no wrapping.
        ASCItemService.getASCItems(callback);
    }

    @Override
    public void purchaseAscItem(final Activity activity, final ItemData item,
            final Service.IPurchaseASCItemCallback callback)
    {
        // The web purchase flow receives the item ID as sku, its price as value, and its origin
        // price and origin currency label as price and currency.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("sku", item.getId());
        args.put("value", String.valueOf(item.getPrice()));
        args.put("price", String.valueOf(item.getOriginPrice()));
        args.put("currency", item.getOriginCurrencyLabel());

        RalnevanWebManager.show(activity, Action.PURCHASE, args, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status, final Error err,
                    final HashMap<String, String> content) {

                // Any status that is neither error nor dismiss counts as a finished purchase.
                if (status == DismissableAPIStatus.error) {
                    callback.onComplete(CancelableAPIStatus.error, err);
                } else if (status == DismissableAPIStatus.dismiss) {
                    callback.onComplete(CancelableAPIStatus.cancel, null);
                } else {
                    // Purchase completed successfully
                    callback.onComplete(CancelableAPIStatus.success, null);
                }
            }
        });
    }

    @Override
    public void getFacebookId(final Service.IGetFacebookIdCallback callback) {
        SessionCredentials credentials = SessionCredentials
            .getInstance(RalnevanImpl.getInstance().getApplicationContext());
        String userId = credentials.getUserId();

        // Without a stored user ID the call fails with NO_AUTH_TOKEN and both IDs null; no web
        // flow or request is made.
        if (userId == null || "".equals(userId)) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.NO_AUTH_TOKEN),
                    null,
                    null);
        } else {
            String facebookId = credentials.getFacebookId();
            // An empty stored Facebook ID is turned into null, so callers test only for null; the
            // user ID is still returned with success.
            if ("".equals(facebookId)) {
                facebookId = null;
            }
            callback.onComplete(SimpleAPIStatus.success, null, userId, facebookId);
        }
    }

    @Override
    public void checkFacebookStatus(final Activity activity, final Service.ICheckFacebookStatusCallback callback) {
        RalnevanWebManager.show(activity, Action.CHECK_FACEBOOK, null, new RalnevanWebManager.ResultCallback() {
            @Override
            public void onResult(final DismissableAPIStatus status,
                    final Error err,
                    final HashMap<String, String> content) {

                if (status == DismissableAPIStatus.error) {
                    callback.onComplete(SimpleAPIStatus.error, err, null, null, null);
                } else if (status == DismissableAPIStatus.dismiss) {
                    // Dismissing the check is reported as SERVER_ERROR rather than as a cancel.
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.SERVER_ERROR), null, null, null);
                } else {
                    // On success the three values come from the web flow's result map, and a
                    // missing key yields null for that value.
                    String userId = content.get("userId");
                    String facebookId = content.get("facebookId");
                    String accessToken = content.get("accessToken");
                    callback.onComplete(SimpleAPIStatus.success, null, userId, facebookId, accessToken);
                }
            }
        });
    }

    @Override
    public void giftAsc(final String giftCode, final Service.IGiftASCCallback callback) {
        // A null or empty code fails early with BAD_REQUEST and a balance of 0; failures after the
        // request is built report -1 instead.
        if (giftCode == null || giftCode.length() == 0) {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.BAD_REQUEST), 0);
            return;
        }

        OAuthHttpClient client = null;
        // A client that cannot be created is not reported through the callback; the failure
        // reaches the caller as a RuntimeException.
        try {
            client = RalnevanImpl.getInstance().newClientFactory().newClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logVerbose(TAG, "closeTrasaction exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }
        final OAuthHttpClient client2 = client;

        // The base URL comes from the second app-config item and the app key, and the gift code is
        // appended to the path unchanged.
        String rootURL = ServiceUrls.rootUrl(RalnevanImpl.getInstance()
                .getAppConfig().getSecond(), Ralnevan.getInstance().getAppKey());
        client2.setBaseUrl(rootURL);

        HttpRequest ralnevanRequest = new HttpRequest();
        ralnevanRequest.setMethod("PUT");
        ralnevanRequest.setPath("bank/gift/@app/" + giftCode);

        // Signing hands the request to the handler, whose two overrides below deliver the result
        // to the caller.
        client2.signRequest(ralnevanRequest, new BankHttpResponseHandler(client2, ralnevanRequest) {
            @Override
            public void onUnexpectedObject(final JSONObject jsonObject) {
                new StringBuilder("Service.giftASC onSuccess ").append(jsonObject.toString()).toString();
                DebugLog.noOp();
                try {
                    // The new balance is read from the amount field; a missing or non-integer
                    // field lands in the JSONException branch with BANK_ERROR_CREDIT_FAIL and -1.
                    int balance = jsonObject.getInt("amount");

                    // BalanceUpdate is posted before the caller hears of success, so listeners can
                    // refresh their balance display.
                    NotificationCenter.__private.getInstance().postNotification(
                            Notification.__private.create("BalanceUpdate"));
                    callback.onComplete(SimpleAPIStatus.success, null, balance);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.BANK_ERROR_CREDIT_FAIL, e), -1);
                }
            }

            @Override
            public void onError(final Error err, final JSONObject jsonErrorData) {
                DebugLog.logError("RalnevanJsonHttpResponseHandler", "Service.giftASC onError " + jsonErrorData);
                // With no error body, the handler's own Error is passed on as it is.
                if (jsonErrorData == null) {
                    callback.onComplete(SimpleAPIStatus.error, err, -1);
                    return;
                }
                try {
                    // When the body has both error and error_msg, the handler's Error is rewritten
                    // in place: the parsed code replaces its code and the message becomes both
                    // descriptions. If either field is missing, BANK_ERROR_CREDIT_FAIL is reported
                    // instead.
                    String finalCode = jsonErrorData.getString("error");
                    String alternateDescription = jsonErrorData.getString("error_msg");

                    int finalCode_i = Integer.parseInt(finalCode);

                    err.setCode(finalCode_i);
                    err.setDescription(alternateDescription);
                    err.setLocalizedDescription(alternateDescription);
                    callback.onComplete(SimpleAPIStatus.error, err, -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.BANK_ERROR_CREDIT_FAIL, e), -1);
                }
            }
        });
    }
}
