/*
 * Chrome client for the Ralnevan web dialog. It logs page console output, hides the page until
 * loading reaches 100 percent, and fails the dialog when loading stalls. A 15-second Timer starts
 * in the constructor and restarts on each progress update below 100. When it fires, TimeoutTask
 * cancels the dialog and reports error 10002, asking for the error alert. JavaScript alert and
 * confirm are shown as native AlertDialogs that settle the page's JsResult.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.DebugLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom WebChromeClient. 
 * Add onConsoleMessage() to output JavaScript cosole message to logcat.
 * Add onProgressChange() to detect the WebView loding error.
 *
 */
public class WebViewChromeClient extends WebChromeClient {
	
	private static final String TAG = WebViewChromeClient.class.getSimpleName();
	
	/**
	 * Pending load timeout; null after progress reaches 100.
	 */
	private Timer timer;
	private RalnevanWebDialog dialog;
	private Activity activity;

	public WebViewChromeClient(Activity activity, RalnevanWebDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
		timer = new Timer();
		timer.schedule(new TimeoutTask(), 15000);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		// Logged as the message with its source line and script id, at error, warning or debug
		// level to match the console level.
		String message = "RalnevanWeb : " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
		if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			DebugLog.logError(TAG, message);
		} else if(cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
			DebugLog.logWarning(TAG, message);
		} else {
			DebugLog.logDebug(TAG, message);
		}
		// Returning true marks the console message as handled.
		return true;
	}
	
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
		DebugLog.logDebug(TAG, "WebContentProgress: " + newProgress);

		// Every update cancels the running timeout, so the 15 seconds count from the latest
		// update. Progress 10 at 0 s and 60 at 5 s time out at 20 s unless another update comes;
		// 100 sets no new timer.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		if(newProgress == 100) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
			timer = new Timer();
			timer.schedule(new TimeoutTask(), 15000);
		}
        }

	public final class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's background thread. With the error dialog requested, handleResult
			// shows the ralnevan_error_10002 message before finishing.
			dialog.cancel();

			HashMap<String, String> result = new HashMap<String, String>();
			result.put("status", "error");
			result.put("error", "10002");
			RalnevanWebManager.handleResult(result, true);
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		DebugLog.logDebug(TAG, "alert : " + message);
		new JsAlertDialog(message, result).show();
		// Returning true tells the WebView this client settles the JsResult.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		DebugLog.logDebug(TAG, "confirm : " + message);
		new JsConfirmDialog(message, result).show(); 
		return true;
	}
	
	/**
	 * OK confirms, so the page's confirm() returns true; Cancel or back cancels it, returning
	 * false.
	 */
	private final class JsConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener {
		JsResult result;

        public JsConfirmDialog(String message, JsResult result) {
        	super(activity);
        	this.result = result;
        	setTitle(RalnevanImpl.getInstance().getContext().getString(RalnevanResource.getStringId("ralnevan_confirm")));
        	setMessage(message);
        	String okString = RalnevanImpl.getInstance().getContext().getString(RalnevanResource.getStringId("ralnevan_ok"));
        	String cancelString = RalnevanImpl.getInstance().getContext().getString(RalnevanResource.getStringId("ralnevan_cancel"));
        	setButton(BUTTON_POSITIVE, okString, this);
        	setButton(BUTTON_NEGATIVE, cancelString, this);
        	// Only a button or back settles the page's confirm().
        	setCanceledOnTouchOutside(false);
        }
        @Override
        public void onBackPressed() {
        	result.cancel();
			super.onBackPressed();
        }
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == BUTTON_POSITIVE) {
				result.confirm();
			} else if(which == BUTTON_NEGATIVE) {
				result.cancel();
			}
		}        
    }
	
	/**
	 * The button and back both confirm the result, which lets the page's alert() return.
	 */
	private final class JsAlertDialog extends AlertDialog implements DialogInterface.OnClickListener {
		JsResult result;

        public JsAlertDialog(String message, JsResult result) {
        	super(activity);
        	this.result = result;
        	setTitle("Alert");
        	setMessage(message);
        	String okString = RalnevanImpl.getInstance().getContext().getString(RalnevanResource.getStringId("ralnevan_ok"));
        	setButton(BUTTON_NEUTRAL, okString, this);
        	// Only the button or back settles the page's alert().
        	setCanceledOnTouchOutside(false);
        }
        @Override
        public void onBackPressed() {
			result.confirm();
			super.onBackPressed();
        }
		@Override
		public void onClick(DialogInterface dialog, int which) {
			result.confirm();
		}        
    }
}
