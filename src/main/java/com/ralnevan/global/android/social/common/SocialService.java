/*
 * Declares the social platform operations an Activity-driven app uses: login and logout, showing a
 * user, currency balance and balance button, community UI and button, bank dialog, promotions, ASC
 * item listing, purchase and gifting, and Facebook id and status. Methods that return data or
 * finish an action report through a Service callback. displayUser, showCommunityUI,
 * openBankDialog, the hide methods and showCommunityButton take no callback and return nothing, so
 * their callers get no result.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.data.User;

import java.util.List;

public interface SocialService {
    public void executeLogin(Activity activity, Service.IExecuteLoginCallback callback);
    
    /**
     * Keys and values are given as two parallel lists, the same shape showPromotions takes.
     */
    public void executeLoginWithParams(Activity activity, List<String> keys, List<String> values, Service.IExecuteLoginWithParamsCallback callback);
    
    public void executeLogout(Activity activity, Service.IExecuteLogoutCallback callback);
    
    public void displayUser(Activity activity, User user);
    
    /**
     * The currency text size is given as an int and goes in with the request for balance details.
     */
    public void getCurrentBalanceDetails(int currencyTextSize, Service.IGetCurrentBalanceDetailsCallback callback);

    /**
     * showCommunityUI and openBankDialog open their web page over the given Activity.
     */
    public void showCommunityUI(Activity activity);
    
    public void openBankDialog(Activity activity);
    
    /**
     * width and height control how the balance button is built; showBalanceButton
     * also places it at x and y.
     */
    public void getBalanceButton(Activity activity, int width, int height, Service.IGetBalanceButtonCallback callback);
    
    public void showBalanceButton(Activity activity, int width, int height, int x, int y, Service.IShowBalanceButtonCallback callback);  
    
    /**
     * hideBalanceButton and hideCommunityButton hide the button on the Activity's UI thread.
     */
    public void hideBalanceButton(Activity activity);
    
    public void hideCommunityButton(Activity activity);
    
    public void showCommunityButton(Activity activity, Service.Gravity gravity, String theme);
    
    public void showPromotions(Activity activity, List<String> keys, List<String> values, Service.IShowPromotionsCallback callback);
    
    public void getCurrentBalance(Service.IGetCurrentBalanceCallback callback);
    
    /**
     * Listing ASC items needs no Activity, while purchasing one needs an Activity and the ItemData
     * to buy.
     */
    public void getAscItems(Service.IGetASCItemsCallback callback);
    
    public void purchaseAscItem(Activity activity, ItemData itemData, Service.IPurchaseASCItemCallback callback);
    
    public void getFacebookId(Service.IGetFacebookIdCallback callback);
    
    public void checkFacebookStatus(Activity activity, Service.ICheckFacebookStatusCallback callback);

    /**
     * The gift code is the only input; the outcome comes back through IGiftASCCallback.
     */
    public void giftAsc(String giftCode, Service.IGiftASCCallback callback);
    
}
