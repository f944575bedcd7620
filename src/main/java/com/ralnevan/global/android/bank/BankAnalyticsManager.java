/*
 * Builds and sends bank and in-app-purchase analytics events through an analytics activity
 * obtained from the Ralnevan singleton. Each public report method reaches reportEvent, either
 * directly or through a small private helper that wraps one or two values in a JSONObject.
 * reportEvent then layers a base object (store fields in credit mode, the visit id, the replay
 * flag), the persistent payload and the per-call payload, and hands the result to the activity as
 * a RevenueEvent. The visit id and persistent payload are shared state: start creates the id when
 * absent and stop clears both, so events reported between those calls carry the same id. JSON and
 * reporting exceptions are logged rather than thrown to callers.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.RevenueEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.DebugLog;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAnalyticsManager implements IBankAnalyticsManager
{
    private static final long serialVersionUID = 1L;
    /**
     * Visit id copied into every event; null means no visit is open, and then the event has no
     * storvisitid key. It can come from a constructor, from startVisit or from deserialization.
     */
    protected String storvisitid = null;
    /**
     * Selects credit mode, which adds the fixed storid/storver fields to each event and makes
     * start and stop emit IAPSHOW and IAPCLOSE.
     */
    protected boolean isCredit;
    /**
     * When true, every event gets "replay":true. writeObject does not write this flag, so an
     * instance rebuilt by readObject has replay false.
     */
    protected boolean replay;
    /**
     * Extra fields merged into every event after the base fields and before the per-call payload.
     * It is set by setPayloadJson, cleared by stop, and written as JSON text during serialization.
     */
    JSONObject persistentPayload = null;
    private IAnalyticsActivity analytics;
    /**
     * One shared generator for all instances; startVisit draws visit ids from it.
     */
    private static SecureRandom random = new SecureRandom();
    
    public String getStorVisitId() {
        return storvisitid;
    }
    
    public boolean isReplay() {
        return replay;
    }
    
    /**
     * Shared formatter for order timestamps, in the form year-month-day hour:minute:second with US
     * locale so digits and separators do not vary by device locale.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    
    static
    {
        // Giving the formatter a UTC calendar makes every orderts string UTC whatever the device
        // time zone is.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dateFormat.setCalendar(calendar);
    }

    // SimpleDateFormat is not thread-safe, so calls take turns on the shared formatter.
    private static String formatOrderTs(Date orderts)
    {
        synchronized (dateFormat)
        {
            return dateFormat.format(orderts);
        }
    }

    /**
     * Starts a visit-less manager; the id is created later by start or startVisit.
     */
    public BankAnalyticsManager(boolean isCredit, boolean replay) {
        init(isCredit, null, replay);
    }
    
    /**
     * Defaults to credit mode with no visit id.
     */
    public BankAnalyticsManager(boolean replay) {
        init(true, null, replay);
    }
    
    public BankAnalyticsManager(boolean isCredit, String storvisitid, boolean replay) {
        init(isCredit, storvisitid, replay);
    }
    
    /**
     * Called by all three constructors. It stores the flags and id, then creates and starts a
     * fresh analytics activity, so each instance owns its own activity.
     */
    protected void init(boolean isCredit, String storvisitid, boolean replay)
    {
        this.isCredit = isCredit;
        this.storvisitid = storvisitid;
        this.replay = replay;
        this.analytics = Ralnevan.getInstance().newAnalyticsActivity("BankAnalytics");
        this.analytics.onStart();
    }

    /**
     * Assembles one event and sends it. For example, credit mode with storvisitid "k3" and replay
     * true yields {"storid":"MobacoinBank","storver":1.0,"storvisitid":"k3","replay":true} plus
     * merged fields. Non-credit mode with no visit id starts from {}.
     */
    protected void reportEvent(String event, JSONObject payload)
    {
        JSONObject theEvent = null;
        try
        {
            // The id is spliced into JSON source text here rather than added with put, so it
            // becomes part of the parsed base object.
            String payloadAppend = (this.storvisitid != null) ? ("\"storvisitid\":\"" + this.storvisitid + "\"") : "";
            if (this.isCredit)
            {
                // The comma is only needed after the fixed store fields; in non-credit mode the id
                // is the first and only member, so no comma is added.
                payloadAppend = this.storvisitid != null ? (", " + payloadAppend) : "";
                theEvent = new JSONObject("{\"storid\":\"MobacoinBank\", \"storver\":1.0" + payloadAppend + "}");
            }
            else
            {
                theEvent = new JSONObject("{" + payloadAppend + "}");
            }
            if(this.replay)
            {
            	theEvent.put("replay", true);
            }
            // Merge order sets precedence: persistent fields overwrite base fields, and per-call
            // fields overwrite both. With persistent {"sku":"a"} and payload {"sku":"b"}, the
            // event has sku "b".
            mergePayload(theEvent, persistentPayload);
            mergePayload(theEvent, payload);
            // Skips sending when no analytics activity is held. The event is still built, so JSON
            // errors are logged either way.
            if (this.analytics != null) {
              this.analytics.report(new RevenueEvent(event, theEvent));
            }
        }
        catch (IEventReporter.EventReportException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error reporting revenue event:", e);
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating revenue event:", e);
        }
    }
    
    /**
     * Copies each top-level key of jsonPart into jsonAll, replacing existing values. It does
     * nothing for a null part, which is how null per-call payloads and a null buildItemJson result
     * are tolerated.
     */
    private static void mergePayload(JSONObject jsonAll, JSONObject jsonPart) throws JSONException
    {
        if (jsonPart != null)
        {
            Iterator<String> iter = jsonPart.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                jsonAll.put(key, jsonPart.get(key));
            }
        }
    }

    /**
     * Custom serialization writes three values in a fixed order: credit flag, visit id, and the
     * persistent payload as JSON text or null. The analytics activity is not written; readObject
     * builds a new one.
     */
    private void writeObject (java.io.ObjectOutputStream out) throws IOException
    {
        out.writeBoolean(this.isCredit);
        out.writeObject(this.storvisitid);
        out.writeObject(persistentPayload == null ? null : persistentPayload.toString());
    }
    
    /**
     * Reads the values back in the same order writeObject wrote them. Any change to that order
     * must be made in both methods.
     */
    private void readObject (java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Deserialized instances get a new activity and call onResume on it, where init calls
        // onStart.
        this.analytics = Ralnevan.getInstance().newAnalyticsActivity("BankAnalytics");
        this.analytics.onResume();
        
        this.isCredit = in.readBoolean();
        try
        {
            this.storvisitid = (String)in.readObject();
            String jsonStr = (String)in.readObject();
            // A null string restores a null payload. Malformed text surfaces as an IOException so
            // the stream caller sees the failure.
            persistentPayload = jsonStr == null ? null : new JSONObject(jsonStr);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new IOException("Deserialization failed: " + e.getMessage());
        }
    }
    
    /**
     * Stores the given object as is. Its keys are merged into every later event until stop clears
     * it or another call replaces it.
     */
    public void setPayloadJson(JSONObject payload)
    {
        this.persistentPayload = payload;
    }

    public void startVisit()
    {
        // A random 128-bit non-negative value printed in base 36 gives at most 25 characters.
        // There are no leading zeros, so shorter ids occur.
        this.storvisitid = new BigInteger(128, random).toString(36);
    }

    /**
     * Keeps an id already set by a constructor or deserialization, so start does not split an open
     * visit. In credit mode it then reports IAPSHOW.
     */
    public void start()
    {
        if (this.storvisitid == null)
        {
            startVisit();
        }
        if (this.isCredit)
        {
            reportIapShow();
        }
    }

    /**
     * IAPCLOSE is reported before the visit id and persistent payload are cleared, so the close
     * event still carries them. Clearing first would send it without them.
     */
    public void stop()
    {
        if (this.isCredit)
        {
            reportIapClose();
        }
        this.persistentPayload = null;
        this.storvisitid = null;
    }

    public void reportIapShow()
    {
        reportEvent("IAPSHOW", null);
    }

    public void reportIapClose()
    {
        reportEvent("IAPCLOSE", null);
    }

    public void reportIapIntentShow()
    {
        reportEvent("IAPINTENTSHOW", null);
    }

    public void reportIapIntentShowFail(String err)
    {
        reportErrorEvent("IAPINTENTSHOWFAIL", err);
    }

    public void reportIapIntentOk(BankCreditItem item)
    {
        reportEvent("IAPINTENTOK", buildItemJson(item));
    }

    public void reportIapShowFail(String err)
    {
        reportErrorEvent("IAPSHOWFAIL", err);
    }

    /**
     * Maps a credit item to sku, vcur, itemamt, amt and cur. A null getter result becomes "", so
     * all five keys are always present. vcur is always the fixed "MobaCoin".
     */
    private static JSONObject buildItemJson(BankCreditItem item)
    {
        try
        {
            if (item == null)
            {
                DebugLog.logError("BankAnalyticsManager", "No item available for analytics event");
                // A null item yields an empty object, so the event is still sent with only the
                // base and persistent fields.
                return new JSONObject();
            }
            else
            {
                String sku = item.getSku() == null ? "" : item.getSku();
                String itemamt = item.getValue() == null ? "" : item.getValue();
                String amt = item.getPrice() == null ? "" : item.getPrice();
                String cur = item.getCurrency() == null ? "" : item.getCurrency();
                String vcur = "MobaCoin";
                return new JSONObject().put("sku", sku).put("vcur", vcur).put("itemamt", itemamt).put("amt", amt).put("cur", cur);
            }
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
        
        // Reached only after a JSON error; reportEvent's merge skips the null.
        return null;
    }

    public void reportIapInterest(BankCreditItem item)
    {
        reportEvent("IAPINTEREST", buildItemJson(item));
    }

    public void reportIapIntentCncl(BankCreditItem item)
    {
        reportEvent("IAPINTENTCNCL", buildItemJson(item));
    }

    public void reportIapSuccess(BankCreditItem item)
    {
        reportEvent("IAPSUCCESS", buildItemJson(item));
    }

    public void reportIapFail(BankCreditItem item)
    {
        reportEvent("IAPFAIL", buildItemJson(item));
    }

    public void reportBankBalanceButtonClick()
    {
        reportEvent("BANKBALANCEBUTTONCLICK", null);
    }

    public void reportBankRalnevanHomeBankClick()
    {
        reportEvent("BANKMOBAGEHOMEBANKCLICK", null);
    }

    public void reportBankNeedMobaDlgShow()
    {
        reportEvent("BANKNEEDMOBADLGSHOW", null);
    }

    public void reportBankNeedMobaSentToBank()
    {
        reportEvent("BANKNEEDMOBASENTTOBANK", null);
    }

    public void reportNgIabReceived(String orderid, Date orderts)
    {
        try
        {
            // orderts is formatted in UTC with the shared static formatter; a null orderts is not
            // handled here.
            reportEvent("NGIABRECEIVED", new JSONObject().put("orderid", orderid).put("orderts", formatOrderTs(orderts)));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportNgNilReceipt(String err)
    {
        reportErrorEvent("NGNILRECEIPT", err);
    }

    public void reportNgNilReceipt2(String err)
    {
        reportErrorEvent("NGNILRECEIPT2", err);
    }

    public void reportMobaReceivedTxn()
    {
        reportEvent("MOBARECEIVEDTXN", null);
    }

    public void reportMobaForwardedTxn()
    {
        reportEvent("MOBAFORWARDEDTXN", null);
    }

    public void reportMobaForwardedTxnOk()
    {
        reportEvent("MOBAFORWARDEDTXNOK", null);
    }

    public void reportMobaCreditFailed(String err)
    {
        reportErrorEvent("MOBACREDITFAILED", err);
    }

    public void reportMobaRetryTxn2()
    {
        reportEvent("MOBARETRYTXN2", null);
    }

    public void reportMobaForwardedTxn2()
    {
        reportEvent("MOBAFORWARDEDTXN2", null);
    }

    public void reportMobaIap2Ok()
    {
        reportEvent("MOBAIAP2OK", null);
    }

    public void reportMobaIap2Failed(String err)
    {
        reportErrorEvent("MOBAIAP2FAILED", err);
    }

    public void reportMobaIabAckValid(String orderid, Date orderts)
    {
        try
        {
            reportEvent("MOBAIABACKVALID", new JSONObject().put("orderid", orderid).put("orderts", formatOrderTs(orderts)));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportMobaIabAckInvalid(String orderid, Date orderts)
    {
        try
        {
            reportEvent("MOBAIABACKINVALID", new JSONObject().put("orderid", orderid).put("orderts", formatOrderTs(orderts)));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportMobaNilReceipt(String err)
    {
        reportErrorEvent("MOBANILRECEIPT", err);
    }
    
    public void reportMobaNilReceipt2(String err)
    {
        reportErrorEvent("MOBANILRECEIPT2", err);
    }

    public void reportMobaNilReceipt3(String err)
    {
        reportErrorEvent("MOBANILRECEIPT3", err);
    }

    public void reportMobaIapIntentOk(String pymntmd, String sku, String vcur, String itemamt)
    {
        try
        {
            reportEvent("MOBAIAPINTENTOK", new JSONObject().put("pymntmd", pymntmd).put("sku", sku).put("vcur", vcur).put("itemamt", itemamt));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportMobaIapIntentCncl(String pymntmd, String sku, String vcur, String itemamt)
    {
        try
        {
            reportEvent("MOBAIAPINTENTCNCL", new JSONObject().put("pymntmd", pymntmd).put("sku", sku).put("vcur", vcur).put("itemamt", itemamt));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportOpenTransactionOk(String transactionId, String sku)
    {
        reportTransactionEvent("OPENTRANSACTIONOK", transactionId, sku);
    }

    public void reportAuthorizeTransactionOk(String transactionId, String sku)
    {
        reportTransactionEvent("AUTHORIZETRANSACTIONOK", transactionId, sku);
    }

    public void reportCancelTransactionOk(String transactionId, String sku)
    {
        reportTransactionEvent("CANCELTRANSACTIONOK", transactionId, sku);
    }

    public void reportCloseTransactionOk(String transactionId, String sku)
    {
        reportTransactionEvent("CLOSETRANSACTIONOK", transactionId, sku);
    }

    public void reportContinueTransactionOk(String transactionId, String sku)
    {
        reportTransactionEvent("CONTINUETRANSACTIONOK", transactionId, sku);
    }

    /**
     * transactionId is included only when it is non-empty. For null or "", the event carries only
     * sku and comment. The sku comes from getItemId, which gives "" when the item or its nested
     * data is missing.
     */
    public void reportCreateTransactionLocked(String transactionId, BillingItem item, String comment)
    {
        try
        {
            if (transactionId != null && transactionId.length() > 0)
            {
                reportEvent("CREATETRANSACTIONLOCKED", new JSONObject().put("transactionId", transactionId).put("sku",  getItemId(item)).put("comment", comment));
            }
            else
            {
                reportEvent("CREATETRANSACTIONLOCKED", new JSONObject().put("sku",  getItemId(item)).put("comment", comment));
            }
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportCreateTransactionOk(String transactionId, String sku)
    {
        reportTransactionEvent("CREATETRANSACTIONOK", transactionId, sku);
    }

    public void reportOpenTransactionFail(String transactionId, String sku, String err)
    {
        reportTransactionErrorEvent("OPENTRANSACTIONFAIL", transactionId, sku, err);
    }

    public void reportAuthorizeTransactionFail(String transactionId, String sku, String err)
    {
        reportTransactionErrorEvent("AUTHORIZETRANSACTIONFAIL", transactionId, sku, err);
    }

    public void reportCancelTransactionFail(String transactionId, String sku, String err)
    {
        reportTransactionErrorEvent("CANCELTRANSACTIONFAIL", transactionId, sku, err);
    }

    public void reportCloseTransactionFail(String transactionId, String sku, String err)
    {
        reportTransactionErrorEvent("CLOSETRANSACTIONFAIL", transactionId, sku, err);
    }

    /**
     * Takes only the transaction id; unlike the other continue-transaction events there is no sku.
     */
    public void reportContinueTransactionLocked(String transactionId)
    {
        try
        {
            reportEvent("CONTINUETRANSACTIONLOCKED", new JSONObject().put("transactionId", transactionId));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportContinueTransactionFail(String transactionId, String sku, String err)
    {
        reportTransactionErrorEvent("CONTINUETRANSACTIONFAIL", transactionId, sku, err);
    }

    public void reportCreateTransactionFail(String transactionId, String sku, String err)
    {
        reportTransactionErrorEvent("CREATETRANSACTIONFAIL", transactionId, sku, err);
    }

    public void reportContinueTransactionCancel(String transactionId, String sku)
    {
        reportTransactionEvent("CONTINUETRANSACTIONCANCEL", transactionId, sku);
    }

    public void reportCreateTransactionCancel(String transactionId, String sku)
    {
        reportTransactionEvent("CREATETRANSACTIONCANCEL", transactionId, sku);
    }

    public void reportIapPurchState(String msg, String state, String payload)
    {
        try
        {
            reportEvent("IAPPURCHSTATE", new JSONObject().put("msg", msg).put("state", state).put("payload", payload));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportIapPurchStateBlgSvc(String msg)
    {
        reportMsgEvent("IAPPURCHSTATEBLGSVC", msg);
    }

    public void reportIapPurchStateRspHndlrOk(String msg)
    {
        reportMsgEvent("IAPPURCHSTATERSPHNDLROK", msg);
    }

    public void reportIapPurchStateRspHndlrFail(String err)
    {
        reportErrorEvent("IAPPURCHSTATERSPHNDLRFAIL", err);
    }

    public void reportIapNotify(String notifyId)
    {
        reportKeyValueEvent("IAPNOTIFY", "notifyId", notifyId);
    }

    public void reportIapNotifyBlgSvc(String msg)
    {
        reportMsgEvent("IAPNOTIFYBLGSVC", msg);
    }

    /**
     * requestId is stored as a JSON long and responseCodeIndex as an int.
     */
    public void reportIapRespCode(long requestId, int responseCodeIndex)
    {
        try
        {
            reportEvent("IAPRESPCODE", new JSONObject().put("requestId", requestId).put("responseCodeIndex", responseCodeIndex));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportIapRespCodeBlgSvc()
    {
        reportEvent("IAPRESPCODEBLGSVC", null);
    }

    public void reportIapRespCodeRspHndlrOk()
    {
        reportEvent("IAPRESPCODERSPHNDLROK", null);
    }

    public void reportIapRespCodeRspHndlrFail(String err)
    {
        reportErrorEvent("IAPRESPCODERSPHNDLRFAIL", err);
    }

    public void reportIapCheckBlg()
    {
        reportEvent("IAPCHECKBLG", null);
    }

    public void reportIapCheckBlgRspHndlrOk()
    {
        reportEvent("IAPCHECKBLGRSPHNDLROK", null);
    }

    public void reportIapCheckBlgRspHndlrFail(String err)
    {
        reportErrorEvent("IAPCHECKBLGRSPHNDLRFAIL", err);
    }

    public void reportIapReqPurch(String productId)
    {
        reportKeyValueEvent("IAPREQPURCH", "productId", productId);
    }

    public void reportIapReqPurchGooglFail(String err)
    {
        reportErrorEvent("IAPREQPURCHGOOGLFAIL", err);
    }

    public void reportIapReqPurchRspHndlrOk()
    {
        reportEvent("IAPREQPURCHRSPHNDLROK", null);
    }

    public void reportIapReqPurchRspHndlrFail(String err)
    {
        reportErrorEvent("IAPREQPURCHRSPHNDLRFAIL", err);
    }

    public void reportIapReqPurchAnd2PostOk()
    {
        reportEvent("IAPREQPURCHAND2POSTOK", null);
    }

    public void reportIapReqPurchAnd2PostFail(String err)
    {
        reportErrorEvent("IAPREQPURCHAND2POSTFAIL", err);
    }

    public void reportIapReqPurchAnd2PreOk()
    {
        reportEvent("IAPREQPURCHAND2PREOK", null);
    }

    public void reportIapReqPurchAnd2PreFail(String err)
    {
        reportErrorEvent("IAPREQPURCHAND2PREFAIL", err);
    }

    public void reportIapReqPurchGooglOk(long requestId)
    {
        reportRequestIdEvent("IAPREQPURCHGOOGLOK", requestId);
    }

    public void reportIapConfReq(long requestId)
    {
        reportRequestIdEvent("IAPCONFREQ", requestId);
    }

    public void reportIapPurchInfo(long requestId)
    {
        reportRequestIdEvent("IAPPURCHINFO", requestId);
    }

    public void reportIapRestoreTrans(long requestId)
    {
        reportRequestIdEvent("IAPRESTORETRANS", requestId);
    }

    /**
     * Shared by the failure events: wraps the error text under "err". org.json's put drops a null
     * value, so a null err sends no err key.
     */
    private void reportErrorEvent(String eventName, String err)
    {
        try
        {
            reportEvent(eventName, new JSONObject().put("err", err));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Same pattern as reportErrorEvent, with the text under "msg".
     */
    private void reportMsgEvent(String eventName, String msg)
    {
        try
        {
            reportEvent(eventName, new JSONObject().put("msg", msg));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Wraps a numeric request id under "requestId" for the purchase-request, confirmation,
     * purchase-info and restore events.
     */
    private void reportRequestIdEvent(String eventName, long requestId)
    {
        try
        {
            reportEvent(eventName, new JSONObject().put("requestId", requestId));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Used by the transaction success and cancel events to send transactionId and sku together.
     */
    private void reportTransactionEvent(String eventName, String transactionId, String sku)
    {
        try
        {
            reportEvent(eventName, new JSONObject().put("transactionId", transactionId).put("sku", sku));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Sends a single caller-named field. The event names IAPNOTIFY and IAPREQPURCH use it with
     * notifyId and productId.
     */
    private void reportKeyValueEvent(String eventName, String key, String value)
    {
        try
        {
            reportEvent(eventName, new JSONObject().put(key, value));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Failure variant of reportTransactionEvent; it adds err alongside transactionId and sku.
     */
    private void reportTransactionErrorEvent(String eventName, String transactionId, String sku, String err)
    {
        try
        {
            reportEvent(eventName, new JSONObject().put("transactionId", transactionId).put("err", err).put("sku", sku));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Walks BillingItem to its nested ItemData id. A missing item or missing nested data gives ""
     * so the sku key is still present.
     */
    private static String getItemId(BillingItem itm)
    {
        if (itm == null)
        {
            return "";
        }
        ItemData subItm = itm.getItem();
        if (subItm == null)
        {
            return "";
        }
        return subItm.getId();
    }

    /**
     * Reads nested JSON: the response text's developerPayload string is parsed again as JSON, and
     * its "i" object gives amt from "d" and sku from "s". For example, a developerPayload holding
     * {"i":{"d":"100","s":"x"}} sends amt "100", sku "x". A missing key throws JSONException,
     * which is logged, and no event is sent.
     */
    public void reportIabConsumeStart(String responseData)
    {
        try
        {
            JSONObject leveItm = new JSONObject(responseData);
            JSONObject payload = new JSONObject(leveItm.getString("developerPayload"));
            JSONObject itm = payload.getJSONObject("i");

            reportEvent("IABCONSUMESTART", new JSONObject().put("amt", itm.getString("d")).put("sku", itm.getString("s")));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Same parsing as reportIabConsumeStart, reported as the success event.
     */
    public void reportIabConsumeSuccess(String responseData)
    {
        try
        {
            JSONObject leveItm = new JSONObject(responseData);
            JSONObject payload = new JSONObject(leveItm.getString("developerPayload"));
            JSONObject itm = payload.getJSONObject("i");

            reportEvent("IABCONSUMESUCCESS", new JSONObject().put("amt", itm.getString("d")).put("sku", itm.getString("s")));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /**
     * Same parsing as reportIabConsumeStart, reported as the failure event. An unparsable response
     * means no failure event is recorded.
     */
    public void reportIabConsumeFail(String responseData)
    {
        try
        {
            JSONObject leveItm = new JSONObject(responseData);
            JSONObject payload = new JSONObject(leveItm.getString("developerPayload"));
            JSONObject itm = payload.getJSONObject("i");

            reportEvent("IABCONSUMEFAIL", new JSONObject().put("amt", itm.getString("d")).put("sku", itm.getString("s")));
        }
        catch (JSONException e)
        {
            DebugLog.logErrorWithThrowable("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    public void reportReceiptSent()
    {
        reportEvent("RECEIPTSENT", null);
    }

    public void reportReceiptReceived()
    {
        reportEvent("RECEIPTRECEIVED", null);
    }
}
