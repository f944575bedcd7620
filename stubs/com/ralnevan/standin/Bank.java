/*
 * Stand-in for the platform's bank endpoints (/1/<appKey>/bank/...), part of the PlatformServer
 * stand-in: per player a balance, debit transactions, spent gift codes and credited receipts; per
 * app key the currency, coin packs, items and gift codes that the test registers; players the test
 * locks out get HTTP 401 however often they sign in. The debit page's own server work (creating
 * a transaction) is a test-side call, as no page runs here.
 */
package com.ralnevan.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bank {
    /** What the test registered for one app key. */
    private static class App {
        String currency;
        String currencyIcon;
        final Map<String, JSONObject> packs = new LinkedHashMap<String, JSONObject>();
        final Map<String, JSONObject> items = new HashMap<String, JSONObject>();
        final Map<String, Integer> giftCodes = new HashMap<String, Integer>();
    }

    /** One player's bank state. */
    private static class Wallet {
        int balance;
        final Map<String, JSONObject> transactions = new HashMap<String, JSONObject>();
        final Set<String> spentCodes = new HashSet<String>();
        final Set<String> receipts = new HashSet<String>();
    }

    private final Map<String, App> apps = new HashMap<String, App>();
    private final Map<String, Wallet> wallets = new HashMap<String, Wallet>();
    /** Players whose sessions the bank refuses. */
    private final Set<String> lockedOut = new HashSet<String>();
    private int nextTransaction = 1;

    Bank(PlatformServer server) {
        String bank = "/1/([^/]+)/bank/";
        server.route("GET", bank + "balance", call -> answer(call, this::balance));
        server.route("GET", bank + "inventory/@app/([^/]+)", call -> answer(call, this::inventory));
        server.route("GET", bank + "items", call -> answer(call, this::packs));
        server.route("POST", bank + "credit", call -> answer(call, this::credit));
        server.route("PUT", bank + "gift/@app/([^/]+)", call -> answer(call, this::gift));
        server.route("GET", bank + "debit/@app/([^/]+)", call -> answer(call, this::getTransaction));
        server.route("PUT", bank + "debit/@app/([^/]+)", call -> answer(call, this::changeState));
    }

    private interface Handler {
        void handle(PlatformServer.Call call, App app, Wallet wallet) throws Exception;
    }

    /** Bank calls need the bearer token of a player's current session, not locked out; else HTTP 401. */
    private void answer(PlatformServer.Call call, Handler handler) throws Exception {
        Accounts.Player p = call.player();
        synchronized (this) {
            if (p == null || lockedOut.contains(p.id)) {
                call.fail(401, "Unauthorized");
                return;
            }
            handler.handle(call, app(call.arg(1)), wallet(p));
        }
    }

    private void balance(PlatformServer.Call call, App app, Wallet w) throws Exception {
        call.ok(new JSONObject().put("success", true).put("balance", w.balance)
                .put("currency", app.currency).put("currency_icon", app.currencyIcon));
    }

    private void inventory(PlatformServer.Call call, App app, Wallet w) throws Exception {
        JSONArray entry = new JSONArray();
        for (String id : call.arg(2).split(",")) {
            if (!app.items.containsKey(id)) {
                call.error(40003, "No item " + id);
                return;
            }
            entry.put(app.items.get(id));
        }
        call.ok(new JSONObject().put("entry", entry));
    }

    private void packs(PlatformServer.Call call, App app, Wallet w) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject pack : app.packs.values()) {
            items.put(new JSONObject(pack.toString()).put("currency", app.currency)
                    .put("display_name", pack.getInt("value") + " " + app.currency));
        }
        call.ok(new JSONObject().put("items", items));
    }

    /** Credits a coin pack for a receipt whose purchase data names the pack and is signed; once per receipt. */
    private void credit(PlatformServer.Call call, App app, Wallet w) throws Exception {
        JSONObject body = new JSONObject(call.body());
        JSONObject item = body.getJSONObject("item");
        JSONObject pack = app.packs.get(item.getString("sku"));
        JSONObject receipt = new JSONObject(body.getString("receipt"));
        JSONObject data = new JSONObject(receipt.optString("data", "{}"));
        if (pack == null || !pack.getString("sku").equals(data.optString("productId"))
                || receipt.optString("signature").length() == 0) {
            call.error(121, "Receipt verification failed");
            return;
        }
        if (w.receipts.add(body.getString("receipt"))) {
            w.balance += pack.getInt("value") * item.getInt("quantity");
        }
        call.ok(new JSONObject().put("success", true));
    }

    private void gift(PlatformServer.Call call, App app, Wallet w) throws Exception {
        String code = call.arg(2);
        Integer amount = app.giftCodes.get(code);
        if (amount == null) {
            call.error(40005, "Unknown gift code");
        } else if (!w.spentCodes.add(code)) {
            call.error(40005, "Gift code already used");
        } else {
            w.balance += amount;
            call.ok(new JSONObject().put("success", true).put("amount", amount));
        }
    }

    private void getTransaction(PlatformServer.Call call, App app, Wallet w) throws Exception {
        JSONObject tx = w.transactions.get(call.arg(2));
        if (tx == null) {
            call.error(40002, "No transaction " + call.arg(2));
        } else {
            call.ok(tx);
        }
    }

    /** authorized: new to authorized; open: authorized to open, paid; close: open to closed; cancel: refunds an open one. */
    private void changeState(PlatformServer.Call call, App app, Wallet w) throws Exception {
        JSONObject tx = w.transactions.get(call.arg(2));
        if (tx == null) {
            call.error(40002, "No transaction " + call.arg(2));
            return;
        }
        String verb = String.valueOf(call.query("state"));
        String state = tx.getString("state");
        JSONObject line = tx.getJSONArray("items").getJSONObject(0);
        int price = line.getJSONObject("item").getInt("value") * line.getInt("quantity");
        String next = null;
        if (verb.equals("authorized") && state.equals("new")) {
            next = "authorized";
        } else if (verb.equals("open") && state.equals("authorized")) {
            if (w.balance < price) {
                call.error(40004, "Balance too low");
                return;
            }
            w.balance -= price;
            next = "open";
        } else if (verb.equals("close") && state.equals("open")) {
            next = "closed";
        } else if (verb.equals("cancel") && !state.equals("closed") && !state.equals("canceled")) {
            if (state.equals("open")) {
                w.balance += price;
            }
            next = "canceled";
        }
        if (next == null) {
            call.error(40001, "Cannot " + verb + " a transaction in state " + state);
            return;
        }
        call.ok(tx.put("state", next).put("updated", now()));
    }

    private App app(String appKey) {
        if (!apps.containsKey(appKey)) {
            apps.put(appKey, new App());
        }
        return apps.get(appKey);
    }

    private Wallet wallet(Accounts.Player p) {
        if (!wallets.containsKey(p.id)) {
            wallets.put(p.id, new Wallet());
        }
        return wallets.get(p.id);
    }

    private static String now() {
        return java.time.Instant.now().toString();
    }

    // Test-side setup: what the platform's back office registers for an app.

    /** The app's currency name and the URL of its icon. */
    public synchronized void currency(String appKey, String name, String iconUrl) {
        app(appKey).currency = name;
        app(appKey).currencyIcon = iconUrl;
    }

    /** A coin pack sold through the store: sku, coins credited, store price and its currency. */
    public synchronized void coinPack(String appKey, String sku, int value, double price, String priceCurrency)
            throws Exception {
        app(appKey).packs.put(sku, new JSONObject().put("sku", sku).put("value", value).put("origin_price", price)
                .put("origin_currency", priceCurrency).put("display_origin_price", price + " " + priceCurrency));
    }

    /** An item of the app, priced in the app's currency. */
    public synchronized void item(String appKey, String id, String name, int price) throws Exception {
        app(appKey).items.put(id, new JSONObject().put("id", id).put("name", name).put("value", price)
                .put("description", name).put("imageUrl", ""));
    }

    /** The bank refuses every session of the player, however often it signs in again. */
    public synchronized void lockOut(Accounts.Player p) {
        lockedOut.add(p.id);
    }

    public synchronized void giftCode(String appKey, String code, int amount) {
        app(appKey).giftCodes.put(code, amount);
    }

    /**
     * What the debit page does on the server: a transaction for the player buying quantity of an
     * item, "new", or "authorized" once the page is confirmed. Returns a copy (id, published, updated, ...).
     */
    public synchronized JSONObject debitPage(String appKey, Accounts.Player p, String itemId, int quantity,
            boolean confirmed) throws Exception {
        String now = now();
        JSONObject tx = new JSONObject().put("id", "tx" + nextTransaction++).put("comment", "")
                .put("state", confirmed ? "authorized" : "new").put("published", now).put("updated", now)
                .put("items", new JSONArray().put(new JSONObject().put("item", app(appKey).items.get(itemId))
                        .put("quantity", quantity)));
        wallet(p).transactions.put(tx.getString("id"), tx);
        return new JSONObject(tx.toString());
    }

    public synchronized int balance(Accounts.Player p) {
        return wallet(p).balance;
    }
}
