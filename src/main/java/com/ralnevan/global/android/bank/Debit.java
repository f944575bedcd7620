package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

/**
 * Debit API methods for {@link #createTransaction}.
 * 
 */
@PublicAPI
public final class Debit {
    /**
     * Stays null until the implementation class registers itself. If that class is absent, every
     * call below throws NullPointerException.
     */
    private static DebitApi sDelegate;

    // loads the implementation class, which registers itself through setDelegate
    static {
        try {
            // Loading this class by name runs its static initialiser, which is where the delegate
            // gets set.
            Class.forName("com.ralnevan.global.android.bank.DebitImpl");
        } catch (ClassNotFoundException e) {
            DebugLog.logWarning("Debit", "Not implemented" + ": " + e);
        }
    }

    static void setDelegate(final DebitApi delegate) {
        sDelegate = delegate;
    }

    // **************************************************
    // Public Class Methods
    // **************************************************

    /**
     * Callback interface that will define what to do when a {@link #createTransaction} finishes.
     * 
     */
    @PublicAPI
    public interface ICreateTransactionCallback {
        void onComplete(final CancelableAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Create a transaction for an item.
     * 
     * @param item
     *            the item for which to create a transaction
     * @param metadata
     *            data to associate with the transaction
     * @param callback
     *            completion callback
     */
    public static void createTransaction(final Activity activity, final BillingItem item,
        final String metadata, final ICreateTransactionCallback callback) {
        // Unwraps the BillingItem into its item and quantity, then passes the result straight
        // through to the caller's callback.
        createTransactionForItem(activity, item.getItem(), item.getQuantity(), metadata,
            new ICreateTransactionForItemCallback() {

                @Override
                public final void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
                    callback.onComplete(status, error, transaction);
                }

            });
    }

