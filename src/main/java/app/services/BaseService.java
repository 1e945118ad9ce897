package app.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

public abstract class BaseService extends haibison.android.wake_lock_service.c
{
    protected Context getContext()
    {
        return d();
    }//getContext()

    protected void executeCommand(Runnable command)
    {
        a(command);
    }//executeCommand()

    protected void finishCommand(Intent intent)
    {
        a(intent);
    }//finishCommand()

    /**
     * Makes this service run in the foreground, with an ongoing notification.
     */
    protected void startForeground(int id, int largeIcon, int smallIcon, PendingIntent contentIntent,
                                   CharSequence ticker, CharSequence title, CharSequence text)
    {
        startForeground(id, new Notification.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon))
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build());
    }//startForeground()

    protected void stopForeground()
    {
        stopForeground(true);
    }//stopForeground()

    /**
     * A command of this service, which may run in the foreground.
     */
    protected abstract class ForegroundTask implements Runnable
    {
    }//ForegroundTask

}//BaseService
