/*
 * Lets a web page call native SDK features by navigating to "ngcore" URLs, but only while the page
 * that started loading last is served over https from the server mode's web view host. The URL
 * host names the action, the first path segment is a request id, and the query string holds the
 * parameters. Each action reports back through a callback that runs respondToWeb in the page. The
 * capabilitiesRequested flag is set when the page calls getCapabilities. It decides whether
 * back-key presses go to the page and whether load errors close the dialog.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a subclass of WebViewClient.
 * Captures the Ralnevan Web protocol and perform native SDK calls.
 * 
 */
public class RalnevanWebViewClient extends WebViewClient {
    private static final String logTag = RalnevanWebViewClient.class.getSimpleName();
    private Activity activity;
    /**
     * Once set, this flag is never cleared by this class.
     */
    private boolean capabilitiesRequested = false;
    private RalnevanWebDialog dialog;
    // The page last loaded in the web view; only a page from the SDK's web host may call native.
    private String pageUrl;

    public RalnevanWebViewClient(Activity activity, RalnevanWebDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
    public synchronized boolean shouldOverrideUrlLoading(final WebView webView, String url) {
        DebugLog.logDebug(logTag, "url: " + url);
        final Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        DebugLog.logDebug(logTag, "scheme: " + scheme);
        // Any scheme other than ngcore loads with the default WebViewClient handling.
        if (!"ngcore".equals(scheme)) {
            return super.shouldOverrideUrlLoading(webView, url);
        }
        // Before any page has started, String.valueOf turns a null pageUrl into "null", which has
        // no https scheme, so the request is dropped.
        Uri page = Uri.parse(String.valueOf(pageUrl));
        if (!"https".equals(page.getScheme()) || !RalnevanImpl.getInstance().getServerMode()
                .getWebviewUrl(activity).equals(page.getAuthority())) {
            // Returning true consumes the URL, so the request is neither loaded nor acted on.
            return true;
        }

        String host = uri.getHost();
        DebugLog.logDebug(logTag, "method: " + host);
        String path = uri.getPath();
        final String id;
        String[] splitStr = path.split("/");
        if (splitStr.length >= 2) {
            id = splitStr[1];
        } else {
            id = null;
        }
        DebugLog.logDebug(logTag, "method: " + host);
        DebugLog.logDebug(logTag, "id: " + id);
        DebugLog.logDebug(logTag, "parameters: " + uri.getQuery());

        final HashMap<String, String> parameters = new HashMap<String, String>();
        String query = uri.getEncodedQuery();
        if (query != null && !"".equals(query)) {
            // Splits the raw encoded query first and decodes each name and value afterwards, so an
            // encoded '&' or '=' does not break a pair. For "a=b%3D&c=x=y", a maps to "b=" and c
            // maps to "x=y". A pair with no '=' gets an empty value. When a name repeats, the last
            // value wins.
            String[] queryParams = query.split("&");
            for (String queryParam : queryParams) {
                String[] splitQueryParam = queryParam.split("=");
                String name = splitQueryParam[0];
                String value = "";
                // rejoin values that themselves contain '='
                for (int i = 1; i < splitQueryParam.length; i++) {
                    if (i != 1) {
                        value += "=";
                    }
                    value += splitQueryParam[i];
                }
                DebugLog.logDebug(logTag, name + " : " + value);
                try {
                    parameters.put(URLDecoder.decode(name,  "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    parameters.put("error", "20003");
                    parameters.put("status", "error");
                    // On a decoding failure, the request becomes closeWebView carrying error
                    // 20003, and the remaining parameters are skipped.
                    host = "closeWebView";
                    break;
                }
            }
        }

        final RalnevanWebNativeApi.ResponseCallback responseCallback = new RalnevanWebNativeApi.ResponseCallback() {
            @Override
            public final void onResult(String status, JSONObject data) {
                // A null id becomes the JavaScript string "null". The status is inserted without
                // escaping, and data is written as a JSON object literal.
                String urlString = "javascript:respondToWeb(" + toJsString(String.valueOf(id)) + ", \""
                        + status + "\", " + data.toString() + ");";
                DebugLog.logDebug(logTag, "url: " + urlString);
                webView.loadUrl(urlString);
            }

            @Override
            public final void onError(Exception e) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject().put("error", e.getMessage());
                } catch (JSONException jsonException) {
                    DebugLog.logError(logTag,
                            "Failed to create result data for 'JSON format error'");
                }
                // Reports status "500" with the exception message. If building that object fails,
                // an empty object is sent instead.
                onResult("500", jsonObject);
            }
        };

        try {
            // A host matching none of these actions does nothing, but the URL is still consumed.
            if ("closeWebView".equals(host)) {
                RalnevanWebManager.handleResult(parameters, false);
                dialog.dismissWithoutReport();
            } else if ("getCapabilities".equals(host)) {
                capabilitiesRequested = true;
                RalnevanWebNativeApi.getDeviceInfo(responseCallback);
            } else if ("launchApp".equals(host)) {
                RalnevanWebNativeApi.launchApp(activity, parameters, responseCallback);
            } else if ("canLaunchApp".equals(host)) {
                RalnevanWebNativeApi.checkAppInstalled(activity, parameters, responseCallback);
            } else if ("sendNotification".equals(host)) {
                RalnevanWebNativeApi.handleNotification(parameters, responseCallback);
            } else if ("takePicture".equals(host)) {
                RalnevanWebNativeApi.captureImage(activity, responseCallback);
            } else if ("openImagePicker".equals(host)) {
                RalnevanWebNativeApi.pickImage(activity, responseCallback);
            } else if ("saveAuthCredential".equals(host)) {
                RalnevanWebNativeApi.updateSession(parameters, responseCallback);
            } else if ("getFacebookUser".equals(host)) {
                FacebookLogin facebookLogin = new FacebookLogin();
                facebookLogin.login(activity, parameters, responseCallback);
            } else if ("closeFacebookSession".equals(host)) {
                FacebookLogin.logout(responseCallback);
            } else if ("purchaseCoin".equals(host)) {
                BankPurchaseFlow bankPurchaseFlow = new BankPurchaseFlow(activity, parameters, responseCallback);
                bankPurchaseFlow.start();
            }
        } catch (JSONException e) {
            // Exceptions thrown by the native calls reach the page as a "500" response through
            // onError.
            responseCallback.onError(e);
        } catch (PackageManager.NameNotFoundException e) {
            responseCallback.onError(e);
        }

        return true;
    }

    private static String toJsString(final String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    @Override
    public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // Records the URL as each load starts, because shouldOverrideUrlLoading uses it to decide
        // whether native calls are allowed.
        pageUrl = url;
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        super.onPageFinished(webView, url);
    }

    /**
     * Does nothing until the page has called getCapabilities. After that, the page's onBackKeyDown
     * function handles the key.
     */
    public final void notifyBackKeyDown(final WebView webView) {
        if (capabilitiesRequested) {
            String urlString = "javascript:onBackKeyDown()";
            DebugLog.logDebug(logTag, "url: " + urlString);
            webView.loadUrl(urlString);
            DebugLog.logDebug(logTag, "onBackKeyDown: close and dismiss webDialog");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        DebugLog.logInfo(logTag, "status code: " + errorCode);
        DebugLog.logInfo(logTag, "error url: " + failingUrl);
        // Only load failures before getCapabilities close the dialog. Later failures are just
        // logged.
        if (capabilitiesRequested == false) {
            String errorCodeStr = "10002";
            // WebViewClient ERROR_ codes are negative, so they map to "10002". Only codes of 100
            // or more map to "10001".
            if (errorCode >= 100) {
                errorCodeStr = "10001";
            }
            final HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("error", errorCodeStr);
            parameters.put("status", "error");
            // Reports the error with the flag set to true, then destroys the view and dismisses
            // the dialog without a second report.
            RalnevanWebManager.handleResult(parameters, true);
            view.destroy();
            dialog.dismissWithoutReport();
        }
    }
}
