/*
 * Robolectric tests of the feed downloader service against a local fake news API. `setUp` starts
 * that server and runs the newspaper updater first, so the news provider holds feed rows such as
 * 101 and 202 before any download. Each helper starts a service intent and runs the `Host` until
 * idle, so assertions see finished work. Items are read from the feeds provider and per-feed
 * fields from the news provider. One test also reads, through the service's binder, which feeds
 * are being downloaded while a socket holds a request pending.
 */
package app.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import app.Host;
import app.providers.RssFeedsProvider;
import app.providers.RssNewsProvider;

import com.rssnews.Russia.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import newsapi.NewsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssFeedsDownloaderServiceTest {

    private Host host;

    private NewsApiServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = Host.startNewsApi();
        RssNewsUpdaterService.IntentBuilder.newUpdater(host.application).start();
        // Downloads need the feed rows that this updater run stores; without it,
        // `feed(...).get(0)` would find no row.
        host.runUntilIdle();
    }

    @After
    public void tearDown() {
        // Frees the fake server so the next test can start its own.
        server.stop();
    }

    private void download(long feedId, boolean checkForTime) throws Exception {
        RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(host.application, feedId)
                .setCheckForTime(checkForTime)
                .start();
        host.runUntilIdle();
    }

    /**
     * Returns one column of the stored feed items, optionally filtered by an SQL selection.
     */
    private List<String> items(String column, String selection) {
        return host.query(RssFeedsProvider.class, RssFeedsProvider.FeedColumns.class, column, selection);
    }

    private String feed(long feedId, String column) {
        // Reads one column of the feed's own row; `get(0)` throws if the feed is unknown.
        return host.query(RssNewsProvider.class, RssNewsProvider.NewsFeedColumns.class, column, "feed_id = " + feedId).get(0);
    }

    private long[] downloadingFeedIds() throws Exception {
        // Binds the downloader and reads the long array under `EXTRA_DOWNLOADING_FEED_IDS` from
        // the bundle returned through that binder; an empty array means no download is running.
        return haibison.android.wake_lock_service.a.a_2.a(host.service(RssFeedsDownloaderService.class).onBind(null))
                .a(0).getLongArray(RssFeedsDownloaderService.EXTRA_DOWNLOADING_FEED_IDS);
    }

    @Test
    public void anRssFeedIsStoredWithTextDescriptionsTheClosestThumbnailsAndScaledImages() throws Exception {
        download(101, false);
        assertEquals(Arrays.asList("В столице выпал первый снег.", "Ожидается похолодание.", "Станция открыта для пассажиров."),
                items("description", "feed_id = 101"));
        // The first item has no image, and the second keeps the smaller thumbnail URL.
        assertEquals(Arrays.asList(null, "http://news-api.example/images/lenta-1-small.png",
                "http://news-api.example/images/lenta-2.png"), items("image_url", null));
        assertEquals(Arrays.asList("http://lenta.example/news/2026/12/09/weather/",
                "http://lenta.example/news/2026/12/10/metro/", "http://lenta.example/news/2026/12/10/snow/"),
                items("target_url", null));
        // Publish dates are stored as epoch milliseconds, written as text.
        assertEquals(Long.toString(1796882400000L), items("publish_date", "title = 'Москва встретила первый снег'").get(0));
        // `content_type` is "1" for this RSS feed and "2" for the HTML feed 202 below.
        assertEquals("1", feed(101, "content_type"));

        final float size = host.application.getResources().getDimension(R.dimen.feed__item__image__size);
        final List<String> images = items("local_image_file", "image_url LIKE '%lenta-2.png'");
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds of the saved image, not its pixels, to check that it was scaled to
        // fit within the square of `feed__item__image__size`.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(images.get(0), options);
        assertTrue(options.outWidth > 0 && options.outWidth <= size && options.outHeight <= size);
    }

    @Test
    public void aSecondDownloadReplacesTheItemsAndAnHtmlFeedIsRecordedWithNone() throws Exception {
        download(101, false);
        final List<String> ids = items("_id", null);
        download(101, false);
        assertEquals(3, items("_id", null).size());
        // The second download leaves three rows, none with an old `_id`, so items are deleted and
        // inserted again rather than updated in place.
        assertTrue(Collections.disjoint(ids, items("_id", null)));

        download(202, false);
        assertEquals("2", feed(202, "content_type"));
        // An HTML feed records its type but stores no items.
        assertEquals(Collections.emptyList(), items("_id", "feed_id = 202"));
    }

    @Test
    public void aFeedDownloadedInTheLast30MinutesIsSkippedWithCheckForTime() throws Exception {
        download(101, true);
        final String lastDownload = feed(101, "last_download");
        // A `last_download` other than "0" shows that the first download stamped the feed.
        assertNotEquals("0", lastDownload);
        download(101, true);
        // With check-for-time, a second request within 30 minutes is skipped, so the stamp does
        // not change.
        assertEquals(lastDownload, feed(101, "last_download"));
    }

    @Test
    public void commandZeroAnswersTheFeedsBeingDownloaded() throws Exception {
        // Port 0 gives a free loopback port, and the socket accepts nothing until the test calls
        // `accept`.
        try (ServerSocket slowSite = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Points `http.proxyPort` at the socket, so the download's request waits there
            // unanswered and the feed stays in the downloading list.
            System.setProperty("http.proxyPort", Integer.toString(slowSite.getLocalPort()));
            RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(host.application, 301).start();
            // Polls until the service reports a running download.
            host.runUntil(() -> downloadingFeedIds().length > 0);
            assertArrayEquals(new long[]{301}, downloadingFeedIds());
            try (Socket request = slowSite.accept()) {
                // A 404 with an empty body ends the download, after which the list is empty again.
                request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        host.runUntilIdle();
        assertArrayEquals(new long[0], downloadingFeedIds());
    }
}
