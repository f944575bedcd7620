package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DebugLog;

import java.util.List;

/**
 * Inventory class contains methods for fetching items using Ralnevan API.
 *
 */
@PublicAPI
public final class Inventory {
    /**
     * Stays null until the implementation class registers itself. If that class is absent, the
     * calls below throw NullPointerException.
     */
    private static InventoryApi sDelegate;

    // loads the implementation class, which registers itself through setDelegate
    static {
        try {
            // Loading this class by name runs its static initialiser, which sets the delegate.
            Class.forName("com.ralnevan.global.android.bank.ASCItemService");
        } catch (ClassNotFoundException e) {
            DebugLog.logWarning("Inventory", "Not implemented" + ": " + e);
        }
    }

    static void setDelegate(final InventoryApi delegate) {
        sDelegate = delegate;
    }

    // **************************************************
    // Public Class Methods
    // **************************************************

    /**
     * Callback interface that will define what to do when a {@link #getItemForId} finishes.
     *
     */
    @PublicAPI
    public interface IGetItemForIdCallback {
        void onComplete(final SimpleAPIStatus status,
                        final Error error,
                        final ItemData item);
    }

    /**
     * Gets a specific item.
     *
     * @param itemId unique id of item
     * @param callback completion callback
     */
    public static void getItemForId(final String itemId, final IGetItemForIdCallback callback) {
        // Results arrive only through the callback.
        sDelegate.getItemForId(itemId, callback);
    }

    /**
     * Callback interface that will define what to do when a {@link #getItemsForIds} finishes.
     *
     */
    @PublicAPI
    public interface IGetItemsForIdsCallback {
        void onComplete(final SimpleAPIStatus status,
                        final Error error,
                        final List<ItemData> items);
    }

    /**
     * Gets a list of items.
     *
     * @param itemIds list of unique ids of items
     * @param callback completion callback
     */
    public static void getItemsForIds(final List<String> itemIds, final IGetItemsForIdsCallback callback) {
        // The list is handed to the delegate as given; any handling of duplicate or empty lists
        // happens there.
        sDelegate.getItemsForIds(itemIds, callback);
    }

}
