/*
 * Broadcast receiver that sets a repeating daily alarm for 05:00 local time and starts the RSS
 * news updater service when it fires. The alarm is set again on boot, because AlarmManager alarms
 * are lost on reboot. Its PendingIntent targets this same receiver with ACTION_UPDATE_RSS_NEWS,
 * which closes the loop.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.services.RssNewsUpdaterService;

import haibison.android.wake_lock_service.c;

import java.util.Calendar;

public class CommonReceiver extends BroadcastReceiver {

    private static final String CLASS_NAME = CommonReceiver.class.getName();

    /**
     * Intent actions.
     */
    public static final String
            ACTION_UPDATE_RSS_NEWS = CLASS_NAME + ".UPDATE_RSS_NEWS";

    public static void scheduleDailyUpdate(Context context) {
        //	Calculate the first update time
        Calendar time = Calendar.getInstance();
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.HOUR_OF_DAY, 5);
        // If 05:00 today is already past or exactly now, 24 hours are added: a call at 07:30 gives
        // 05:00 tomorrow, and a call at 04:00 gives 05:00 today.
        if (time.getTimeInMillis() <= System.currentTimeMillis())
            time.add(Calendar.MILLISECOND, 24 * 60 * 60 * 1000);

        Intent intent = new Intent(context, CommonReceiver.class)
                .setAction(ACTION_UPDATE_RSS_NEWS);
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so each call replaces the
        // alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            scheduleDailyUpdate(context);

        else if (ACTION_UPDATE_RSS_NEWS.equals(action)) {
            c.a(context, 10000L);
            RssNewsUpdaterService.IntentBuilder.newUpdater(context)
                    .start();
        }
    }
}
