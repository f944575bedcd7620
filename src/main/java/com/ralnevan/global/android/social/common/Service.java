/*
 * Static entry points for login, logout, the bank and balance UI, community UI, promotions,
 * purchases, gifting and Facebook status, backed by a SocialService that ServiceImpl is expected
 * to register through setBackend when the static block loads it. Most methods forward directly.
 * Three kinds add logic here: the HashMap login overload flattens the map into parallel key and
 * value lists, openUserProfile by ID first resolves the user through People.getUser, and
 * openBankDialog and showCommunityUI with callbacks report success as soon as the backend call
 * returns. Results otherwise arrive through the nested callbacks, whose status types are
 * SimpleAPIStatus, CancelableAPIStatus or DismissableAPIStatus depending on whether a flow can be
 * cancelled or dismissed.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@PublicAPI
public final class Service
{
  /**
   * Assigned before the static block because static initializers run in text order, so the failure
   * log has a tag.
   */
  private static final String tag = Service.class.getSimpleName();
  private static SocialService backend;

  // Loading the implementation class makes it register itself as the backend.
  static
  {
    try {
      Class.forName("com.ralnevan.global.android.social.common.ServiceImpl"); } catch (ClassNotFoundException e) {
        DebugLog.logErrorWithThrowable(tag, "Not implemented", e);
      }
  }

  /**
   * Package-private; the last service passed in handles every call below.
   */
  static void setBackend(SocialService service) {
    backend = service;
  }

  public static void executeLogin(Activity parent, IExecuteLoginCallback onComplete) {
    backend.executeLogin(parent, onComplete);
  }

  public static void executeLoginWithParams(Activity parent, List<String> keys, List<String> values, IExecuteLoginWithParamsCallback onComplete) {
    backend.executeLoginWithParams(parent, keys, values, onComplete);
  }

  /**
   * Flattens the map in its iteration order into parallel lists before delegating, so key.get(i)
   * pairs with val.get(i); {"mode":"x"} becomes keys [mode] and values [x].
   */
  public static void executeLoginWithParams(Activity parent, HashMap<String, String> map, IExecuteLoginWithParamsCallback onComplete)
  {
    ArrayList<String> key = new ArrayList<String>();
    ArrayList<String> val = new ArrayList<String>();

    for (String k : map.keySet()) {
      String v = map.get(k);
      key.add(k);
      val.add(v);
    }

    executeLoginWithParams(parent, key, val, onComplete);
  }

  public static void executeLogout(Activity parent, IExecuteLogoutCallback onComplete) {
    backend.executeLogout(parent, onComplete);
  }

  public static void getBalanceButton(Activity activity, int width, int height, IGetBalanceButtonCallback onComplete) {
    backend.getBalanceButton(activity, width, height, onComplete);
  }

  /**
   * Forwards to backend.openBankDialog.
   */
  public static void openBankDialog(Activity parent)
  {
    backend.openBankDialog(parent);
  }

  /**
   * The callback always receives success with a null error right after the backend call returns,
   * so it does not signal that the dialog was closed or that it opened without trouble.
   */
  public static void openBankDialog(Activity parent, IOpenBankDialogCallback onComplete)
  {
    openBankDialog(parent);
    onComplete.onComplete(SimpleAPIStatus.success, null);
  }

  /**
   * Synchronous and without a callback; the ID-based overload below builds on this one.
   */
  public static void openUserProfile(Activity parent, User user)
  {
    backend.displayUser(parent, user);
  }

  @PublicAPI
  public static abstract interface IOpenUserProfileCallback
  {
    /**
     * Only two outcomes exist: dismiss on success, or error.
     */
    public abstract void onComplete(APIStatus status, Error error);

    public static enum APIStatus {
      dismiss, error;
    }
  }

  /**
   * Resolves the user first, so the profile opens only after People.getUser succeeds.
   */
  public static void openUserProfile(final Activity parent, String userID, final IOpenUserProfileCallback onComplete) {
    People.getUser(userID, new People.IGetUserCallback()
    {
      public final void onComplete(SimpleAPIStatus status, Error error, User user)
      {
        if (SimpleAPIStatus.success == status) {
          Service.openUserProfile(parent, user);
          // dismiss is reported right after displayUser returns, not when the user later closes
          // the profile.
          onComplete.onComplete(Service.IOpenUserProfileCallback.APIStatus.dismiss, null);
        }
        else
        {
          // Passes on the lookup's own error; no profile is shown.
          onComplete.onComplete(Service.IOpenUserProfileCallback.APIStatus.error, error);
        }
      }
    });
  }

  public static void getCurrentBalanceDetails(int currencyTextSize, IGetCurrentBalanceDetailsCallback callback) {
    backend.getCurrentBalanceDetails(currencyTextSize, callback);
  }

  /**
   * Reports success as soon as backend.showCommunityUI returns, so the callback does not signal that
   * the UI was dismissed.
   */
  public static void showCommunityUI(Activity activity, IShowCommunityUICallback responseHandler)
  {
    backend.showCommunityUI(activity);
    responseHandler.onComplete(DismissableAPIStatus.success, null);
  }

  /**
   * Same backend call as the overload above, minus the callback.
   */
  public static void showCommunityUI(Activity activity) {
    backend.showCommunityUI(activity);
  }

  public static void showBalanceButton(Activity activity, int width, int height, int marginX, int marginY, IShowBalanceButtonCallback onComplete) {
    backend.showBalanceButton(activity, width, height, marginX, marginY, onComplete);
  }

  /**
   * Forwards to backend.hideBalanceButton.
   */
  public static void hideBalanceButton(Activity parent) {
    backend.hideBalanceButton(parent);
  }

  /**
   * Forwards to backend.showCommunityButton, passing along the gravity and theme.
   */
  public static void showCommunityButton(Activity parent, Gravity gravity, String theme) {
    backend.showCommunityButton(parent, gravity, theme);
  }

  /**
   * Forwards to backend.hideCommunityButton.
   */
  public static void hideCommunityButton(Activity parent) {
    backend.hideCommunityButton(parent);
  }

  public static void showPromotions(Activity parent, List<String> promoIds, List<String> promoTypes, IShowPromotionsCallback onComplete) {
    backend.showPromotions(parent, promoIds, promoTypes, onComplete);
  }

  public static void getCurrentBalance(IGetCurrentBalanceCallback callback) {
    backend.getCurrentBalance(callback);
  }

  /**
   * Delegates to getAscItems on the backend; the casing differs from this public name.
   */
  public static void getASCItems(IGetASCItemsCallback onComplete) {
    backend.getAscItems(onComplete);
  }

  public static void purchaseASCItem(Activity parent, ItemData item, IPurchaseASCItemCallback onComplete) {
    backend.purchaseAscItem(parent, item, onComplete);
  }

  public static void getFacebookId(IGetFacebookIdCallback onComplete) {
    backend.getFacebookId(onComplete);
  }

  public static void checkFacebookStatus(Activity parent, ICheckFacebookStatusCallback onComplete) {
    backend.checkFacebookStatus(parent, onComplete);
  }

  public static void giftASC(String giftCode, IGiftASCCallback onComplete) {
    backend.giftAsc(giftCode, onComplete);
  }

  /**
   * Reports the balance as an int alongside the status.
   */
  @PublicAPI
  public static abstract interface IGiftASCCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, int balance);
  }

  @PublicAPI
  public static abstract interface ICheckFacebookStatusCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, String userId, String facebookId, String accessToken);
  }

  @PublicAPI
  public static abstract interface IGetFacebookIdCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, String userId, String facebookId);
  }

  @PublicAPI
  public static abstract interface IPurchaseASCItemCallback
  {
    public abstract void onComplete(CancelableAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IGetASCItemsCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, List<ItemData> items);
  }

  @PublicAPI
  public static abstract interface IGetCurrentBalanceCallback
  {
    /**
     * Delivers the currency name, its image URL and the amount in one callback.
     */
    public abstract void onComplete(SimpleAPIStatus status, Error error, String virtualCurrencyName, String virtualCurrencyImageUrl, int currencyAmount);
  }

  @PublicAPI
  public static abstract interface IShowPromotionsCallback
  {
    public abstract void onComplete(DismissableAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IShowBalanceButtonCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IShowCommunityUICallback
  {
    public abstract void onComplete(DismissableAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IGetCurrentBalanceDetailsCallback
  {
    /**
     * Carries the measured text width, the currency string, an icon URL and a Base64 string for a
     * rendered currency image; the text size requested in getCurrentBalanceDetails goes to the
     * backend unchanged.
     */
    public abstract void onComplete(SimpleAPIStatus status, Error error, int currencyTextPixelWidth, String currency, String currencyIconUrl, String currencyTextBase64Image);
  }

  @PublicAPI
  public static abstract interface IOpenBankDialogCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IGetBalanceButtonCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error, BalanceButton balanceButton);
  }

  @PublicAPI
  public static abstract interface IExecuteLogoutCallback
  {
    public abstract void onComplete(SimpleAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IExecuteLoginWithParamsCallback
  {
    public abstract void onComplete(CancelableAPIStatus status, Error error);
  }

  @PublicAPI
  public static abstract interface IExecuteLoginCallback
  {
    public abstract void onComplete(CancelableAPIStatus status, Error error);
  }

  /**
   * Corner positions that showCommunityButton passes to the backend along with the theme.
   */
  @PublicAPI
  public static enum Gravity {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
  }
}
