package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.DebugLog;

import java.util.List;

/**
 * Broadcast receiver class that listens on a given intent in the Android Manifest.xml file. Make sure to place the receiver element inside the application element.
 * Ex: 
 * <receiver android:name="com.ralnevan.global.android.RalnevanAlarmReceiver">
 * 		<intent-filter>
 * 			<action android:name="ACTION_NAME_STRING" />
 * 		</intent-filter>
 * </receiver>
 * 
 * The 'ACTION_NAME_STRING' above is the service class name that is also passed into RalnevanAlarm
 */
@PublicAPI
public class RalnevanAlarmReceiver extends BroadcastReceiver
{
	private static final String logTag = RalnevanAlarmReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		try
		{
			DebugLog.logDebug(logTag, "Ralnevan Alarm Received starting service: " + action);
			// A missing action falls back to the retry transaction service and skips the manifest
			// check.
			if(action == null)
			{
				action = "com.ralnevan.global.android.bank.RetryTransactionService";
			}
			else if (!isDeclaredAction(context, action))
			{
				DebugLog.logWarning(logTag, "Action is not declared for this receiver, ignoring: " + action);
				return;
			}
			// start the service named by the action
			Intent i = new Intent(context, Class.forName(action));
			context.startService(i);
		}
		catch (ClassNotFoundException e)
		{
			DebugLog.logErrorWithThrowable(logTag, "RalnevanAlarmReceiver exception: ", e);
		}
	}

	/**
	 * True only when a receiver of this exact class in this package lists the action in its intent
	 * filter. This keeps Class.forName in onReceive limited to declared service names. A subclass
	 * must declare the action under its own class name.
	 */
	private boolean isDeclaredAction(Context context, String action)
	{
		PackageManager pm = context.getPackageManager();
		if (pm == null)
		{
			return false;
		}
		Intent query = new Intent(action);
		query.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(query, 0);
		if (receivers == null)
		{
			return false;
		}
		for (ResolveInfo info : receivers)
		{
			if (info.activityInfo != null && getClass().getName().equals(info.activityInfo.name))
			{
				return true;
			}
		}
		return false;
	}
}
