/*
 * Holds one purchasable credit entry (sku, display price, value and currency, all strings) and
 * converts it to and from JSON under either full or single-letter keys. The static getItems builds
 * an OAuth client, points it at the service root and sends a signed GET for the items path. Its
 * success handler turns each element of the response's "items" array into an instance through the
 * long-key constructor. A failed credential setup comes out of getItems itself as an unchecked
 * exception.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.http.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCreditItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sku;

    private String price;

    private String value;

    private String currency;

    public BankCreditItem() {

    }

    /**
     * The sku, value and currency keys are required and throw JSONException when absent, while the
     * price uses optString and becomes an empty string if missing; with jsonShortKeys the keys are
     * "s", "d", "v" and "c".
     */
    public BankCreditItem(final JSONObject json, final boolean jsonShortKeys) throws JSONException {
        setSku(json.getString(jsonShortKeys ? "s" : "sku"));
        setPrice(json.optString(jsonShortKeys ? "d" : "display_origin_price"));
        setValue(json.getString(jsonShortKeys ? "v" : "value"));
        setCurrency(json.getString(jsonShortKeys ? "c" : "currency"));
    }

    /**
     * Writes the same four fields under the matching keys and shortens only the sku. A longer sku
     * keeps its first and last edgeLength characters around "...": with a limit of 11, edgeLength
     * is (11-3)/2 = 4, so "abcdefghijklmnop" becomes "abcd...mnop", exactly 11 characters. With a
     * limit of 10, edgeLength is 3 and the result is 9 characters.
     */
    public JSONObject toJSON(final boolean jsonShortKeys, final int skuLimitLength) throws JSONException {
        final JSONObject json = new JSONObject();

        String limitedSku = getSku();
        if (getSku().length() > skuLimitLength) {
            final int edgeLength = (skuLimitLength - 3) / 2;

            limitedSku = limitedSku.substring(0, edgeLength)
                    + "..."
                    + limitedSku.substring(limitedSku.length() - edgeLength, limitedSku.length());
        }

        json.put(jsonShortKeys ? "s" : "sku", limitedSku);
        json.put(jsonShortKeys ? "d" : "display_origin_price", getPrice());
        json.put(jsonShortKeys ? "v" : "value", getValue());
        json.put(jsonShortKeys ? "c" : "currency", getCurrency());

        return json;
    }

    /**
     * @param sku
     *            SKU string
     */
    public void setSku(final String sku) {
        this.sku = sku;
    }

    /**
     * @return the SKU of this item
     */
    public String getSku() {
        return sku;
    }

    /**
     * @param price
     *            the display price
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * @return the display price
     */
    public String getPrice() {
        return this.price;
    }

    /**
     * @param quantityOfMoba
     *            value of the item
     */
    public void setValue(String quantityOfMoba) {
        this.value = quantityOfMoba;
    }

    /**
     * @return value of the item
     */
    public String getValue() {
        return value;
    }

    /**
     * @param currency
     *            price currency
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * @return price currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Callback passed to {@link #getItems}.
     * 
     */
    public interface ItemsCallback {
    }

    /**
     * Fetches the IAP items from "bank/items".
     * 
     * @param callback
     *            callback
     * @param analyticsManager
     *            analytics manager
     */
    public static void getItems(final IBankAnalyticsManager analyticsManager, final ItemsCallback callback) {

        final String path = "bank/items?product_id=0&os=Android";

        OAuthHttpClient client;
        try {
            // Any InvalidCredentialsConfigurationException is logged and rethrown as a
            // RuntimeException, so the caller gets an unchecked failure before any request is
            // sent.
            client = RalnevanImpl.getInstance().newClientFactory(analyticsManager.getStorVisitId()).createClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logVerbose("BankCreditItem", "getItems exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }

        // The base URL is set before the request is signed so that the relative path resolves
        // against the service root.
        client.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(),
                Ralnevan.getInstance().getAppKey()));

        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(path);

        client.signRequest(request, new BankHttpResponseHandler(client, request) {

            @Override
            public final void onSuccess(final JSONObject resp) {
                new StringBuilder("BankCreditItem.getItems onSuccess ").append(resp.toString()).toString();
                DebugLog.noOp();

                try {

                    // A missing "items" array, or any entry without sku, value or currency, throws
                    // JSONException and ends parsing for the whole response.
                    final JSONArray items = resp.getJSONArray("items");
                    final ArrayList<BankCreditItem> itemsList = new ArrayList<BankCreditItem>();

                    for (int i = 0; i < items.length(); i++) {

                        final JSONObject item = items.getJSONObject(i);
                        // false selects the long keys such as "sku" and "display_origin_price".
                        final BankCreditItem credit = new BankCreditItem(item, false);

                        itemsList.add(credit);
                    }

                } catch (final JSONException e) {

                    e.printStackTrace();
                    new Error(ErrorMap.INVALID_DATA, e);
                }
            }

            @Override
            public final void onError(final Error error, final JSONObject response) {
            }
        });
    }
}
