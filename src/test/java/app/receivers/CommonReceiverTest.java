/*
 * Robolectric test of the boot receiver's daily alarm. `bootAt` shifts the default time zone so
 * that the local clock shows a chosen hour, then sends `BOOT_COMPLETED` and drains the main
 * looper. It then checks that the next alarm is a daily `RTC_WAKEUP` at 05:00 local time. The test
 * boots twice, at 4 and at 6 o'clock, and fires the second alarm's pending intent. It then checks
 * that the updater service was started and that a wake lock is held for ten seconds. `tearDown`
 * puts back the time zone that `bootAt` changed for the whole JVM.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.services.RssNewsUpdaterService;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        // `bootAt` replaces the JVM-wide default zone, so later tests would see a shifted clock
        // unless it is restored here.
        TimeZone.setDefault(timeZone);
    }

    /** Boots where the local time is {@code localHour} o'clock; checks the daily alarm and returns it. */
    private ShadowAlarmManager.ScheduledAlarm bootAt(int localHour, int daysToFive) {
        final int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a whole-hour zone offset that turns the current UTC hour into `localHour`, kept in
        // -12..11. For example, with UTC hour 10 and `localHour` 4, (4 - 10 + 36) % 24 - 12 gives
        // -6, so the zone is "GMT-6" and the local time is 4 o'clock.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (localHour - utcHour + 36) % 24 - 12)));
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Drains the main looper so the receiver's `onReceive` runs and schedules the alarm before
        // it is read.
        ShadowLooper.idleMainLooper();

        final ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        final Calendar five = Calendar.getInstance();
        five.set(Calendar.HOUR_OF_DAY, 5);
        five.set(Calendar.MINUTE, 0);
        five.set(Calendar.SECOND, 0);
        five.set(Calendar.MILLISECOND, 0);
        // Before 5 o'clock the alarm is due later the same day (`daysToFive` = 0); after it, the
        // alarm is due the next day (`daysToFive` = 1).
        five.add(Calendar.DAY_OF_MONTH, daysToFive);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(five.getTimeInMillis(), alarm.triggerAtTime);
        // The alarm repeats every 86 400 000 ms, one day.
        assertEquals(Duration.ofDays(1).toMillis(), alarm.interval);
        return alarm;
    }

    @Test
    public void bootSchedulesTheDailyUpdateAtFiveWhichStartsTheUpdaterUnderATenSecondWakeLock() throws Exception {
        bootAt(4, 0);
        // Fires the pending intent of the alarm set at 6 o'clock, as the alarm manager would at 5.
        bootAt(6, 1).operation.send();
        ShadowLooper.idleMainLooper();

        assertEquals(RssNewsUpdaterService.ACTION_UPDATE, shadowOf(application).getNextStartedService().getAction());
        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is still held at 9 999 ms and released once 10 001 ms have passed, so its
        // timeout is 10 seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9999));
        assertTrue(wakeLock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2));
        assertFalse(wakeLock.isHeld());
    }
}
