package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import app.services.RssFeedsDownloaderService;
import app.services.RssNewsUpdaterService;

import haibison.android.temp_file_provider.TempFilesCleanerService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import newsapi.NewsApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the app under Robolectric: builds each service once, gives its binder to the bindings, hands
 * it each intent started for it, and runs the main looper until the work ends.
 */
public class Host {

    /**
     * Services, bindings and started intents are all read from this one application.
     */
    public final Application application = RuntimeEnvironment.getApplication();

    /** The intents started for the services, in order. */
    public final List<Intent> started = new ArrayList<>();

    /**
     * Keyed by service class name, the same key runUntil reads from a started intent's component.
     */
    private final Map<String, Service> services = new HashMap<>();

    /**
     * Last state reported per service, keyed like services. It is written by the state callback
     * and read by runUntilIdle's check.
     */
    private final Map<String, Integer> states = new ConcurrentHashMap<>();

    /**
     * Incremented before each command, so the first start id is 1 and no two commands share an id.
     */
    private int startId;

    public Host() throws RemoteException {
        for (Class<? extends Service> serviceClass : new Class[]{RssNewsUpdaterService.class,
                RssFeedsDownloaderService.class, TempFilesCleanerService.class}) {
            // Each service is created once and reused for every intent and binding during the
            // test.
            final Service service = Robolectric.buildService(serviceClass).create().get();
            final String name = serviceClass.getName();
            services.put(name, service);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, serviceClass),
                    new ComponentName(application, serviceClass), service.onBind(null));
            // Subscribes to the service's binder so its state changes land in states.
            haibison.android.wake_lock_service.a.a_2.a(service.onBind(null)).a(new haibison.android.wake_lock_service.b.a() {
                @Override
                public void a(int state) {
                    states.put(name, state);
                }

                @Override
                public void a(int progress, Bundle extraInfo) {
                }
            });
        }
    }

    /** Starts the news API stand-in with its shipped data, as the JVM's http proxy. */
    public static NewsApiServer startNewsApi(String dataFile, String password) throws IOException {
        final NewsApiServer server = new NewsApiServer(new File(dataFile), new File("stubs/newsapi/files"),
                "user@news-api.example", password);
        // From here on, the JVM's http requests go through this server.
        server.setAsHttpProxy();
        return server;
    }

    public static NewsApiServer startNewsApi() throws IOException {
        return startNewsApi("stubs/newsapi/newspapers.json", new String(ApiCredentials.PASSWORD));
    }

    public <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass.getName()));
    }

    /** Runs the started services and the main looper until {@code done} holds, for at most 30 seconds. */
    public void runUntil(Callable<Boolean> done) throws Exception {
        // Wall-clock deadline: 30000 ms is 30 seconds.
        final long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            Intent intent;
            // Only the three services built in the constructor can be found here. Any other
            // started service has no entry in services.
            while ((intent = shadowOf(application).getNextStartedService()) != null)
            {
                started.add(intent);
                // Started intents are delivered before idling, so a command that starts another
                // has it delivered on the next pass.
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            // 20 ms of looper time, so delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so results posted by the work count. The deadline is checked
            // afterwards, so a success on the last pass still returns.
            if (done.call())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("The work did not end");
            // Real sleep, so work on other threads can progress between passes.
            Thread.sleep(20);
        }
    }

    /** @return the values of {@code column} in the rows of {@code table} that {@code selection} selects, sorted. */
    public List<String> query(Class<? extends ContentProvider> provider, Class<?> table, String column, String selection) {
        final List<String> values = new ArrayList<>();
        // The sort order is the column itself, which gives the sorted result; try-with-resources
        // closes the cursor.
        try (Cursor cursor = application.getContentResolver().query(haibison.android.simpleprovider.b.a(application,
                provider, table), new String[]{column}, selection, null, column)) {
            while (cursor.moveToNext())
                values.add(cursor.getString(0));
        }
        return values;
    }

    /** Runs until no service has a command left. */
    public void runUntilIdle() throws Exception {
        // Also waits for an empty start queue, because a command that just ended may have queued
        // another one.
        runUntil(() -> !states.containsValue(-2) && shadowOf(application).peekNextStartedService() == null);
    }
}
