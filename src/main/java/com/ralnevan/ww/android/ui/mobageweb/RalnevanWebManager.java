package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.RalnevanNotificationTypes.RalnevanUIVisibleImpl;
import com.ralnevan.global.android.util.DebugLog;

import java.util.HashMap;

/**
 * Class to manage Ralnevan Web view.
 */
public class RalnevanWebManager {
	public static enum Action {
		TEST,
		PROMOTIONS,
		LOGIN, 
		LOGOUT, 
		USER_UPGRADE,
		BANK,
		DEBIT,
		PROFILE,
		COMMUNITY,
		PURCHASE,
		CHECK_FACEBOOK; 
		
		/**
		 * Maps an action to the path segment placed right after the host in the web view URL. Any
		 * value not matched falls back to "login", so a new constant added without a branch here
		 * opens the login page.
		 */
		static String getValue(Action action) {
			if(action.equals(TEST)) {
				return "nativeTest";
			} else if(action.equals(PROMOTIONS)) {
				return "promotions";
			} else if(action.equals(LOGOUT)) {
				return "logout";
			} else if(action.equals(LOGIN)) {
				return "login";
			} else if(action.equals(DEBIT)) {
				return "debit";
			} else if(action.equals(USER_UPGRADE)) {
				return "userUpgrade";
			} else if(action.equals(BANK)) {
				return "bank";
			} else if(action.equals(PROFILE)) {
				return "profile";
			} else if(action.equals(COMMUNITY)) {
				return "community";
			} else if(action.equals(PURCHASE)) {
				return "purchase";
			} else if(action.equals(CHECK_FACEBOOK)) {
				return "checkFacebook";
			}
                        return "login";
		}
	};
	
	private static final String TAG = RalnevanWebManager.class.getSimpleName();
	
	/**
	 * Callback interface to receive result of Ralnevan web view.
	 */
	public interface ResultCallback {
		/**
		 * Called once the operation has completed, whether it was successful, or was an error or was a dismiss.
		 * In case of success the result map is passed, and the error in case of error.
		 * 
		 * @param result DismissableAPIStatus result code
		 * @param error failed reason of the API. 
		 * @param resultMap Success result parameter map.
		 */
		void onResult(DismissableAPIStatus result, Error error, HashMap<String, String> resultMap);
	}

	interface ActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

        private static Activity activity;
        private static ResultCallback callback;
        private static RalnevanWebManager.ActivityResultListener activityResultListener;
        /**
         * True from the moment a dialog is scheduled to show until finish() runs; only one Ralnevan
         * web view may be open at a time.
         */
        private static boolean running = false;

        /**
         * Set by the first handleResult call so later reports for the same dialog (timeout,
         * onStop, page result) are dropped; finish() clears it for the next show.
         */
        private static boolean completed = false;
	
	/**
	 * Open Ralnevan Web view.
	 * 
	 * @param activity Activity
	 * @param action Action enum object.
	 * @param params are HashMap containing parameter key and its value of this action.
	 * @param callback callback Interface to receive result once its closed.
	 */
	public static synchronized void show(final Activity activity, final Action action, final HashMap<String, String> params, final ResultCallback callback) {
		// A second request while one is open fails at once through its own callback and leaves the
		// open dialog and its callback untouched.
		if(running) {
                    DebugLog.logDebug(TAG, "Already RalnevanWeb instance is running.");
                    if(callback != null) {
                        DebugLog.logError(TAG, "Arealdy running Ralnevan UI.");
                        Error error = new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING);
                        callback.onResult(DismissableAPIStatus.error, error, null);
                    }
                    return;
		} 
		
		// "running" is set before show returns, so a second show fails even before this
		// runnable has run on the UI thread; the rest of the state is set there.
		running = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(activity.isFinishing()) {
					running = false;
					Error error = new Error(ErrorMap.UNKNOWN_ERROR);
					if(callback != null) {
						callback.onResult(DismissableAPIStatus.error, error, null);
					}
				    return;
				} 

				// The activity is kept so handleResult can show its error alert on the same
				// screen.
				RalnevanWebManager.activity = activity;

		    	// Posting notificfation RalnevanUIVisible 
				RalnevanUIVisibleImpl notification = (RalnevanUIVisibleImpl)Notification.__private.create("RalnevanUIVisible");
		    	notification.setVisible(true);
		    	NotificationCenter.__private.getInstance().postNotification(notification);
		    	
				RalnevanWebManager.callback = callback;
				
