package com.ralnevan.ww.android.ui.mobageweb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.testsupport.StandIn;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** The test acting as the web page of the dialog that just opened (no page loads under the host). */
public final class Page {
    /**
     * Matches javascript:respondToWeb("c1", "200", {"a":1}); and yields c1 as the id, 200 as the
     * status and {"a":1} as the JSON.
     */
    private static final Pattern REPLY = Pattern.compile("javascript:respondToWeb\\(\"(.*)\", \"(.*)\", (.*)\\);");

    final Dialog dialog;
    final WebView webView;
    /** The URL the dialog loaded. */
    public final Uri url;
    /** Status of the last reply to the page. */
    String status;

    private Page(Dialog dialog) {
        this.dialog = dialog;
        // The WebView must be the first child of the dialog's content view.
        this.webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Read at construction, so url stays the dialog's own page after later loads.
        this.url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
    }

    /** The dialog that is showing, its load started and finished (which stops the 15 s load timer). */
    public static Page open() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a web dialog shows", dialog instanceof RalnevanWebDialog && dialog.isShowing());
        assertTrue(RalnevanWebManager.isRunning());
        Page page = new Page(dialog);
        // Reports the dialog's own URL as started, so later native calls come from the web host.
        page.load(page.url.toString());
        shadowOf(page.webView).getWebChromeClient().onProgressChanged(page.webView, 100);
        return page;
    }

    /** The web view starts loading url as its page, as the host reports a navigation. */
    void load(String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    /** The URL's query, decoded. */
    Map<String, String> params() throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        for (String pair : url.getEncodedQuery().split("&")) {
            // Splits on the first "=" only, so encoded values may contain "=".
            String[] kv = pair.split("=", 2);
            // Decodes after splitting so encoded "&" and "=" stay inside their value; URLDecoder
            // turns "+" into a space.
            out.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return out;
    }

    /** The page navigates to ngcore://<method>/<id>?<query>. */
    void send(String method, String id, String query) {
        String u = "ngcore://" + method + "/" + id + (query == null ? "" : "?" + query);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, u));
    }

    /** The reply to call id, or null when none came. */
    JSONObject reply(String id) throws Exception {
        // String.valueOf turns a missing URL into "null", which never matches.
        Matcher m = REPLY.matcher(String.valueOf(shadowOf(webView).getLastLoadedUrl()));
        // A reply to another id counts as none, as does any URL that is not a reply.
        if (!m.matches() || !m.group(1).equals(id)) {
            return null;
        }
        // The status is updated only when the reply matches this id.
        status = m.group(2);
        return new JSONObject(m.group(3));
    }

    /** Sends a native call and returns its reply, waiting for one that needs the network. */
    JSONObject call(String method, final String id, String query) throws Exception {
        send(method, id, query);
        // Replies are read from the last loaded URL, so each call is read before the next is sent.
        StandIn.await("reply to " + method, () -> reply(id) != null);
        return reply(id);
    }

    /** ngcore://closeWebView: the dialog ends, the caller's callback has run. */
    public void close(String query) {
        send("closeWebView", "0", query);
        assertFalse(dialog.isShowing());
        assertFalse(RalnevanWebManager.isRunning());
    }

    /** Ends a dialog a failed test left open, so later tests can open theirs. */
    public static void closeLeftOpen() {
        if (RalnevanWebManager.isRunning()) {
            // Finishes as a dismiss with no error.
            RalnevanWebManager.finish(DismissableAPIStatus.dismiss, null, null);
        }
    }

    static String enc(String s) {
        // Uri.encode escapes "+", "&" and "=", so values come back intact through URLDecoder.
        return Uri.encode(s);
    }
}
