/*
 * Stand-in for haibison's wake_lock_service library: a Service that runs its commands one at a time on a worker
 * thread, under a wake lock, and tells its bound callbacks whether it is busy (-2) or idle (-1).
 */
package haibison.android.wake_lock_service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class c extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final List<b> callbacks = new CopyOnWriteArrayList<>();

    private PowerManager.WakeLock wakeLock;

    private int commandCount = 0;

    private final haibison.android.wake_lock_service.a.a_2 binder = new haibison.android.wake_lock_service.a.a_2() {
        @Override
        public void a(b callback) {
            callbacks.add(callback);
            callback.a(getState());
        }

        @Override
        public void b(b callback) {
            callbacks.remove(callback);
        }

        @Override
        public Bundle a(int command) {
            return c.this.a(command);
        }
    };

    /** Takes a wake lock for {@code timeout} milliseconds. */
    public static void a(Context context, long timeout) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, c.class.getName())
                .acquire(timeout);
    }

    private synchronized int getState() {
        return commandCount > 0 ? -2 : -1;
    }

    private synchronized void countCommand(int delta) {
        final int oldState = getState();
        commandCount += delta;
        if (getState() == oldState)
            return;
        if (commandCount > 0)
            wakeLock.acquire();
        else
            wakeLock.release();
        for (b callback : callbacks)
            callback.a(getState());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** @return this service's context. */
    protected Context d() {
        return this;
    }

    /** Runs {@code command} on the worker thread, after the commands before it. */
    protected void a(final Runnable command) {
        countCommand(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    countCommand(-1);
                }
            }
        });
    }

    /** Finishes the command of {@code intent}: the service stops when no other command is left. */
    protected synchronized void a(Intent intent) {
        if (commandCount <= 1)
            stopSelf();
    }

    /** @return the answer to {@code command}, through the binder; none by default. */
    protected Bundle a(int command) {
        return null;
    }

    /** Builds and starts the intents of a service. */
    public static class a {

        private final Context context;

        private final Intent intent;

        public a(Context context, Class<? extends c> service, String action, Uri data) {
            this.context = context;
            intent = new Intent(action, data, context, service);
        }

        public Intent getIntent() {
            return intent;
        }

        public ComponentName start() {
            return context.startService(intent);
        }
    }
}
