/*
 * Network helpers that open HTTP connections with fixed timeouts and read connectivity or Wi-Fi
 * state through system services. The connectivity check picks its API by SDK level and returns
 * true as soon as any network is both available and connected.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    private static final Uri CONTENT_URI = Uri.parse("content://");

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, so connecting and each read wait up to 30 seconds
        // before a SocketTimeoutException is thrown.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        return conn;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Marshmallow (API 23) on, networks are queried by Network handle, and older releases
        // use getAllNetworkInfo instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = connMgr.getAllNetworks();
            if (networks == null)
                return false;
            NetworkInfo info;
            // A null NetworkInfo is skipped rather than ending the loop, and an empty array falls
            // through to the final false.
            for (Network network : networks)
                if ((info = connMgr.getNetworkInfo(network)) != null
                        && info.isAvailable()
                        && info.isConnected())
                    return true;
        } else {
            final NetworkInfo[] networks = connMgr.getAllNetworkInfo();
            if (networks == null)
                return false;
            for (NetworkInfo network : networks)
                if (network.isAvailable()
                        && network.isConnected())
                    return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiEnabled(Context context) {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }
}
