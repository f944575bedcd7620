package com.ralnevan.global.android.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * This interface definition acts as a delegate when receiving intents.
 */
public interface IntentHandler {

    /**
     * This will be called from
     * <code>C2DMBaseReceiver.onReceive</code> when a remote notification
     * has been received.
     * 
     * @param context
     *            This is the Context object.
     * @param intent
     *            The intent object as supplied from the caller.
     * @param startTimeStamp
     *            This is the System.currentTimeMillis() for when the intent
     *            was received.
     */
    public void handleIntent(Context context, Intent intent, long startTimeStamp);
}
