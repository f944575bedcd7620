/*
 * Declares lookups of inventory items by a single id or a list of ids, each answered
 * asynchronously through a callback.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank.Inventory.IGetItemForIdCallback;
import com.ralnevan.global.android.bank.Inventory.IGetItemsForIdsCallback;

import java.util.List;

public interface InventoryApi {

	void getItemForId(String itemId, final IGetItemForIdCallback callback);
	
	void getItemsForIds(List<String> itemIds, final IGetItemsForIdsCallback callback);

}
