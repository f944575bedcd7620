package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.util.DebugLog;

/**
 * Logs received intents and reports when no Google account is set up on the device.
 */
public class AndroidIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        DebugLog.logDebug("AndroidIntentReceiver",
                  "Received an intent: " + intent.getAction());

        // Only this action gets extra handling; any other action is just logged above and
        // otherwise ignored.
        if (intent.getAction().equals("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING"))
        {
            DebugLog.logError("AndroidIntentReceiver", "No Google account has been set up on this device. Can't register for notifications");
        }
    }
}
