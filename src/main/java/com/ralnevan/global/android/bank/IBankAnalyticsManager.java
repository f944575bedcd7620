package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.internal.RevenueEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.DebugLog;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Serializable so an implementation can be carried inside serialized objects, such as
 * Intent extras.
 */
@PrivateAPI
public interface IBankAnalyticsManager extends Serializable {
    public boolean isReplay();

    public void setPayloadJson(JSONObject payloadJson);

    public void startVisit();

    /**
     * The id is passed to the HTTP client factory, so item requests are tied to the current visit.
     */
    public String getStorVisitId();

    public void start();

    public void stop();

    public void reportBankBalanceButtonClick();

    public void reportBankRalnevanHomeBankClick();

    public void reportBankNeedMobaDlgShow();

    public void reportBankNeedMobaSentToBank();

    public void reportIapShow();

    public void reportIapShowFail(String errMsg);

    public void reportIapClose();

    public void reportIapInterest(BankCreditItem item);

    public void reportIapIntentShow();

    public void reportIapIntentShowFail(String errMsg);

    public void reportIapIntentOk(BankCreditItem item);

    public void reportIapIntentCncl(BankCreditItem item);

    public void reportIapSuccess(BankCreditItem item);

    public void reportIapFail(BankCreditItem item);

    /**
     * NGP rcvd IAB
     * 
     * @param orderid
     * @param orderts
     */
    public void reportNgIabReceived(String orderid, Date orderts);

    public void reportNgNilReceipt(String orderid);

    /**
     * NGP NIL receipt
     * 
     * @param reason
     */
    public void reportNgNilReceipt2(String reason);

    /**
     * MOBA received txn pkt
     */
    public void reportMobaReceivedTxn();

    /**
     * MOBA forwarded txn
     */
    public void reportMobaForwardedTxn();

    /**
     * MOBA ok from fwd txn
     */
    public void reportMobaForwardedTxnOk();

    /**
     * MOBA credit failed
     * 
     * @param orderid
     */
    public void reportMobaCreditFailed(String orderid);

    /**
     * MOBA retry txn
     */
    public void reportMobaRetryTxn2();

    /**
     * MOBA ok from retry txn
     */
    public void reportMobaForwardedTxn2();

    public void reportMobaIap2Ok();

    public void reportMobaIap2Failed(String orderid);

    public void reportMobaIabAckValid(String orderid, Date orderts);

    public void reportMobaIabAckInvalid(String orderid, Date orderts);

    public void reportMobaNilReceipt(String orderid);

    public void reportMobaNilReceipt2(String orderid);

    public void reportMobaNilReceipt3(String orderid);

    /**
     * The credit is passed as a string, like the price and value fields of BankCreditItem.
     */
    public void reportMobaIapIntentOk(String orderid, String brandid, String brandName, String credit);

    public void reportMobaIapIntentCncl(String orderid, String brandid, String brandName, String credit);

    /**
     * Each transaction report takes the transaction id plus the value reported under sku.
     */
    public void reportOpenTransactionOk(String transactionId, String sku);

    public void reportAuthorizeTransactionOk(String transactionId, String sku);

    public void reportCancelTransactionOk(String transactionId, String sku);

    public void reportCloseTransactionOk(String transactionId, String sku);

    public void reportContinueTransactionOk(String transactionId, String sku);

    public void reportCreateTransactionLocked(String transactionId, BillingItem billingItem, String comment);

    public void reportCreateTransactionOk(String transactionId, String sku);

    public void reportOpenTransactionFail(String transactionId, String sku, String err);

    public void reportAuthorizeTransactionFail(String transactionId, String sku, String err);

    public void reportCancelTransactionFail(String transactionId, String sku, String err);

    public void reportCloseTransactionFail(String transactionId, String sku, String err);

    public void reportContinueTransactionLocked(String transactionId);

    public void reportContinueTransactionFail(String transactionId, String sku, String err);

    public void reportCreateTransactionFail(String transactionId, String sku, String err);

    public void reportContinueTransactionCancel(String transactionId, String sku);

    public void reportCreateTransactionCancel(String transactionId, String sku);

