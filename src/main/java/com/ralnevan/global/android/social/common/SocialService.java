package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.data.User;

import java.util.List;

/**
 * Contract for login, session, balance and promotion calls made against an Activity.
 */
public interface SocialService {
    public void executeLogin(Activity activity, Service.IExecuteLoginCallback callback);
    
    /**
     * Keys and values are parallel lists paired by index.
     */
    public void executeLoginWithParams(Activity activity, List<String> keys, List<String> values, Service.IExecuteLoginWithParamsCallback callback);
    
    public void executeLogout(Activity activity, Service.IExecuteLogoutCallback callback);
    
    public void displayUser(Activity activity, User user);
    
    public void getCurrentBalanceDetails(int barType, Service.IGetCurrentBalanceDetailsCallback callback);

    /**
     * startSession and endSession take the same Activity and bracket its lifetime.
     */
    public void startSession(Activity activity);
    
    public void endSession(Activity activity);
    
    /**
     * systemView and preferredWidth control how the balance button is built; showBalanceButton
     * also places it at x and y.
     */
    public void getBalanceButton(Activity activity, int systemView, int preferredWidth, Service.IGetBalanceButtonCallback callback);
    
    public void showBalanceButton(Activity activity, int systemView, int preferredWidth, int x, int y, Service.IShowBalanceButtonCallback callback);  
    
    /**
     * resume and pause are meant to follow the Activity's own lifecycle callbacks.
     */
    public void resume(Activity activity);
    
    public void pause(Activity activity);
    
    public void showMessage(Activity activity, Service.Gravity gravity, String message);
    
    /**
     * Keys and values are parallel lists paired by index.
     */
    public void showPromotions(Activity activity, List<String> keys, List<String> values, Service.IShowPromotionsCallback callback);
    
    public void getCurrentBalance(Service.IGetCurrentBalanceCallback callback);
    
    public void getAscItems(Service.IGetASCItemsCallback callback);
    
    public void purchaseAscItem(Activity activity, ItemData itemData, Service.IPurchaseASCItemCallback callback);
    
    public void getFacebookId(Service.IGetFacebookIdCallback callback);
    
    public void checkFacebookStatus(Activity activity, Service.ICheckFacebookStatusCallback callback);

    public void giftAsc(String otherUserId, Service.IGiftASCCallback callback);
    
}
