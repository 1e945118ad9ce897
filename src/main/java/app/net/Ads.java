/*
 * Builds AdMob ad requests that treat the emulator and the two listed device IDs as test devices,
 * and checks that the API level is at least Gingerbread (API 9).
 */
package app.net;

import android.os.Build;

import com.google.android.gms.ads.AdRequest;

public class Ads {

    public static class AdRequests {

        public static boolean isApiLevelSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        public static final String[] TEST_DEVICE_IDS = {
                "784D1D621525543268065F3009C2741A",
                "95181BC437D82A59D08F250057979F5B"
        };

        public static AdRequest buildAdRequest() {
            AdRequest.Builder builder = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            // Each listed ID is added after the emulator, so both kinds of test device are marked
            // on the same request.
            for (String id : TEST_DEVICE_IDS)
                builder.addTestDevice(id);
            return builder.build();
        }
    }
}
