package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import app.Host;
import app.Start;
import app.services.RssNewsUpdaterService;

import com.rssnews.Russia.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheNewspapersOfTheNewsApiWithTheirLogos() throws Exception {
        final NewsApiServer server = Host.startNewsApi();
        assertEquals(Arrays.asList("RSS News Russia", "  Lenta.ru, logo set", "  Известия, logo set",
                "  Коммерсантъ, logo set", "Refresh database: enabled"), Start.mainScreen(Start.startMainActivity(new Host())));
        server.stop();
    }

    @Test
    public void anEmptyGridWithoutANetworkSaysSoAndStartsNoUpdate() throws Exception {
        final Host host = new Host();
        shadowOf((ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final TextView message = activity.findViewById(R.id.recycler_fragment__text__message);
        host.runUntil(() -> activity.getString(R.string.msg__network_not_available_try_again)
                .equals(message.getText().toString()));
        for (Intent intent : host.started)
            assertNotEquals(RssNewsUpdaterService.ACTION_UPDATE, intent.getAction());
    }

    @Test
    public void refreshIsDisabledWhileTheUpdaterIsBusy() throws Exception {
        final Host host = new Host();
        final MainActivity activity;
        try (ServerSocket slowApi = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(slowApi.getLocalPort()));
            activity = Robolectric.setupActivity(MainActivity.class);
            host.runUntil(() -> !Start.isRefreshEnabled(activity));
            assertEquals(activity.getString(R.string.msg__loading_news),
                    ((TextView) activity.findViewById(R.id.recycler_fragment__text__message)).getText().toString());
            try (Socket request = slowApi.accept()) {
                request.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        host.runUntil(() -> Start.isRefreshEnabled(activity));
    }
}
