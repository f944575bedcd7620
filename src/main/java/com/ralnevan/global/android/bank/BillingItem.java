/*
 * Pairs an ItemData with a quantity and reads and writes that pair as a JSON object with "item"
 * and "quantity" keys. The same JSON goes to the tunnel wrapped under the "BillingItem" name.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelJson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent an item and quantity that can be transacted between a player & vendor (e.g. pay for 2 health potions).
 */
public class BillingItem implements TunnelTransmittable, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private ItemData mItem;
    /**
     * Starts at 1 so that an item built without a quantity counts once.
     */
    private int mQuantity = 1;

    public ItemData getItem() {
        return mItem;
    }

    public void setItem(ItemData item) {
        mItem = item;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public static BillingItem createFromJson(JSONObject json) throws JSONException {
        BillingItem item = new BillingItem();
        item.setFromJson(json);
        return item;
    }

    public void setFromJson(JSONObject json) throws JSONException {
        JSONObject itemJson = json.getJSONObject("item");
        ItemData item = ItemData.createFromJson(itemJson);
        setItem(item);
        // An absent quantity falls back to 1, while a missing "item" object throws JSONException.
        int quantity = json.optInt("quantity", 1);
        setQuantity(quantity);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("item", getItem().toJson());
            json.put("quantity", getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the same ItemData
            // instance; any failure returns null.
            return super.clone();
        } catch (Exception e) {
            // ignore this error
            return null;
        }
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject json) {
        try {
            setFromJson(json);
        } catch (JSONException e) {
            // Tunnel updates turn JSONException into an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelJson.wrapDelayedFactory("BillingItem", this.toJson());
    }
}
