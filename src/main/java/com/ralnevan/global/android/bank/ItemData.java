package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.util.TunnelJson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class containing metadata about an item.
 * <P/>
 * You can get the data about items using {@link Inventory} APIs.
 * <P/>
 * To configure payments go to {@link BillingItem}.
 *
 */
public final class ItemData implements TunnelTransmittable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * String fields start empty rather than null, so the getters return "" for anything never set.
     */
    String mId = "";
    String mName = "";

    String mOriginPriceLabel = "";
    double mOriginPrice = 0.0;
    int mPrice = 0;
    String mOriginCurrencyLabel = "";

    String mLongDescription = "";
    String mImageUrl = "";
    boolean mItemForCash = false;

    String mCurrency = "";

    /**
     * Unique identifier.
     * @return id unique id string of the item
     */
    public final String getId() {
        // getId and getItemId read the same field, and both setters write it.
        return mId;
    }

    /**
     * Unique identifier.
     * @return unique id string of the item
     */
    public final String getItemId() {
        return mId;
    }

    /**
     * Unique identifier.
     *
     * @param id unique id string of the item
     */
    public final void setId(String id) {
        mId = id;
    }

    /**
     * Unique identifier.
     *
     * @param id unique id string of the item
     */
    public final void setItemId(String id) {
        mId = id;
    }

    /**
     * Name of the item
     * @return name of the item
     */
    public final String getName() {
        return mName;
    }

    /**
     * Name of the item
     * @param name name of the item
     */
    public final void setName(final String name) {
        mName = name;
    }

    /**
     * Gets the price of the item.
     *
     * @return price of the item (as int)
     */
    public final int getPrice() {
        return mPrice;
    }

    /**
     * Sets the price of the item.
     * @param price price of the item
     */
    public final void setPrice(final int price) {
        mPrice = price;
    }

    /**
     * Gets the long description text.
     *
     * @return description of the item
     */
    public final String getLongDescription() {
        return mLongDescription;
    }

    /**
     * Setter for the long description text.
     *
     * @param longDescription string description of the item
     */
    public final void setLongDescription(final String longDescription) {
        mLongDescription = longDescription;
    }

    /**
     * Gets the item's image url.
     *
     * @return string url
     */
    public final String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Sets the item's image url.
     * 
     * @param imageUrl
     *            image url string
     */
    public final void setImageUrl(final String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * Label for the price of item in game's original currency.
     *
     * @return display formatted string
     */
    public final String getOriginPriceLabel() {
        return mOriginPriceLabel;
    }

    /**
     * Label for the price of item in game's original currency.
     *
     * @param priceLabel display formatted string
     */
    public final void setOriginPriceLabel(String priceLabel) {
        mOriginPriceLabel = priceLabel;
    }

    /**
     * Gets the price in game provided currency.
     *
     * @return value in origin currency
     */
    public final double getOriginPrice() {
        return mOriginPrice;
    }

    /**
     * Sets the price in game provided currency.
     *
     * @param price value in origin currency
     */
    public final void setOriginPrice(double price) {
        mOriginPrice = price;
    }

    /**
     * Gets display formatted origin currency label
     *
     * @return string
     */
    public final String getOriginCurrencyLabel() {
        return mOriginCurrencyLabel;
    }

    /**
     * Sets display formatted title for origin currency
     *
     * @param label display formatted origin currency amount
     */
    public final void setOriginCurrencyLabel(String label) {
        mOriginCurrencyLabel = label;
    }

    /**
     * Gets the item for cash flag
     *
     * @return boolean
     */
    public final boolean getItemForCash() {
        return mItemForCash;
    }

    /**
     * Sets the item for cash flag
     *
     * @param isItemForCash boolean value
     */
    public final void setItemForCash(boolean isItemForCash) {
        mItemForCash = isItemForCash;
    }

    /**
     * Gets the currency for item, if any.
     *
     * @return string currency code
     */
    public final String getCurrency() {
        return mCurrency;
    }

    /**
     * Sets the currency for item, if any.
     *
     * @param currency string kind of currency
     */
    public final void setCurrency(String currency) {
        mCurrency = currency;
    }

    public static ItemData createFromJson(JSONObject json) throws JSONException {
        ItemData item = new ItemData();
        item.setFromJson(json);
        return item;
    }

    /**
     * id is required. name, description and imageUrl fall back to empty strings. Currency, the
     * cash flag and the origin fields are not read here and keep their current values.
     */
    public final void setFromJson(JSONObject json) throws JSONException {
        mId = json.getString("id");
        mName = json.optString("name", "");
        mLongDescription = json.optString("description", "");
        mImageUrl = json.optString("imageUrl", "");
        // the price may arrive either as a String or as an Integer
        Object value = json.opt(json.has("value")? "value" : json.has("price")? "price" : "NOT_FOUND");
        if (value != null && value instanceof String) {
            // A non-numeric string throws NumberFormatException, which is unchecked and so is not
            // caught by JSONException handlers.
            mPrice = Integer.parseInt((String) value);
        } else if (value instanceof Number) {
            // A Long or a Double is cut to its int value; a missing price leaves the price as it
            // was.
            mPrice = ((Number) value).intValue();
        }
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            json.put("name", getName());
            // Written under "price" only, which setFromJson also accepts, so this JSON can be read
            // back.
            json.put("price", getPrice());
            json.put("description", getLongDescription());
            json.put("imageUrl", getImageUrl());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public final void updateWithJsonObjectFromTunnel(JSONObject json) {
        try {
            // Tunnel data names the id "itemId". It is copied to the ID key before parsing, with a
            // missing itemId becoming an empty string. The incoming JSON object is modified in
            // place.
            json.put(User.Field.ID.getKey(), json.optString("itemId"));
            this.setFromJson(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public final String toJsonStringForTunnel() {
        return TunnelJson.wrapDelayedFactory("ItemData", this.toJson());
    }
}
