package com.ralnevan.global.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.DebugLog;

/**
 * Schedules an alarm manager alarm that broadcasts to the given receiver class,
 * with the given service class name as the intent action.
 */
@PublicAPI
public class RalnevanAlarm
{
	private String serviceClassName;
	private String receiverClassName;
	private String tag = RalnevanAlarm.class.getName();
	private PendingIntent pendingIntent;
	
	public RalnevanAlarm(String receiverClass, String serviceClass)
	{
		receiverClassName = receiverClass;
		serviceClassName = serviceClass;
	}
 
	/**
	 * Initializes a RalnevanAlarm and begins.
	 * 
	 * @param context - the context from which to start the alarm.
	 * @param time - delay in milliseconds before the first trigger; also the interval when recurring.
	 * @param recurring - true if the alarm is repeating, false if you are only invoking the service once.
	 */
	public void initialize(final Context context, final int time, final boolean recurring)
	{
		try
		{
			DebugLog.logDebug(tag, "Starting Ralnevan Alarm for: " + receiverClassName);
			Intent intent = new Intent(context, Class.forName(receiverClassName));
			intent.setAction(serviceClassName);
			
			// Request code 0 with FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent,
			// such as one from an earlier initialize with the same classes, before making a new
			// one.
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		 
			if (alarmManager != null)
			{
				if (recurring)
				{
					// The same value is both the delay before the first trigger and the repeat
					// interval. Inexact repeating lets the system shift delivery.
					alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, pendingIntent);
				}
				else
				{
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			DebugLog.logErrorWithThrowable(tag, "Exception in RalnevanAlarm: ", e);
		}
	}
	
	/**
	 * Cancels the alarm manager.
	 * 
	 * @param context - this is needed to retrieve the system's alarm manager and invoke the cancellation.
	 */
	public void cancelAlarm(final Context context)
	{
		// Cancels only the PendingIntent stored by this instance's last initialize.
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 
		if (alarmManager != null)
		{
			alarmManager.cancel(pendingIntent);
		}
	}
}
