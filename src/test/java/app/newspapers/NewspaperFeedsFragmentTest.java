/*
 * Tests the newspaper screen. Tapping the first tile on the main screen opens a BaseAdsActivity
 * whose list must show three news rows, newest first, and tapping a row opens a web screen on its
 * link. Each test starts the local news API server and a Host before it runs and stops the server
 * afterwards.
 */
package app.newspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.Host;
import app.Start;
import app.activities.BaseAdsActivity;

import com.rssnews.Russia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import newsapi.NewsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewspaperFeedsFragmentTest {

    /**
     * Started in setUp and stopped in tearDown, so every test gets a fresh server.
     */
    private NewsApiServer server;

    private Host host;

    /**
     * Set by openLenta, so the tests can read the rows of the opened screen.
     */
    private RecyclerView news;

    @Before
    public void setUp() throws Exception {
        server = Host.startNewsApi();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the row {@code position} of the list of {@code activity}, and starts the screen it opens. */
    private static BaseAdsActivity tap(Activity activity, int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler_fragment__recycler)).getChildAt(position).performClick();
        // The click only starts an intent; the next screen is built and set up from the intent
        // that Robolectric captured.
        return Robolectric.buildActivity(BaseAdsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Opens Lenta.ru, the first tile, and runs until its news show with their images. */
    private BaseAdsActivity openLenta() throws Exception {
        // Tile 0 is the first newspaper in the grid order checked by MainActivityTest.
        final BaseAdsActivity activity = tap(Start.startMainActivity(host), 0);
        news = activity.findViewById(R.id.recycler_fragment__recycler);
        // Waits for three rows and a drawable on the first row's image, so the news and at least
        // the first image have loaded.
        host.runUntil(() -> news.getChildCount() == 3 && ((ImageView) news.getChildAt(0)
                .findViewById(R.id.fragment__newspaper_feeds__list_item__news__image)).getDrawable() != null);
        return activity;
    }

    @Test
    public void aTileOpensItsNewspaperWithTheNewsOfItsFeedsNewestFirst() throws Exception {
        final BaseAdsActivity activity = openLenta();
        assertEquals("Lenta.ru", activity.getTitle().toString());
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < news.getChildCount(); i++)
            rows.add(((TextView) news.getChildAt(i).findViewById(R.id.fragment__newspaper_feeds__list_item__news__text__title))
                    .getText() + ": " + ((TextView) news.getChildAt(i).findViewById(
                    R.id.fragment__newspaper_feeds__list_item__news__text__description)).getText());
        // Each row reads as its title and description joined by ": ", listed in the order the list
        // shows them.
        assertEquals(Arrays.asList("Открылась новая станция метро: Станция открыта для пассажиров.",
                "Москва встретила первый снег: В столице выпал первый снег.",
                "Прогноз погоды на выходные: Ожидается похолодание."), rows);
    }

    @Test
    public void aNewsRowOpensItsLinkInTheWebView() throws Exception {
        // Row 0 is the newest item, so its title becomes the web screen's title.
        final BaseAdsActivity activity = tap(openLenta(), 0);
        assertEquals("Открылась новая станция метро", activity.getTitle().toString());
        final WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.fragment__web)).getChildAt(0);
        // The web view must have loaded that item's link from the served data.
        assertEquals("http://lenta.example/news/2026/12/10/metro/", shadowOf(webView).getLastLoadedUrl());
        // JavaScript must be enabled in the web view that shows the news page.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
