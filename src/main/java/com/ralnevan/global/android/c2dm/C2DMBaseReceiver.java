/*
 * Receives C2DM broadcasts. A registration intent either logs the reported error or
 * unregistration, or stores the new registration id in private shared preferences, while a message
 * intent is forwarded to the static IntentHandler. Ordered broadcasts are answered with RESULT_OK
 * for every action. The nested helper lets other code swap the handler and read the stored id
 * back.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.DebugLog;

/**
 * This handles incoming remote notifications through Cloud2DM (C2DM) by
 * overriding BroadcastReceiver.
 * <p>
 * It handles two types of Intents:
 * <ul>
 * <li><i>Registration</i>: The registration id received from C2DM is stored
 * in the shared preferences.</li>
 * <li><i>Receiving</i>: Incoming remote notifications are passed to the
 * installed {@link IntentHandler}.
 * </ul>
 */
@PublicAPI
public class C2DMBaseReceiver extends BroadcastReceiver {

    /**
     * Shared by all receiver instances, so whichever handler was set last handles every incoming
     * message.
     */
    private static IntentHandler handler;

    public C2DMBaseReceiver() {
        // Installs the default emitter only when none is set, so a handler set earlier through
        // setHandler survives construction.
        if (handler == null) {
            handler = new NotificationEmitter();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long startTimeStamp = System.currentTimeMillis();
        DebugLog.logVerbose("C2DMBaseReceiver", "Received intent: " + intent.toString() + " (Extra's: " + intent.getExtras().size() + ")");
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            String error, registrationId, unregistered;
            
            registrationId = intent.getStringExtra("registration_id");
            error = intent.getStringExtra("error");
            unregistered = intent.getStringExtra("unregistered");

            // An error takes precedence over an unregistered flag, and in both cases the stored id
            // is left untouched.
            if (error != null) {
				DebugLog.logError("C2DMBaseReceiver", "Error on registration: " + error);
			} else if (unregistered != null) {
				DebugLog.logError("C2DMBaseReceiver", "Error, unregistered: " + unregistered);
			} else {
                DebugLog.logDebug("C2DMBaseReceiver", "Received registration id:" + registrationId);
                
                String key = registrationId;

                // The preference file name and key here must match getRegistrationId, which reads
                // them back.
                SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("registration_id", key);
                editor.commit();

                DebugLog.logDebug("C2DMBaseReceiver", "C2DM Registration key set to: " + key);
            }

        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handler.handleIntent(context, intent, startTimeStamp);
        }

        // Only an ordered broadcast carries a result back, so setResult is skipped otherwise.
        if (isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    @PrivateAPI
    public static class __private {
        
        public static void setHandler(IntentHandler customHandler) {
            handler = customHandler;
        }
        
        public static String getRegistrationId(Context context) {
        	SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        	// Returns an empty string when no registration id has been stored yet.
        	return prefs.getString("registration_id", "");
        }
    }
}
