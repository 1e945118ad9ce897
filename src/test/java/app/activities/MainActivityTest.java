/*
 * Tests MainActivity under Robolectric, against the local news API server, with no network, or
 * with a socket that holds back its answer. Host builds the services and runs them together with
 * the main looper. Start reads the grid's lines and the state of the Refresh item. The tests cover
 * the first screen, handing the same cursor to the grid again, the empty offline grid, Refresh
 * while the updater is busy, the menu actions, and temp-file cleanup at start.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.Host;
import app.Start;
import app.newspapers.RecyclerFragment;
import app.services.RssNewsUpdaterService;

import com.rssnews.Russia.R;

import haibison.android.temp_file_provider.TempFileProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page the share text and the rate intent are both expected to point at.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.rssnews.Russia";

    @Test
    public void startShowsTheNewspapersOfTheNewsApiWithTheirLogos() throws Exception {
        final NewsApiServer server = Host.startNewsApi();
        // Expects the title, then three newspapers in grid order, each with its logo, then Refresh
        // enabled.
        assertEquals(Arrays.asList("RSS News Russia", "  Lenta.ru, logo set", "  Известия, logo set",
                "  Коммерсантъ, logo set", "Refresh database: enabled"), Start.mainScreen(Start.startMainActivity(new Host())));
        server.stop();
    }

    @Test
    public void theGridKeepsShowingItsCursorWhenTheSameOneIsDeliveredAgain() throws Exception {
        final NewsApiServer server = Host.startNewsApi();
        final MainActivity activity = Start.startMainActivity(new Host());
        // The server is stopped first, so nothing new can load, and the grid must keep its own
        // cursor.
        server.stop();
        final RecyclerFragment.CursorRecyclerAdapter<?> adapter = (RecyclerFragment.CursorRecyclerAdapter<?>)
                ((RecyclerView) activity.findViewById(R.id.recycler_fragment__recycler)).getAdapter();
        // Hands the adapter the very cursor it already holds, then runs 100 ms of main-looper time
        // before checking that the cursor is still open.
        adapter.swapCursor(adapter.getCursor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(adapter.getCursor().isClosed());
        // Five lines: the title, three newspapers and the Refresh line.
        assertEquals(5, Start.mainScreen(activity).size());
    }

    @Test
    public void anEmptyGridWithoutANetworkSaysSoAndStartsNoUpdate() throws Exception {
        final Host host = new Host();
        // Clearing the networks before setup makes the network check fail from the first load on.
        shadowOf((ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final TextView message = activity.findViewById(R.id.recycler_fragment__text__message);
        // Waits until the message view shows the no-network text.
        host.runUntil(() -> activity.getString(R.string.msg__network_not_available_try_again)
                .equals(message.getText().toString()));
        // Checks every intent that Host recorded as started; none may carry ACTION_UPDATE.
        for (Intent intent : host.started)
            assertNotEquals(RssNewsUpdaterService.ACTION_UPDATE, intent.getAction());
    }

    @Test
    public void refreshIsDisabledWhileTheUpdaterIsBusy() throws Exception {
        final Host host = new Host();
        final MainActivity activity;
        // Port 0 takes any free port, and the socket listens on loopback only. It accepts the
        // updater's request but answers only when the test writes to it, which keeps the updater
        // busy until then.
        try (ServerSocket slowApi = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Sends HTTPS traffic through this socket as a proxy, so the updater's request waits
            // here.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(slowApi.getLocalPort()));
            activity = Robolectric.setupActivity(MainActivity.class);
            // While the request waits, Refresh must be disabled and the message must still read as
            // loading.
            host.runUntil(() -> !Start.isRefreshEnabled(activity));
            assertEquals(activity.getString(R.string.msg__loading_news),
                    ((TextView) activity.findViewById(R.id.recycler_fragment__text__message)).getText().toString());
            // The single accepted connection gets a 503 with an empty body, and closing it ends
            // the update.
            try (Socket request = slowApi.accept()) {
                request.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        // Once the update has failed, Refresh must become enabled again.
        host.runUntil(() -> Start.isRefreshEnabled(activity));
    }

    @Test
    public void theMenuRefreshesSharesRatesMailsAndGoesHome() throws Exception {
        // The Host is built only so the services are bound; its reference is not kept.
        new Host();
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action__refresh_database);
        Intent intent;
        // Skips started services until it reaches the one carrying the all-networks extra, which
        // is the one the Refresh item sends.
        do
            intent = shadowOf(activity).getNextStartedService();
        while (!intent.getBooleanExtra(RssNewsUpdaterService.EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false));
        assertEquals(RssNewsUpdaterService.ACTION_UPDATE, intent.getAction());

        shadowOf(activity).clickMenuItem(R.id.action__share);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("RSS News Russia for Android: " + STORE_PAGE, intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.action__rate_us);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + STORE_PAGE, intent.getAction() + " " + intent.getData());
        shadowOf(activity).clickMenuItem(R.id.action__contact_email);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@example.com",
                intent.getAction() + " " + intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart());

        // With activity checks on, no handler resolves the share and rate intents; the clicks must
        // not throw, and home must still finish the screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action__share);
        shadowOf(activity).clickMenuItem(R.id.action__rate_us);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theStartCleansTheExpiredTempFilesOfItsGroup() throws Exception {
        final Host host = new Host();
        // Only the file made with a time 1 ms in the past is expected to go. The one made a minute
        // ahead must stay, and so must the one in the other group even with time 0.
        final String group = "0f5f918b-71b4-4617-9d1c-429aab2c9f05";
        final File expired = TempFileProvider.a(host.application, System.currentTimeMillis() - 1, group);
        final File fresh = TempFileProvider.a(host.application, System.currentTimeMillis() + 60000, group);
        final File otherGroup = TempFileProvider.a(host.application, 0, "e6b67e5f-adf7-4c3b-9fe8-2faa48d53133");
        Robolectric.setupActivity(MainActivity.class);
        // Waits until the services that the activity started, the cleaner among them, have
        // finished their commands.
        host.runUntilIdle();
        assertFalse(expired.exists());
        assertTrue(fresh.exists() && otherGroup.exists());
    }
}
