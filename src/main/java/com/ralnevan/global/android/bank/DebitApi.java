/*
 * Declares the debit operations on bank transactions: creating one for an item, resuming a pending
 * one, fetching one by id, and moving one to the cancel, close, open or authorized state. Each
 * method reports its outcome asynchronously through a callback type nested in Debit. Creating and
 * continuing take an Activity because DebitImpl runs them through a web flow; the rest take only a
 * transaction or its id.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.bank.Debit.IAuthorizeTransactionCallback;
import com.ralnevan.global.android.bank.Debit.ICancelTransactionCallback;
import com.ralnevan.global.android.bank.Debit.ICloseTransactionCallback;
import com.ralnevan.global.android.bank.Debit.IContinueTransactionCallback;
import com.ralnevan.global.android.bank.Debit.ICreateTransactionForItemCallback;
import com.ralnevan.global.android.bank.Debit.IGetTransactionCallback;
import com.ralnevan.global.android.bank.Debit.IOpenTransactionCallback;

public interface DebitApi {

	void createTransactionForItem(final Activity mainActivity,
			final ItemData purchaseData, final int quantity,
			final String transactionComment,
			final ICreateTransactionForItemCallback callback);

	/**
	 * DebitImpl resumes using only the id, comment and first billing item of pendingTransaction.
	 */
	void continueTransaction(final Activity mainActivity,
			Transaction pendingTransaction,
			final IContinueTransactionCallback callback);

	void getTransaction(String transactionId,
			final IGetTransactionCallback callback);

	void cancelTransaction(Transaction transaction,
			final ICancelTransactionCallback callback);

	void closeTransaction(Transaction transaction,
			final ICloseTransactionCallback callback);

	void openTransaction(Transaction transaction,
			final IOpenTransactionCallback callback);

	void authorizeTransaction(Transaction transaction,
			final IAuthorizeTransactionCallback callback);

}
