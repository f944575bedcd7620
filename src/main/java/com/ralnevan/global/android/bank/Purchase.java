package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 *Purchase API. Every method reports COMMON_APIMETHOD_NOT_SUPPORTED through its callback.
 *This class is private.
 */
@PrivateAPI
public final class Purchase {
	/**
	 * Arguments are never read. The callback runs at once on the caller's thread with an error and
	 * a null transaction. A null callback therefore throws NullPointerException.
	 */
	public static void createTransactionForItem(Activity mainActivity, ItemData itemData, int quantity, String productDetailForMessag,
			ICreateTransactionCallback callback) {
		callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
	}

	/**
	 * Ignores the transaction and item id. It reports the same not-supported error synchronously,
	 * with no closed transaction.
	 */
	public static void closeTransaction(Transaction transaction,
			String kreditItemId, ICloseTransactionCallback callback) {
		callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
	}

	/**
	 * Uses CancelableAPIStatus.error rather than SimpleAPIStatus, because
	 * IContinueTransactionCallback takes the cancelable status type. It never reports cancel.
	 */
	public static void continueTransaction(Activity mainActivity,
			Transaction pendingTransaction,
			IContinueTransactionCallback callback) {
		callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
	}

	/**
	 * Always fails synchronously. Nothing is cancelled and the pending transaction is left
	 * untouched.
	 */
	public static void cancelTransaction(Transaction pendingTransaction,
			ICancelTransactionCallback callback) {
		callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
	}

	/**
	 * The id is not checked, so an empty or null id gets the same not-supported error.
	 */
	public static void getTransaction(String transactionId,
			IGetTransactionCallback callback) {
		callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
	}

	/**
	 * The callback gets a null list, not an empty one, so callers must null-check before
	 * iterating.
	 */
	public static void getUnfinishedItemTransactions(
			IGetUnfinishedItemTransactionsCallback callback) {
		callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
	}
	
	/**
	 * Same behaviour as the other methods: an immediate error and a null transaction.
	 */
	public static void openTransaction(Transaction transactionId, IOpenTransactionCallback callback) {
			callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
	}

	
	/**
	 * Callback interface to be used in openTransaction
	*/
	@PrivateAPI
	public static interface IOpenTransactionCallback { 
		/**
		 * @param status Status of the asynchronous call. Could be either SimpleAPIStatus.success or SimpleAPIStatus.error
		 * @param error Error object, which could be null
		 * @param openedTransaction Opened transaction
		 */
		void onComplete(SimpleAPIStatus status, Error error, Transaction openedTransaction);
	}
	
	
	/**
	 * Callback interface to be used in createTransactionForItem
	*/
	@PrivateAPI
	public static interface ICreateTransactionCallback { 
		/**
		 * @param status Status of the asynchronous call. Could be either SimpleAPIStatus.success or SimpleAPIStatus.error
		 * @param error Error object, which could be null
		 * @param transaction Created transaction
		 */
		void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
	}

	/**
	 * Callback interface to be used in closeTransaction
	 */
	@PrivateAPI
	public interface ICloseTransactionCallback {
		/**
		 * @param status Status of the asynchronous call. Could be either SimpleAPIStatus.success or SimpleAPIStatus.error
		 * @param error Error object, which could be null
		 * @param closedTransaction Closed transaction
		 */
		void onComplete(SimpleAPIStatus status, Error error, Transaction closedTransaction);
	}

	/**
	 * Callback interface to be used in continueTransaction
	 */
    @PrivateAPI
	public interface IContinueTransactionCallback {
		/**
		 * @param status Status of the asynchronous call. Could be either CancelableAPIStatus.success or CancelableAPIStatus.error
		 * @param error Error object, which could be null
		 * @param continuedTransaction Continued transaction
		 */
		void onComplete(CancelableAPIStatus status, Error error, Transaction continuedTransaction);
	}

	/**
	 * Callback interface to be used in cancelTransaction
	 */
    @PrivateAPI
	public interface ICancelTransactionCallback {
		/**
        * @param status Status of the asynchronous call. Could be either SimpleAPIStatus.success or SimpleAPIStatus.error
        * @param error Error object, which could be null
        * @param cancelledTransaction Canceled transaction
		*/
		void onComplete(SimpleAPIStatus status, Error error, Transaction cancelledTransaction);
	}

	/**
	 * Callback interface to be used in getTransaction
	 */
    @PrivateAPI
	public interface IGetTransactionCallback {
		/**
        * @param status Status of the asynchronous call. Could be either SimpleAPIStatus.success or SimpleAPIStatus.error
        * @param error Error object, which could be null
        * @param resultTransaction Transaction with the specified id
		*/
		void onComplete(SimpleAPIStatus status, Error error, Transaction resultTransaction);
	}

	/**
	 * Callback interface to be used in getUnfinishedItemTransactions
	 */
    @PrivateAPI
	public interface IGetUnfinishedItemTransactionsCallback {
		/**
        * @param status Status of the asynchronous call. Could be either SimpleAPIStatus.success or SimpleAPIStatus.error
        * @param error Error object, which could be null
        * @param resultTransactionList List of unfinished transactions
		*/
		void onComplete(SimpleAPIStatus status, Error error,
				List<Transaction> resultTransactionList);
	}

	/**
	 * Callback interface delivering a list of pending transactions
	 */
    @PrivateAPI
	public interface IGetPendingTransactionsCallback {
		/**
        * @param status Status of the asynchronous call. Could be either SimpleAPIStatus.success or SimpleAPIStatus.error
        * @param error Error object, which could be null
        * @param pendingTransactionList List of pending transactions
		*/
		void onComplete(SimpleAPIStatus status, Error error,
				List<String> pendingTransactionList);
	}
}
