/*
 * Full-screen, transparent dialog that hosts the Ralnevan web page for one RalnevanWebManager
 * action. The constructor wires a RalnevanWebView to its WebViewClient and WebViewChromeClient.
 * show builds the launch URL from the server mode, action, app key, SDK version, OS release,
 * device model and the URL-encoded params, loads it, and only then displays the dialog. A stop not
 * preceded by dismissWithoutReport reports error 20003 through RalnevanWebManager.handleResult.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class RalnevanWebDialog extends Dialog {

	private static final String TAG = RalnevanWebDialog.class.getSimpleName();
	
	private RalnevanWebView webView;
	private RalnevanWebViewClient webViewClient;
	private RalnevanWebManager.Action action;
	private HashMap<String, String>params;
	private WebViewChromeClient chromeClient;

	public RalnevanWebDialog(Activity activity, RalnevanWebManager.Action action, HashMap<String, String> params) {
		super(activity, android.R.style.Theme_Panel);
		this.action = action;
		this.params = params;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		webView = new RalnevanWebView(activity);
		webViewClient = new RalnevanWebViewClient(activity, this);
		// The chrome client starts its 15-second load timeout as soon as it is built, before show
		// loads any URL.
		chromeClient = new WebViewChromeClient(activity, this);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		setContentView(webView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    DebugLog.logDebug(TAG, "keyCode: " + keyCode);
    // Back is passed to the web view client; search is consumed by returning true, and every other
    // key returns false.
    if (keyCode == KeyEvent.KEYCODE_BACK) { // this is back button click
      webViewClient.notifyBackKeyDown(this.webView);
    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      return true;
    }
    return false;
  }
	
  /**
   * True until dismissWithoutReport runs; onStop reports an error only while it is true.
   */
  boolean pending = true;
  public final void dismissWithoutReport() {
    this.pending = false;
    this.dismiss();
  }

	@Override
	protected void onStop() {
		// Any stop reached without dismissWithoutReport reports status error with code 20003;
		// handleResult ignores it when a result was already taken.
		if(pending) {
			HashMap<String, String> error = new HashMap<String, String>();
			error.put("error", "20003");
			error.put("status", "error");
			RalnevanWebManager.handleResult(error, false);
		}
	}
	
	@Override
	public void show() {
		
		StringBuffer buff = new StringBuffer();
		// Each entry adds "&key=value", both URL-encoded: {"a":"x y"} adds "&a=x+y", a null value
		// adds "&a=", and an empty key is skipped.
		if(params != null && params.size() > 0) {
			String key = "";
			try {
				for(Iterator<String> itr = params.keySet().iterator(); itr.hasNext();) {
					String raw = itr.next();
					key = URLEncoder.encode(raw, "UTF-8");
					if(key != null && !"".equals(key)) {
						buff.append("&").append(key).append("=").append(URLEncoder.encode((params.get(raw) != null)? params.get(raw) : "", "UTF-8"));
					}
				}			
			} catch (UnsupportedEncodingException e) {
				HashMap<String, String> error = new HashMap<String, String>();
				error.put("error", "20003");
				error.put("status", "error");
				RalnevanWebManager.handleResult(error, false);
				return;
			}
		}
		
		String url = RalnevanImpl.getInstance().getServerMode().getWebviewUrl(RalnevanImpl.getInstance().getApplicationContext());
		//URL Construction
		try {
                    String launchUrl = "https://" + url 
									   + "/" + RalnevanWebManager.Action.getValue(action)
									   + "/" + URLEncoder.encode(Ralnevan.getInstance().getAppKey(), "utf-8")
									   + "/" + URLEncoder.encode(Ralnevan.getInstance().getSDKVersion(), "utf-8")
									   + "/" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")
									   + "/" + URLEncoder.encode(Build.MODEL, "utf-8")
									   + "?locale=" + Locale.getDefault()
									   + buff.toString();
                            DebugLog.logDebug(TAG, "launch url: " + launchUrl);
                            webView.loadUrl(launchUrl);
		} catch (UnsupportedEncodingException e) {
			HashMap<String, String> error = new HashMap<String, String>();
			error.put("error", "20003");
			error.put("status", "error");
			RalnevanWebManager.handleResult(error, false);
			// On an encoding failure the error is reported and super.show is never reached, so the
			// dialog stays hidden.
			return;
		}
		super.show();
	}
}
