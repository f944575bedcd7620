/*
 * Handles the Google Play install-referrer broadcast by saving the raw referrer to a "referrer"
 * file and keeping the first decoded referrer under the "installreferrer" key. It then hands the
 * same intent to receivers named in this receiver's manifest meta-data. Both writes finish before
 * forwarding, so a forwarded receiver that calls readReferrer can see the stored value. The
 * "referrer" file is rewritten on each broadcast, while "installreferrer" is written only when it
 * does not yet exist.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.global.android.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles the Google Play installation referrer intent.
 * The referrer is stored, then the intent is forwarded to the receivers listed in
 * this receiver's "meta-data" entries.
 *
 * Each "meta-data" entry whose name starts with "forward.to." has as its value the
 * fully qualified class name of a BroadcastReceiver that is called after the intent
 * has been processed by this receiver.
 */
public class InstallReceiver extends BroadcastReceiver
{
    /**
     * Only meta-data keys with this prefix name forward targets; all other keys are skipped.
     */
    private static final String forwardToPrefix = "forward.to.";
    /**
     * File name in the app's private files directory, shared by onReceive for writing and
     * readReferrer for reading.
     */
    private static final String referrerStorageKey = "installreferrer";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Putting the constant first keeps a null action from throwing; any other action returns
        // before anything is stored or forwarded.
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
        {
            DebugLog.logVerbose("InstallReceiver", "Intent received but wasn't INSTALL_REFERRER. Ignoring.");
            return;
        }
        DebugLog.logInfo("InstallReceiver", "Install intent was received.");
        
        // Write the raw referrer to the "referrer" file
        try
        {
            String referrer = intent.getStringExtra("referrer");
            // Rewritten on every install broadcast, unlike the installreferrer file below.
            File referrerFile = new File(context.getFilesDir().getAbsolutePath() + "/referrer");
            FileWriter fileWriter = new FileWriter(referrerFile);
            try {
                // A missing referrer extra makes this write throw; the catch only logs, so the
                // decoded store and the forwarding still run.
                fileWriter.write(referrer);
            } finally {
                fileWriter.close();
            }
        }
        catch (Exception e)
        {
            DebugLog.logErrorWithThrowable("InstallReceiver", "Couldn't write install referrer to file", e);
        }
        
        // Store the decoded install referrer, unless one is already stored
        String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
		{
			// Decoded with the platform default charset; for example "utm_source%3Dplay" becomes
			// "utm_source=play". A referrer that does not decode is stored as it came.
			try {
				referrer = URLDecoder.decode(referrer);
			} catch (IllegalArgumentException e) {
				// kept undecoded
			}
			FileInputStream fis;
			try 
			{
				// Opening succeeds only if the file can be read, so success keeps a referrer from
				// an earlier broadcast; any exception here leads to the write path instead.
				fis = context.openFileInput(referrerStorageKey);
				DebugLog.logInfo("InstallReceiver", "install referrer already set. Will not override");
				fis.close();
			} 
			catch (Exception e1) 
			{
				DebugLog.logInfo("InstallReceiver", "Referrer file doesn't exist, writing new file");
				try
				{
					// Private mode keeps the file to the app and truncates any existing content.
					FileOutputStream fs = context.openFileOutput(referrerStorageKey, Context.MODE_PRIVATE);
					// getBytes uses the platform default charset, which matches the String
					// constructor in readReferrer.
					fs.write(referrer.getBytes());
					DebugLog.logInfo("InstallReceiver", "set " + referrer + " to " + context.getFilesDir().getPath());
					fs.close();
				}
				catch (Exception e2)
				{
					DebugLog.logErrorWithThrowable("InstallReceiver", "Failed to write install referrer.", e2);
				}
			}
		}
		else
		{
			DebugLog.logWarning("InstallReceiver", "Referrer not found");
		}
        
        
        // forward intent to other receivers
        forwardIntent(context.getApplicationContext(), intent);
    }

    private static void forwardIntent(Context context, Intent intent)
    {
        PackageManager pm = context.getPackageManager();
        if (pm != null)
        {
            try
            {
                // Reads the meta-data of this receiver's own manifest entry; a
                // NameNotFoundException is only logged, and nothing is forwarded.
                ActivityInfo receiverInfo = pm.getReceiverInfo(
                              new ComponentName(context, InstallReceiver.class),
                              PackageManager.GET_META_DATA);

                if ((receiverInfo != null) && (receiverInfo.metaData != null) && (receiverInfo.metaData.keySet() != null))
                {
                    Bundle metaData = receiverInfo.metaData;
                    ArrayList<String> keys = new ArrayList<String>(metaData.keySet());
                    // Sorting makes the forward order follow key names, so "forward.to.a" is
                    // called before "forward.to.b" whatever order the Bundle returns.
                    Collections.sort(keys);
                    for (String key : keys)
                    {
                        if (key.startsWith(forwardToPrefix))
                        {
                            String className = metaData.getString(key);
                            try
                            {
                                DebugLog.logInfo("InstallReceiver", String.format("Forwarding intent to %s", className));
                                // Each target is a fresh instance built through its no-argument
                                // constructor and called directly on this thread with the
                                // application context. A failure in one target is logged and the
                                // loop moves on to the next key.
                                Class<?> clazz = Class.forName(className);
                                BroadcastReceiver receiver = (BroadcastReceiver) clazz.newInstance();
                                receiver.onReceive(context, intent);
                            }
                            catch (ClassNotFoundException e)
                            {
                                DebugLog.logWarning("InstallReceiver", String.format("Class doesn't exist (ignoring): %s", className));
                            }
                            catch (Exception e)
                            {
                                DebugLog.logErrorWithThrowable("InstallReceiver", "Failed to forward intent", e);
                            }
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                DebugLog.logError("InstallReceiver", "Failed to forward intent. Couldn't get meta data.");
            }
        }
    }
    
    public static String readReferrer(Context context)
    {
    	String referrer = null;
    	byte[] referrerData;
    	
    	try
    	{
    		FileInputStream fis = context.openFileInput(referrerStorageKey);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 512-byte chunks until end of stream, so a referrer of any length is
            // returned whole.
            byte[] buffer = new byte[512];
            int len;
            
            while((len = fis.read(buffer)) != -1) 
            {
                bos.write(buffer, 0, len);
            }
            
            referrerData = bos.toByteArray();
			fis.close();
			// Decoded with the default charset, the same one used when the bytes were written.
			referrer = new String(referrerData,0,referrerData.length);
			DebugLog.logInfo("InstallReceiver", "get " + referrer + " from " + context.getFilesDir().getPath());
    	}
    	catch (Exception e)
    	{
    	    // Any failure, not only a missing file, ends here and leaves the result null.
    	    DebugLog.logInfo("InstallReceiver", "Install referrer file not found which may be because the app wasn't installed from google play");
    	}
    	
    	return referrer;
    }
}
