package com.ralnevan.global.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** RalnevanAlarm schedules a broadcast; RalnevanAlarmReceiver starts the service it names. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /** A game's service, declared with the receiver's action in the game's manifest (added to the host below). */
    public static class SyncService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /** A service the receiver's filter does not name. */
    public static class OtherService extends SyncService {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void declareGameService() {
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Robolectric has no game manifest, so the service and the receiver's filter are
        // registered on the host's package manager.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, SyncService.class));
        // The filter's only action is SyncService's class name, so OtherService is not covered and
        // the second test depends on that.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(app, RalnevanAlarmReceiver.class),
                new IntentFilter(SyncService.class.getName()));
    }

    /** Lets the system fire the one scheduled alarm and returns the service it started, if any. */
    private Intent fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast is delivered on the main looper, and idling runs the receiver
        // before the started service is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void alarmStartsTheDeclaredServiceAndCancelRemovesIt() {
        RalnevanAlarm alarm = new RalnevanAlarm(RalnevanAlarmReceiver.class.getName(), SyncService.class.getName());
        // Taken before initialize so that triggerAtTime must be at least now + 60000.
        long now = System.currentTimeMillis();
        alarm.initialize(app, 60000, true);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(60000, scheduled.interval);
        assertTrue(scheduled.triggerAtTime >= now + 60000); // first fires one interval from now
        assertEquals(new ComponentName(app, SyncService.class), fire().getComponent());

        // The alarm is still scheduled after it fires, so only cancelAlarm removes it.
        assertNotNull(alarms.peekNextScheduledAlarm());
        alarm.cancelAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void undeclaredServiceIsNotStarted() {
        // OtherService is not in the receiver's filter, so firing the alarm must start nothing.
        new RalnevanAlarm(RalnevanAlarmReceiver.class.getName(), OtherService.class.getName()).initialize(app, 60000, false);
        assertNull(fire());
    }
}
