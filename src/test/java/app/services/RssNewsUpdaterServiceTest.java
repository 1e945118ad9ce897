/*
 * Robolectric tests of the newspaper updater service against the fake news API. The server runs
 * either with its default data or with a temporary JSON file and a given password. Each test
 * starts a server, runs one or more updates until idle, stops the server and then checks the
 * stored newspapers, feeds, logo files, "new" flags and the last-update time in shared
 * preferences. The tests cover a second sync that merges with the first, failed logo downloads, a
 * refused password, Wi-Fi-only updates and the replacement of an outdated logo.
 */
package app.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.ApiCredentials;
import app.Host;
import app.providers.RssNewsProvider;

import haibison.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import newsapi.NewsApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssNewsUpdaterServiceTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * With `onAllNetworks` false the updater does nothing off Wi-Fi, as
     * `offWifiNothingIsDownloadedUnlessAsked` shows.
     */
    private void update(boolean onAllNetworks) throws Exception {
        RssNewsUpdaterService.IntentBuilder.newUpdater(host.application)
                .setUpdateOnAllAvailableNetworks(onAllNetworks)
                .start();
        host.runUntilIdle();
    }

    private List<String> newspapers(String column, String selection) {
        return host.query(RssNewsProvider.class, RssNewsProvider.NewspaperColumns.class, column, selection);
    }

    private String logo(int newspaperId) {
        // Path of the local logo file of one newspaper; `get(0)` throws if the newspaper is not
        // stored.
        return newspapers("local_image_file", "newspaper_id = " + newspaperId).get(0);
    }

    private long lastUpdate() {
        // The stamp lives in the preferences named after `SimpleSettingsProvider`; it reads 0 when
        // no update has succeeded.
        return host.application.getSharedPreferences(SimpleSettingsProvider.class.getName(), Context.MODE_PRIVATE)
                .getLong("user.newspapers_last_update", 0);
    }

    @Test
    public void aSecondSyncRewritesNewerNewspapersKeepsOlderOnesAndDeletesGoneOnes() throws Exception {
        NewsApiServer server = Host.startNewsApi();
        update(false);
        server.stop();
        assertEquals(Arrays.asList("Lenta.ru", "Известия", "Коммерсантъ"), newspapers("display_name", null));
        // Newspaper 3 is missing from the second data set, so its logo should be deleted with it.
        final File goneLogo = new File(logo(3));
        assertTrue(goneLogo.isFile() && lastUpdate() > 0);

        final File data = File.createTempFile("newspapers", ".json");
        // The JSON uses single quotes. Newspaper 1 is renamed "Lenta" with the one feed 102.
        // Newspaper 2 is named "Kommersant" with feed 203, and the test name calls it older.
        // Newspaper 3 is left out.
        Files.write(data.toPath(), ("{'data': [{'id': 1, 'cc': 'RU', 'name': 'Lenta', 'updated_at': '2026-12-01 00:00:00',"
                + " 'feeds': {'data': [{'id': 102, 'name': 'Мир', 'url': 'http://lenta.example/rss/world'}]}},"
                + " {'id': 2, 'cc': 'RU', 'name': 'Kommersant', 'updated_at': '2026-11-01 09:30:00',"
                + " 'feeds': {'data': [{'id': 203, 'name': 'Мир', 'url': 'http://kommersant.example/rss/world'}]}}]}")
                .getBytes("UTF-8"));
        // The server accepts only `ApiCredentials.PASSWORD`, here converted from its char array.
        server = Host.startNewsApi(data.getPath(), new String(ApiCredentials.PASSWORD));
        update(false);
        server.stop();
        assertEquals(Arrays.asList("Lenta", "Коммерсантъ"), newspapers("display_name", null));
        // Feed 102 replaces newspaper 1's earlier feeds, newspaper 2 keeps 201 and 202 without
        // taking 203, and newspaper 3's feeds are gone.
        assertEquals(Arrays.asList("102", "201", "202"),
                host.query(RssNewsProvider.class, RssNewsProvider.NewsFeedColumns.class, "feed_id", null));
        assertFalse(goneLogo.exists());
    }

    @Test
    public void theLogosDownloadedAreSavedWhenTheLastOneCannotBeHad() throws Exception {
        final File data = File.createTempFile("newspapers", ".json");
        Files.write(data.toPath(), ("{'data': [{'id': 1, 'cc': 'RU', 'name': 'Lenta', 'updated_at': '2026-12-01 00:00:00',"
                + " 'logo': 'http://news-api.example/logos/lenta.png'}, {'id': 2, 'cc': 'RU', 'name': 'Vesti',"
                + " 'updated_at': '2026-12-01 00:00:00', 'logo': 'http://news-api.example/logos/vesti.png'}]}")
                .getBytes("UTF-8"));
        final NewsApiServer server = Host.startNewsApi(data.getPath(), new String(ApiCredentials.PASSWORD));
        update(false);
        server.stop();
        // After this sync newspaper 1 has `new` = 0 and newspaper 2 has `new` = 1, while newspaper
        // 1's logo file remains stored.
        assertEquals(Arrays.asList("0", "1"), newspapers("new", null));
        assertTrue(new File(logo(1)).isFile());
    }

    @Test
    public void aRefusedPasswordChangesNothing() throws Exception {
        final NewsApiServer server = Host.startNewsApi("stubs/newsapi/newspapers.json", "another password");
        // Passing true rules out the Wi-Fi check as the reason nothing changes.
        update(true);
        server.stop();
        assertEquals(Collections.emptyList(), newspapers("display_name", null));
        // A refused request leaves the last-update stamp at 0.
        assertEquals(0, lastUpdate());
    }

    @Test
    public void offWifiNothingIsDownloadedUnlessAsked() throws Exception {
        final NewsApiServer server = Host.startNewsApi();
        ((WifiManager) host.application.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        update(false);
        assertEquals(Collections.emptyList(), newspapers("display_name", null));
        // Asking for all networks downloads the three newspapers even with Wi-Fi off.
        update(true);
        server.stop();
        assertEquals(3, newspapers("display_name", null).size());
    }

    @Test
    public void logosAreDownloadedAndAnOutdatedOneIsReplacedAndCleaned() throws Exception {
        final NewsApiServer server = Host.startNewsApi();
        update(false);
        // Read relative to the working directory, from the file the fake server sends.
        final byte[] lentaLogo = Files.readAllBytes(Paths.get("stubs/newsapi/files/logos/lenta.png"));
        final File oldLogo = new File(logo(1));
        final String unchangedLogo = logo(2);
        assertArrayEquals(lentaLogo, Files.readAllBytes(oldLogo.toPath()));
        // After this first sync all three newspapers have `new` = 0.
        assertEquals(Arrays.asList("0", "0", "0"), newspapers("new", null));

        // A modification time of 0 makes the stored logo older than the server's, so the next sync
        // downloads it again.
        assertTrue(oldLogo.setLastModified(0));
        update(false);
        server.stop();
        // The replaced logo is written to a new path and the old file is deleted; newspaper 2's
        // logo keeps its path.
        assertFalse(oldLogo.exists());
        assertArrayEquals(lentaLogo, Files.readAllBytes(Paths.get(logo(1))));
        assertEquals(unchangedLogo, logo(2));
    }
}
