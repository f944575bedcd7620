/*
 * Implements the debit operations in two ways: creating and continuing a transaction go through a
 * web flow that returns transaction fields, while fetching a transaction and changing its state go
 * through OAuth-signed REST requests under bank/debit/@app/. Each public method checks its
 * arguments first and reports bad input to its callback at once, before any request is made. The
 * internal DebitCallback and TransactionCallback adapters turn results into the status, error and
 * transaction triple of the public callbacks. State changes also report success or failure to one
 * lazily started analytics manager, held in a static field and shared by all calls.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.Debit.IAuthorizeTransactionCallback;
import com.ralnevan.global.android.bank.Debit.ICancelTransactionCallback;
import com.ralnevan.global.android.bank.Debit.ICloseTransactionCallback;
import com.ralnevan.global.android.bank.Debit.IContinueTransactionCallback;
import com.ralnevan.global.android.bank.Debit.ICreateTransactionForItemCallback;
import com.ralnevan.global.android.bank.Debit.IGetTransactionCallback;
import com.ralnevan.global.android.bank.Debit.IOpenTransactionCallback;
import com.ralnevan.global.android.http.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DebitImpl implements DebitApi {
	
	static {
		// Registers a new instance as the Debit delegate when this class is first initialized.
		Debit.setDelegate(new DebitImpl());
	}
	
	/**
	 * Null until getAnalyticsManager first runs; after that the same manager serves every
	 * state-change report.
	 */
	private static IBankAnalyticsManager analyticsManager;
	
	public static IBankAnalyticsManager getAnalyticsManager() {
		if (analyticsManager == null) {
			// The manager is created with analytics disabled and started exactly once, on
			// creation; later calls return the started instance unchanged.
			analyticsManager = BankAnalyticsFactory.getInstance().createAnalyticsManager(false);
			analyticsManager.start();
		}
		return analyticsManager;
	}

	public final void createTransactionForItem(final Activity mainActivity,
			final ItemData itemData, final int quantity,
			final String transactionComment,
			final ICreateTransactionForItemCallback callback) {
		
		// A null item is reported as an invalid argument at once, without opening the web flow.
		if (itemData == null) {
			callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
			return;
		}
		// A null transaction id means no transactionId parameter is sent, so the web flow begins a
		// new transaction rather than resuming one.
		openDebitWeb(mainActivity, itemData, quantity, transactionComment, null, new DebitCallback() {
			
			public void onSuccess(Transaction transaction) {
				callback.onComplete(CancelableAPIStatus.success, null, transaction);
			}
			
			public void onError(Error error) {
				callback.onComplete(CancelableAPIStatus.error, error, null);
			}
	
			public void onCancel() {
				callback.onComplete(CancelableAPIStatus.cancel, null, null);
			}
		});
	}

	public final void continueTransaction(final Activity mainActivity,
			Transaction pendingTransaction,
			final IContinueTransactionCallback callback) {
		
		// Each check below ends the call with an invalid-argument error before anything is shown,
		// so openDebitWeb always receives a non-empty id and a non-null item.
		if (pendingTransaction == null) {
			callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
			return;
		}

		String transactionId = pendingTransaction.getId();
		if (transactionId == null || "".equals(transactionId)) {
			callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
			return;
		}
		
		final String transactionComment = pendingTransaction.getComment();
		
		// A null or empty item list is rejected, because the item and quantity to resume are taken
		// from the first entry.
		List<BillingItem> billingItems = pendingTransaction.getItems();
		if (billingItems == null || billingItems.size() == 0) {
			callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
			return;
		}
		
		// Only the first billing item is used. For items [A with quantity 3, B with quantity 1],
		// the flow resumes with A and quantity 3, and B is ignored.
		BillingItem firstBillingItem = billingItems.get(0);
		if (firstBillingItem == null) {
			callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
			return;
		}
		
		ItemData dbItem = firstBillingItem.getItem();
		if (dbItem == null) {
			callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
			return;
		}
		
		final int quantity = firstBillingItem.getQuantity();

		// Passing the existing id makes openDebitWeb add a transactionId parameter, which turns
		// this into a continuation of that transaction.
		openDebitWeb(mainActivity, dbItem, quantity, transactionComment, transactionId, new DebitCallback() {
			
			public void onSuccess(Transaction transaction) {
				callback.onComplete(CancelableAPIStatus.success, null, transaction);
			}
			
			public void onError(Error error) {
				callback.onComplete(CancelableAPIStatus.error, error, null);
			}
	
			public void onCancel() {
				callback.onComplete(CancelableAPIStatus.cancel, null, null);
			}
		});
	}
	
	/**
	 * Builds the parameters for the DEBIT web action and converts its three-way result into the
	 * DebitCallback. A dismiss becomes onCancel, an error is passed on unchanged, and a success
	 * builds the transaction locally. Any other status calls no callback.
	 */
	private void openDebitWeb(Activity mainActivity, final ItemData item, final int quantity, final String comment, String transactionId, final DebitCallback callback) {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", item.getId());
		paramsMap.put("name", item.getName());
		// The price and quantity are sent as their String.valueOf text; for example, a quantity of
		// 3 is sent as "3".
		paramsMap.put("price", String.valueOf(item.getPrice()));
		paramsMap.put("quantity", String.valueOf(quantity));
		
		// The transactionId key is added only for a non-empty id, so null and "" both mean a new
		// transaction.
		if (transactionId != null && !"".equals(transactionId)) {
			paramsMap.put("transactionId", transactionId);
		}	
		
		RalnevanWebManager.show(mainActivity, RalnevanWebManager.Action.DEBIT, paramsMap, new RalnevanWebManager.ResultCallback() {
			
			public void onResult(DismissableAPIStatus status, Error error, HashMap<String, String> data) {

				if (status == DismissableAPIStatus.dismiss) {					
					callback.onCancel();
				} else if (status == DismissableAPIStatus.error) {					
					callback.onError(error);
				} else if (status == DismissableAPIStatus.success) {
					// On success the transaction is assembled from the returned id, published and
					// updated values together with the item, quantity and comment passed in, with
					// no fetch from the server.
					String transactionId = data.get("transactionId");
					String published = data.get("published");
					String updated = data.get("updated");

					Transaction transaction = new Transaction();
					transaction.setId(transactionId);
					transaction.setComment(comment);
					
					List<BillingItem> items = new ArrayList<BillingItem>();
					BillingItem billingItem = new BillingItem();
					billingItem.setItem(item);
					billingItem.setQuantity(quantity);
					items.add(billingItem);
					transaction.setItems(items);
					
					transaction.setPublished(published);
					transaction.setUpdated(updated);

					// The state is set to authorized directly, without being read from the result
					// data.
					transaction.setState(Transaction.TransactionState.STATE_AUTHORIZED);
					
					callback.onSuccess(transaction);
				}
			}
		});
	}


	public final void getTransaction(String transactionId, final IGetTransactionCallback callback) {	
		// A null or empty id is reported as an invalid argument before any client is created.
		if (transactionId == null || "".equals(transactionId)) {
			callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
			return;
		}

		DebugLog.logDebug("DebitImpl", "getTransaction - start");
		// For the id "t1", the path becomes bank/debit/@app/t1 followed by the fields query, which
		// asks for the id, items, comment, state, published and updated fields.
		String urlPath = "bank/debit/@app/" + transactionId + "?fields=id,items,comment,state,published,updated";
		
		OAuthHttpClient oauthClient;
		try {
			// A credentials configuration failure ends the call with
			// BANK_ERROR_INVALID_CREDENTIALS, and no request is sent.
			oauthClient = RalnevanImpl.getInstance().newClientFactory().createClient(2);
		} catch (InvalidCredentialsConfigurationException e) {
			DebugLog.logErrorWithThrowable("DebitImpl", "getTransaction exception:" + e, e);
			callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e), null);
			return;
		}
		
		// The base URL is built from the app configuration's second value and the app key, the
		// same way sendStateUpdate builds it.
		oauthClient.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(), Ralnevan.getInstance().getAppKey()));
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setMethod("GET");
		httpRequest.setPath(urlPath);
		
		oauthClient.signRequest(httpRequest, new BankHttpResponseHandler(oauthClient, httpRequest) {
			@Override
			public void onSuccess(JSONObject jsonResult) {
				DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getTransaction - success");
				Transaction transaction = new Transaction();
				try {
					// setFromJson throws JSONException when state, published or updated is
					// missing, and that is reported as INVALID_DATA instead of success.
					transaction.setFromJson(jsonResult);
				} catch (JSONException e) {
					DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null);
					return;
				}
				callback.onComplete(SimpleAPIStatus.success, null, transaction);
			}

			@Override
			public void onError(Error error, JSONObject jsonResult) {
				DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "getTransaction - error", error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * On a successful cancel, a BalanceUpdate notification is posted before the caller's callback
	 * runs.
	 */
	public final void cancelTransaction(Transaction transaction, final ICancelTransactionCallback callback) {
		sendStateUpdate(transaction, "cancel", new TransactionCallback() {
			public void onSuccess(Transaction transaction) {
				NotificationCenter.__private.getInstance().postNotification(Notification.__private.create("BalanceUpdate"));
				callback.onComplete(SimpleAPIStatus.success, null, transaction);
			}

			public void onError(Error error) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	} 

	/**
	 * Unlike cancel and open, a successful close posts no BalanceUpdate notification.
	 */
	public final void closeTransaction(Transaction transaction, final ICloseTransactionCallback callback) {
		sendStateUpdate(transaction, "close", new TransactionCallback() {
			public void onSuccess(Transaction transaction) {
				callback.onComplete(SimpleAPIStatus.success, null, transaction);
			}

			public void onError(Error error) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * Like cancel, a successful open posts a BalanceUpdate notification before completing.
	 */
	public final void openTransaction(Transaction transaction, final IOpenTransactionCallback callback) {
		sendStateUpdate(transaction, "open", new TransactionCallback() {
			public void onSuccess(Transaction transaction) {
				NotificationCenter.__private.getInstance().postNotification(Notification.__private.create("BalanceUpdate"));
				callback.onComplete(SimpleAPIStatus.success, null, transaction);
			}

			public void onError(Error error) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * Used by the web-flow path, which can end in success, error or user dismissal.
	 */
	public interface DebitCallback {
		void onSuccess(final Transaction transaction);
		void onError(final Error error);
		void onCancel();
	}
	
	/**
	 * Used by the REST state changes, which end only in success or error.
	 */
	public interface TransactionCallback {
		void onSuccess(final Transaction transaction);
		void onError(final Error error);
	}
	
	// PUTs the given state for the transaction and reports the result to the analytics manager
	private static void sendStateUpdate(final Transaction transaction, final String state, final TransactionCallback callback) {
		// A null transaction fails at once with an invalid-argument error, and no analytics are
		// reported.
		if (transaction == null) {
			callback.onError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
			return;
		}

		DebugLog.logDebug("DebitImpl", state + "Transaction - start");
		// The state string goes into the query, so cancel on id "t1" sends a PUT to
		// bank/debit/@app/t1?state=cancel.
		String urlPath = "bank/debit/@app/" + transaction.getId() + "?state=" + state;
		
		OAuthHttpClient oauthClient;
		try {
			// As in getTransaction, a credentials failure becomes BANK_ERROR_INVALID_CREDENTIALS,
			// with no request and no analytics report.
			oauthClient = RalnevanImpl.getInstance().newClientFactory().createClient(2);
		} catch (InvalidCredentialsConfigurationException e) {
			DebugLog.logErrorWithThrowable("DebitImpl", state + "Transaction exception:" + e, e);
			callback.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
			return;
		}
		
		oauthClient.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(), Ralnevan.getInstance().getAppKey()));
		
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setMethod("PUT");
		httpRequest.setPath(urlPath);
		
		oauthClient.signRequest(httpRequest, new BankHttpResponseHandler(oauthClient, httpRequest) {
			@Override
			public void onSuccess(JSONObject jsonResult) {
				DebugLog.logVerbose("RalnevanJsonHttpResponseHandler", state + "Transaction onSuccess " + (jsonResult == null ? "<no response>" : jsonResult.toString()));
				Transaction newTransaction = new Transaction();
				try {
					// Analytics are reported only after parsing succeeds, using the id and comment
					// returned by the server; if parsing fails, nothing is reported and
					// INVALID_DATA is returned.
					newTransaction.setFromJson(jsonResult);
					if ("open".equals(state)) {
						getAnalyticsManager().reportOpenTransactionOk(newTransaction.getId(), newTransaction.getComment());
					} else if ("cancel".equals(state)) {
						getAnalyticsManager().reportCancelTransactionOk(newTransaction.getId(), newTransaction.getComment());
					} else if ("authorized".equals(state)) {
						getAnalyticsManager().reportAuthorizeTransactionOk(newTransaction.getId(), newTransaction.getComment());
					} else {
						// Any state not matched above, which among the callers here is only close,
						// is reported as a close.
						getAnalyticsManager().reportCloseTransactionOk(newTransaction.getId(), newTransaction.getComment());
					}

				} catch (JSONException e) {
					DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", "Parse error", e);
					callback.onError(new Error(ErrorMap.INVALID_DATA, e));
					return;
				}
				callback.onSuccess(newTransaction);
			}

			@Override
			public void onError(Error error, JSONObject jsonResult) {
				DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler", state + "Transaction error " + (jsonResult == null ? "<no response>" : jsonResult.toString()), error);
				// Failure reports use the id and comment of the transaction passed in, since no
				// parsed response exists, together with the error's message.
				if ("open".equals(state)) {
					getAnalyticsManager().reportOpenTransactionFail(transaction.getId(), transaction.getComment(), error.getMessage());
				} else if ("cancel".equals(state)) {
					getAnalyticsManager().reportCancelTransactionFail(transaction.getId(), transaction.getComment(), error.getMessage());
				} else if ("authorized".equals(state)) {
					getAnalyticsManager().reportAuthorizeTransactionFail(transaction.getId(), transaction.getComment(), error.getMessage());
				} else {
					getAnalyticsManager().reportCloseTransactionFail(transaction.getId(), transaction.getComment(), error.getMessage());
				}
				callback.onError(error);
			}
		});
	}
	
	/**
	 * Uses the state string authorized, which is the value sendStateUpdate compares against to
	 * choose the authorize analytics report.
	 */
	public final void authorizeTransaction(Transaction transaction, final IAuthorizeTransactionCallback callback) {
		sendStateUpdate(transaction, "authorized", new TransactionCallback() {
			public void onSuccess(Transaction transaction) {
				callback.onComplete(SimpleAPIStatus.success, null, transaction);
			}

			public void onError(Error error) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}
	
}