				final RalnevanWebDialog dialog = new RalnevanWebDialog(activity, action, params);
				dialog.show();
			}
		});
	}
	

	/**
	 * Turns the name/value map reported by the web page, a timeout or the dialog into a status and
	 * Error, then ends the session. An "error" code overrides any "status" value; for example
	 * {"status":"success","error":"10002"} yields error. When showErrroDialog is true and a code
	 * is present, an alert is shown first and finish runs when it is closed.
	 */
	public static synchronized void handleResult(HashMap<String, String> result, boolean showErrroDialog) {
          if(completed) {
            return;
          } else {
            completed = true;
          }

          Error error = null;
          DismissableAPIStatus retult = null;
          String errorCode = null;
          if(result != null) {
            String resultString = result.get("status");
            if(resultString != null) {
              if(resultString.equals("success")) {
                retult = DismissableAPIStatus.success;
              } else if(resultString.equals("dismiss")) {
                retult = DismissableAPIStatus.dismiss;
              } else if(resultString.equals("error")) {
                retult = DismissableAPIStatus.error;
              } else {
                // An unknown status counts as a missing one.
                retult = DismissableAPIStatus.error;
                error = new Error(ErrorMap.INVALID_URL_RESPONSE);
              }
            } else {
              // A map without "status" counts as an error even when no error code follows.
              retult = DismissableAPIStatus.error;
              error = new Error(ErrorMap.INVALID_URL_RESPONSE);
            }

            String errStr = result.get("error");
            if(showErrroDialog) {
              errorCode = errStr;
            }          
            if(errStr != null && !"".equals(errStr)) {
              int errCode;
              try {
                errCode = Integer.parseInt(errStr);
              } catch (NumberFormatException e) {
                // A non-numeric "error" value matches no entry and becomes UNKNOWN_ERROR below.
                errCode = ErrorMap.UNKNOWN_ERROR.getCode();
              }
              ErrorMap[] array = ErrorMap.values();
              // Looks up the ErrorMap entry with the same numeric code; unknown codes become
              // UNKNOWN_ERROR below.
              for(int i = 0; i< array.length; i++) {
                if(array[i].getCode() == errCode) {
                  error = new Error(array[i]);
                }
              }
              if(error == null) {
                error = new Error(ErrorMap.UNKNOWN_ERROR);
              }
              retult = DismissableAPIStatus.error;
            }
          } else {
              error = new Error(ErrorMap.UNKNOWN_ERROR);
              retult = DismissableAPIStatus.error;
          }

          final HashMap<String, String> finalResult = result;
          final DismissableAPIStatus finalResultCode = retult;
          final Error finalError = error;
          final String errorMessage = errorCode;

          // The activity check matters because finish() may already have cleared it; without an
          // activity the result is reported directly.
          if(errorMessage != null && errorMessage.length() > 0 && activity != null) {
            // If error occures and errorCode is not null, we show error message with alert dialog.
            RalnevanWebManager.activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The message resource is looked up by name, e.g. code 10002 reads
                // "ralnevan_error_10002".
                builder.setMessage(RalnevanResource.getStringId("ralnevan_error_" + errorMessage));
                builder.setTitle("Error");
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    RalnevanWebManager.finish(finalResultCode, finalError, finalResult);
                  }
                });
                builder.setNeutralButton(RalnevanResource.getStringId("ralnevan_ok"), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    RalnevanWebManager.finish(finalResultCode, finalError, finalResult);
                  }
                });
                builder.show();
              }
            });
            return;
          }
          finish(retult, error, result);
        }
	
	/**
	 * Hides the Ralnevan UI, reports the result once and resets all state so show can be called
	 * again. The callback is cleared after being invoked, so a second finish reports nothing.
	 */
	public synchronized static void finish(DismissableAPIStatus status, Error error, HashMap<String, String> result) {
	  	// Posting notificfation RalnevanUIVisible 
	    RalnevanUIVisibleImpl notification = (RalnevanUIVisibleImpl)Notification.__private.create("RalnevanUIVisible");
	    notification.setVisible(false);
	    NotificationCenter.__private.getInstance().postNotification(notification);

        if(callback != null) {
            callback.onResult(status, error, result);
        }
        callback = null;
        running = false;
        activity = null;
        completed = false;
        // The last native call's listener ends with the dialog, releasing what it holds.
        activityResultListener = null;
    }
	
	
	/**
	 * Lets the host activity forward its results while a web view is open; returns true when the
	 * result was consumed by this manager.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if(running) {
			if(activityResultListener != null) {
				activityResultListener.onActivityResult(requestCode, resultCode, data);
			}
			return true;
		} else {
			return false;
		}
	} 
	
	static void setActivityResultListener(ActivityResultListener listener) {
		activityResultListener = listener;
	}
	
	public static boolean isRunning() {
		return running;
	}
	
}
