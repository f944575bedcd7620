/*
 * Runs a service that sends a session heartbeat every 30 seconds while at least one caller has
 * asked it to start. Callers use the static start and stop helpers, which deliver START or STOP
 * action intents. onStartCommand counts outstanding starts, begins the repeating task when the
 * count goes from 0 to 1, and schedules shutdown 2 seconds after it returns to 0. The counter,
 * reporter and all tasks are used on the handler's thread, the one that created the service.
 */
package com.ralnevan.ww.android.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.ralnevan.global.android.util.DebugLog;

public class HeartbeatService extends Service {
    private static final String tag = HeartbeatService.class.getSimpleName();

    private static final String actionPrefix;

    private static final String startAction;

    private static final String stopAction;

    static {
        // Both action strings are prefixed with the fully qualified class name, so they cannot
        // clash with actions built from another class name.
        actionPrefix = HeartbeatService.class.getName() + '.';
        startAction = actionPrefix + "START_HEARBEAT";
        stopAction = actionPrefix + "STOP_HEARBEAT";
    }

    private Handler handler;
    private Runnable heartbeatTask;
    private Runnable stopTask;
    private SessionHeartbeat reporter;

    private int activeCount = 0;

    private final class HeartbeatTask implements Runnable {
        public final void run() {
            DebugLog.logDebug(tag, "Sending heartbeat");
            reporter.send();
            // Reposting itself after each send makes the task repeat every 30 seconds until
            // removeCallbacks cancels it.
            handler.postDelayed(heartbeatTask, 30 * 1000);
        }
    }

    private final class StopTask implements Runnable {
        public final void run() {
            DebugLog.logDebug(tag, "Canceling heartbeats");
            handler.removeCallbacks(heartbeatTask);
            // Removing the heartbeat task before stopSelf keeps a queued send from running after
            // shutdown has begun.
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        heartbeatTask = new HeartbeatTask();
        stopTask = new StopTask();
        reporter = new SessionHeartbeat();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(stopTask);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (startAction.equals(action)) {
            activeCount++;
            if (activeCount == 1) {
                // Cancels a shutdown still pending from an earlier stop, and clears any queued
                // heartbeat so that only one repeating chain runs.
                handler.removeCallbacks(stopTask);
                handler.removeCallbacks(heartbeatTask);
                handler.post(heartbeatTask);
            }
        } else if (stopAction.equals(action)) {
            activeCount--;
            if (activeCount == 0) {
                // The 2-second delay lets a quick restart cancel the shutdown: stop and then start
                // 1 second later moves the count 1→0→1, and stopTask is removed before it runs.
                handler.postDelayed(stopTask, 2 * 1000);
            }
        } else {
            DebugLog.logError(tag, "Unknown action: " + action);
        }
        // The service is not recreated after its process is killed, and a new instance starts with
        // the count at 0.
        return Service.START_NOT_STICKY;
    }

    static void start(Context ctxt) {
        Intent svc = new Intent(ctxt, HeartbeatService.class);
        svc.setAction(startAction);
        ctxt.startService(svc);
    }

    static void stop(Context ctxt) {
        Intent svc = new Intent(ctxt, HeartbeatService.class);
        svc.setAction(stopAction);
        ctxt.startService(svc);
    }
}