    /**
     * mapp storefront purch state
     * 
     * @param appname
     * @param gid
     * @param reason
     */
    public void reportIapPurchState(String appname, String gid, String reason);

    /**
     * mapp google iap purch state blgsvc
     * 
     * @param datastr
     */
    public void reportIapPurchStateBlgSvc(String datastr);

    /**
     * mapp google iap purch state rsphndlr ok
     * 
     * @param purchPkt
     */
    public void reportIapPurchStateRspHndlrOk(String purchPkt);

    /**
     * mapp google iap purch state rsphndlr fail
     * 
     * @param purchPkt
     */
    public void reportIapPurchStateRspHndlrFail(String purchPkt);

    /**
     * mapp google iap notify
     * 
     * @param gpno
     */
    public void reportIapNotify(String gpno);

    /**
     * mapp google iap notify blgsvc
     * 
     * @param err
     */
    public void reportIapNotifyBlgSvc(String err);

    /**
     * mapp google iap resp code
     * 
     * @param responseCode
     *            responseCode
     * @param errorCode
     */
    public void reportIapRespCode(long responseCode, final int errorCode);

    public void reportIapRespCodeBlgSvc();

    public void reportIapRespCodeRspHndlrOk();

    /**
     * mapp google iap resp code rsphndlr fail
     * 
     * @param payload
     */
    public void reportIapRespCodeRspHndlrFail(String payload);

    public void reportIapCheckBlg();

    public void reportIapCheckBlgRspHndlrOk();

    /**
     * mapp google iap check blg rsphndlr fail
     * 
     * @param payload
     */
    public void reportIapCheckBlgRspHndlrFail(String payload);

    public void reportIapReqPurch(String productid);

    /**
     * mapp google iap req purch google fail
     * 
     * @param errorstr
     */
    public void reportIapReqPurchGooglFail(String errorstr);

    public void reportIapReqPurchRspHndlrOk();

    /**
     * mapp google iap req purch rsphndlr fail
     * 
     * @param errstr
     */
    public void reportIapReqPurchRspHndlrFail(String errstr);

    public void reportIapReqPurchAnd2PostOk();

    /**
     * mapp google iap req purch android.post fail
     * 
     * @param msg
     */
    public void reportIapReqPurchAnd2PostFail(String msg);

    public void reportIapReqPurchAnd2PreOk();

    /**
     * mapp google iap req purch android.pre fail
     * 
     * @param msg
     */
    public void reportIapReqPurchAnd2PreFail(String msg);

    /**
     * mapp google iap req purch google ok
     * 
     * @param requestResultDescription
     *            requestResultDescription
     */
    public void reportIapReqPurchGooglOk(long requestResultDescription);

    /**
     * mapp google iap conf req
     * 
     * @param responseCode
     */
    public void reportIapConfReq(long responseCode);

    /**
     * mapp google iap purch info
     * 
     * @param responseCode
     */
    public void reportIapPurchInfo(long responseCode);

    /**
     * mapp google iap restore trans
     * 
     * @param responseCode
     */
    public void reportIapRestoreTrans(long responseCode);

    public void reportIabConsumeStart(String orderid);

    public void reportIabConsumeSuccess(String orderId);

    public void reportIabConsumeFail(String reason);

    public void reportReceiptReceived();

    public void reportReceiptSent();

    @PrivateAPI
    static class MobaIabAckValid extends RevenueEvent {

        /**
         * The Locale.US pattern keeps the digits and separators stable whatever the device locale.
         * SimpleDateFormat is not thread-safe, so sharing this static instance assumes events are
         * built on one thread at a time.
         */
        private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        public MobaIabAckValid(String orderid, java.util.Date orderts) {
            // Sets the event name; the payload carries the order id and the formatted order time.
            super("MOBAIABACKVALID");
            try {
                // A null orderts makes format throw NullPointerException, which is not caught
                // here.
                this.payload = new JSONObject().put("orderid", orderid).put("orderts", dateFormat.format(orderts));
            } catch (JSONException e) {
                DebugLog.logError("MobaIabAckValid", "Error creating JSONObject");
                e.printStackTrace();
            }
        }
    }

}
