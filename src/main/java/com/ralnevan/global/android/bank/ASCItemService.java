/*
 * Serves item lookups for the bank inventory over authenticated HTTP GET requests, and an instance
 * is handed to the inventory delegate when the class loads. Each method validates its input,
 * builds a fresh OAuth client whose base URL comes from the app config and the app key, sets a
 * path and query parameters, and sends the request with an anonymous BankHttpResponseHandler. That
 * handler parses the JSON reply into ItemData objects and reports through the caller's callback as
 * either success with data or error with an Error. No state is kept between calls.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.http.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.OAuthHttpClient;
import com.ralnevan.ww.android.network.auth.ListJoiner;
import com.ralnevan.ww.android.network.auth.ServiceUrls;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ASCItemService implements InventoryApi {

    static {
        // Runs once when the class is initialized, so the delegate is installed only after
        // something first loads ASCItemService.
        Inventory.setDelegate(new ASCItemService());
    }

    /**
     * Retrieves the item associated with the given ID.
     * 
     * @param id
     *            The ID of the item.
     * @param callback
     *            Callback to receive item data.
     */
    @Override
    public void getItemForId(String id, final Inventory.IGetItemForIdCallback callback) {
        // Null or empty ids are rejected before any client is built, and the callback gets
        // COMMON_APIMETHOD_INVALID_ARGUMENT with null data.
        if (id == null || "".equals(id)) {
            callback.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
            return;
        }

        String path = "";
        try {
            // URLEncoder produces form encoding, in which spaces become "+", so swapping them for
            // "%20" gives a valid path segment. For example "gold coin" becomes "gold+coin" and
            // then "gold%20coin", while a literal "+" in an id is already "%2B" and is left alone.
            path = "bank/inventory/@app/" + URLEncoder.encode(id, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
            return;
        }
        OAuthHttpClient client;
        try {
            // A new client is created for each call. A bad credentials configuration is not
            // reported to the callback but reaches the caller as an unchecked RuntimeException.
            client = RalnevanImpl.getInstance().newClientFactory().createClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logVerboseWithThrowable("InventoryImpl", "getItem exception:", e);
            throw new RuntimeException("Credentials are invalid");
        }
        String appKey = Ralnevan.getInstance().getAppKey();
        // The base URL has to be set before sending, because the request only carries a relative
        // path.
        client.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(), appKey));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(path);
        // Asks for the six listed fields, joined into one parameter value by ListJoiner.
        request.addQueryParam("fields", ListJoiner.join(Arrays.asList(new String[] { "id", "name", "value",
                "description", "imageUrl", "iapEnabled" })));

        client.send(request, new BankHttpResponseHandler(client, request) {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getItem onSuccess "
                        + (jsonResponse != null ? jsonResponse.toString() : "with a null response value"));
                try {
                    // Only the first element of the "entry" array is used. A missing array or an
                    // empty one makes org.json throw JSONException, which is reported as
                    // SERVER_UNEXPECTED_RESPONSE.
                    JSONArray arr = jsonResponse.getJSONArray("entry");
                    JSONObject json = arr.getJSONObject(0);
                    ItemData data = new ItemData();
                    data.setFromJson(json);
                    callback.onComplete(SimpleAPIStatus.success, null, data);

                } catch (JSONException e) {
                    DebugLog.logErrorWithThrowable("RalnevanJsonHttpResponseHandler",
                            "getItem onSuccess with exception:", e);
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
                }
            }

            @Override
            public void onError(Error error, JSONObject errorObj) {
                DebugLog.logVerbose("RalnevanJsonHttpResponseHandler",
                        "onError " + error.getCode());
                // The handler's Error is passed on unchanged, with null data.
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Retrieves all items associated with the given list of item IDs.
     * 
     * @param ids
     *            The list of item IDs.
     * @param callback
     *            Callback to receive item data.
     */
    @Override
    public void getItemsForIds(List<String> ids, final Inventory.IGetItemsForIdsCallback callback) {

        // Unlike getItemForId, the failure paths here hand the callback an empty list rather than
        // null, so callers can iterate without a null check.
        if (ids == null || ids.isEmpty()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, null), new ArrayList<ItemData>());
            return;
        }
        OAuthHttpClient client;
        try {
            client = RalnevanImpl.getInstance().newClientFactory().createClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logErrorWithThrowable("InventoryImpl", "getItemsForIds exception:", e);
            throw new RuntimeException("Credentials are invalid");
        }

        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = ids.iterator();
        while (iterator.hasNext()) {
            // Each id is a path segment, encoded as getItemForId encodes its one id.
            try {
                // Each encoded id is followed by a comma, so ["a", "b c"] builds "a,b%20c,".
                // Commas inside an id are encoded as "%2C" and cannot be mistaken for separators.
                sb = sb.append(URLEncoder.encode(iterator.next(), "utf-8").replace("+", "%20") + ",");
            } catch (UnsupportedEncodingException e) {
                callback.onComplete(SimpleAPIStatus.error, new Error(
                        ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, null), new ArrayList<ItemData>());
                return;
            }
        }
        // Drops the trailing comma. The list is known to be non-empty here, so the buffer has at
        // least one character.
        String path = "bank/inventory/@app/" + sb.substring(0, sb.length() - 1);
        String appKey = Ralnevan.getInstance().getAppKey();
        client.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(), appKey));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(path);
        request.addQueryParam("fields", ListJoiner.join(Arrays.asList(new String[] { "id", "name", "value",
                "description", "imageUrl", "iapEnabled" })));
        client.send(request, new BankHttpResponseHandler(client, request) {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getItemsForIds onSuccess "
                        + (jsonResponse != null ? jsonResponse.toString() : "with a null response value"));
                ArrayList<ItemData> items = new ArrayList<ItemData>();
                try {
                    JSONArray arr = jsonResponse.getJSONArray("entry");
                    // Keeps the server's order; nothing here reorders the items to match the
                    // requested ids.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);
                        ItemData data = new ItemData();
                        data.setFromJson(json);
                        items.add(data);
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, items);
                } catch (JSONException e) {
                    DebugLog.logVerboseWithThrowable("RalnevanJsonHttpResponseHandler",
                            "getItemsForIds success response with parsing error ", e);
                    // On a parse failure the callback still receives the items built before the
                    // bad entry, alongside the error.
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), items);
                }
            }

            @Override
            public void onError(Error error, JSONObject errorObj) {
                DebugLog.logVerbose("RalnevanJsonHttpResponseHandler",
                        "onError " + error.getCode());
                callback.onComplete(SimpleAPIStatus.error, error, new ArrayList<ItemData>());
            }
        });
    }

    /**
     * This method is static and is not one of the InventoryApi methods. It requests bank/items
     * filtered by the os and type query parameters, then maps a differently shaped JSON reply into
     * ItemData by hand.
     */
    public static void getASCItems(final Service.IGetASCItemsCallback callback) {

        OAuthHttpClient client;
        try {
            client = RalnevanImpl.getInstance().newClientFactory().createClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            DebugLog.logErrorWithThrowable("InventoryImpl", "getItemsForIds exception:", e);
            throw new RuntimeException("Credentials are invalid");
        }
		String path = "bank/items";
        String appKey = Ralnevan.getInstance().getAppKey();
        client.setBaseUrl(ServiceUrls.rootUrl(RalnevanImpl.getInstance().getAppConfig().getSecond(), appKey));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(path);
		request.addQueryParam("os", "Android");
		request.addQueryParam("type", "credit");
        client.send(request, new BankHttpResponseHandler(client, request) {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                DebugLog.logDebug("RalnevanJsonHttpResponseHandler", "getASCItems onSuccess "
                        + (jsonResponse != null ? jsonResponse.toString() : "with a null response value"));
                ArrayList<ItemData> items = new ArrayList<ItemData>();
                try {
                    // This reply uses an "items" array and its own field names, so ItemData is
                    // filled through setters rather than setFromJson.
                    JSONArray arr = jsonResponse.getJSONArray("items");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);
						String tag = json.getString("currency");
						// If any entry has this currency tag, the whole call fails with
						// PERMISSION_DENIED and null data, discarding items already parsed; the
						// return also ends the loop.
						if("MobaCoin".equals(tag))
						{
							Error error = new Error(ErrorMap.PERMISSION_DENIED);
							callback.onComplete(SimpleAPIStatus.error, error, null);
							return;
						}
                        ItemData data = new ItemData();
						data.setId(json.getString("sku"));
						// image_url is the only optional field. Every other key read below is
						// required, and a missing one throws JSONException.
						if (json.has("image_url"))
						{
							data.setImageUrl(json.getString("image_url"));
						}
						data.setPrice(json.getInt("value"));
						data.setCurrency(json.getString("currency"));
						data.setName(json.getString("display_name"));
						// The original price is kept as a number and also as two display strings,
						// the currency label and the formatted price.
						data.setOriginPrice(json.getDouble("origin_price"));
						data.setOriginCurrencyLabel(json.getString("origin_currency"));
						data.setOriginPriceLabel(json.getString("display_origin_price"));
                        items.add(data);
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, items);
                } catch (JSONException e) {
                    DebugLog.logVerboseWithThrowable("RalnevanJsonHttpResponseHandler",
                            "getItemsForIds success response with parsing error ", e);
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), items);
                }
            }

            @Override
            public void onError(Error error, JSONObject errorObj) {
                DebugLog.logVerbose("RalnevanJsonHttpResponseHandler",
                        "onError " + error.getCode());
                // Errors again yield an empty list, as in getItemsForIds.
                callback.onComplete(SimpleAPIStatus.error, error, new ArrayList<ItemData>());
            }
        });
	}
}