    /**
     * Callback interface that will define what to do when a {@link #createTransactionForItem} finishes.
     * 
     */
    @PublicAPI
    public interface ICreateTransactionForItemCallback {
        void onComplete(final CancelableAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Create a transaction for an item.
     * 
     * @param item
     *            the item for which to create a transaction
     * @param quantity
     *            quantity
     * @param metadata
     *            data to associate with the transaction
     * @param callback
     *            completion callback
     */
    public static void createTransactionForItem(final Activity activity, final ItemData item, final int quantity,
        final String metadata, final ICreateTransactionForItemCallback callback) {
        sDelegate.createTransactionForItem(activity, item, quantity, metadata, callback);

    }

    /**
     * Callback interface that will define what to do when a {@link #continueTransaction} finishes.
     * 
     */
    @PublicAPI
    public interface IContinueTransactionCallback {
        void onComplete(final CancelableAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Continue a transaction.
     * 
     * @param transaction
     *            the transaction to continue
     * @param callback
     *            completion callback
     */
    public static void continueTransaction(final Activity activity, final Transaction transaction,
        final IContinueTransactionCallback callback) {
        sDelegate.continueTransaction(activity, transaction, callback);
    }

    /**
     * Continue a transaction.
     * 
     * @param transactionId
     *            id of the transaction to continue
     * @param callback
     *            completion callback
     */
    public static void continueTransaction(final Activity activity, final String transactionId, final IContinueTransactionCallback callback) {
        // The id overloads first fetch the Transaction, then call the object-based overload. A
        // failed lookup goes straight to the callback with a null transaction.
        getTransaction(transactionId, new IGetTransactionCallback() {

            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    continueTransaction(activity, transaction, callback);
                } else {
                    // The lookup reports a SimpleAPIStatus, but this callback takes a
                    // CancelableAPIStatus, so any lookup failure is reported as error.
                    callback.onComplete(CancelableAPIStatus.error, error, null);
                }
            }
        });
    }

    /**
     * Callback interface that will define what to do when a {@link #cancelTransaction} finishes.
     * 
     */
    @PublicAPI
    public interface ICancelTransactionCallback {
        void onComplete(final SimpleAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Cancel a transaction.
     * 
     * @param transaction
     *            the transaction to cancel
     * @param callback
     *            completion callback
     */
    public static void cancelTransaction(final Transaction transaction, final ICancelTransactionCallback callback) {
        sDelegate.cancelTransaction(transaction, callback);
    }

    /**
     * Cancel a transaction.
     * 
     * @param transactionId
     *            id of the transaction to cancel
     * @param callback
     *            completion callback
     */
    public static void cancelTransaction(final String transactionId, final ICancelTransactionCallback callback) {
        getTransaction(transactionId, new IGetTransactionCallback() {

            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    cancelTransaction(transaction, callback);
                } else {
                    // Passes the lookup status and error through unchanged.
                    callback.onComplete(status, error, null);
                }
            }
        });
    }

    /**
     * Callback interface that will define what to do when a {@link #getTransaction} finishes.
     * 
     */
    @PublicAPI
    public interface IGetTransactionCallback {
        void onComplete(final SimpleAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Get transaction info for a given transaction.
     * 
     * @param transactionId
     *            id of the transaction.
     * @param callback
     *            completion callback
     */
    public static void getTransaction(final String transactionId, final IGetTransactionCallback callback) {
        sDelegate.getTransaction(transactionId, callback);
    }

    /**
     * Callback interface that will define what to do when a {@link #openTransaction} finishes.
     * 
     */
    @PublicAPI
    public interface IOpenTransactionCallback {
        void onComplete(final SimpleAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Open a transaction.
     * 
     * @param transaction
     *            the transaction to open
     * @param callback
     *            completion callback
     */
    public static void openTransaction(final Transaction transaction, final IOpenTransactionCallback callback) {
        sDelegate.openTransaction(transaction, callback);
    }

    /**
     * Open a transaction.
     * 
     * @param transactionId
     *            id of the transaction to open
     * @param callback
     *            completion callback
     */
    public static void openTransaction(final String transactionId, final IOpenTransactionCallback callback) {
        getTransaction(transactionId, new IGetTransactionCallback() {

            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    openTransaction(transaction, callback);
                } else {
                    // Passes the lookup status and error through unchanged.
                    callback.onComplete(status, error, null);
                }
            }
        });
    }

    /**
     * Callback interface that will define what to do when a {@link #closeTransaction} finishes.
     * 
     */
    @PublicAPI
    public interface ICloseTransactionCallback {
        void onComplete(final SimpleAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Close a transaction.
     * 
     * @param transaction
     *            the transaction to close
     * @param callback
     *            completion callback
     */
    public static void closeTransaction(final Transaction transaction, final ICloseTransactionCallback callback) {
        sDelegate.closeTransaction(transaction, callback);
    }

    /**
     * Close a transaction.
     * 
     * @param transactionId
     *            id of the transaction to close
     * @param callback
     *            completion callback
     */
    public static void closeTransaction(final String transactionId, final ICloseTransactionCallback callback) {
        getTransaction(transactionId, new IGetTransactionCallback() {

            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                if (status == SimpleAPIStatus.success) {
                    closeTransaction(transaction, callback);
                } else {
                    // Passes the lookup status and error through unchanged.
                    callback.onComplete(status, error, null);
                }
            }
        });
    }

    /**
     * Callback interface that will define what to do when a {@link #authorizeTransaction} finishes.
     * 
     */
    @PublicAPI
    public interface IAuthorizeTransactionCallback {
        void onComplete(final SimpleAPIStatus status, final Error error, final Transaction transaction);
    }

    /**
     * Authorize a transaction.
     * 
     * @param transaction
     *            the transaction to authorize
     * @param callback
     *            completion callback
     */
    public static void authorizeTransaction(final Transaction transaction, final IAuthorizeTransactionCallback callback) {
        // Unlike the other operations, authorize has no overload that takes an id.
        sDelegate.authorizeTransaction(transaction, callback);
    }

}
