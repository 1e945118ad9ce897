/*
 * Adds a banner ad and an interstitial ad to any activity built on BaseActivity. The banner is
 * created lazily by loadBannerAd, which runs after every setContentView overload, and it is
 * inserted into the layout's ad container only once it has loaded. The interstitial is created and
 * loaded in onCreate and reloaded after each close. It is shown only through showInterstitialAd,
 * which needs the activity to be in the foreground. Triggers are the first load (when the launch
 * intent asks for it), a local broadcast whose action is built from the runtime class name, and a
 * single delayed task posted in onCreate.
 */
package app.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.net.Ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rssnews.Russia.R;

import haibison.android.fad7.ActivityWithFragments;

public class BaseAdsActivity extends BaseActivity {

    private static final String className = BaseAdsActivity.class.getName();

    /**
     * Boolean launch extra: when true, the interstitial is shown the first time it finishes
     * loading, provided no interstitial has been opened yet for this intent.
     */
    public static final String EXTRA_SHOW_INTERSTITIAL_ON_LOAD = className + ".SHOW_INTERSTITIAL_AD_ON_FIRST_LOAD";

    /**
     * Integer counter kept in the activity's own intent, incremented on each interstitial open and
     * read to stop further automatic shows on load.
     */
    private static final String EXTRA_INTERSTITIAL_SHOW_COUNT = className + "INTERNAL.INTERSTITIAL_AD_SHOW_COUNT";

    private ViewGroup adContainer;

    private AdView adView;

    private InterstitialAd interstitialAd;

    /**
     * True from onStart/onResume until onPause, and cleared again by onStop; showInterstitialAd
     * refuses to show while it is false.
     */
    private boolean isForeground = false;

    /**
     * Holds the delayed show task posted in onCreate so onDestroy can cancel it.
     */
    private final Handler handler = new Handler();

    /**
     * The result type T is chosen by the caller and is not checked here; the inherited a receives
     * this class as the activity to build.
     */
    public static <T extends ActivityWithFragments.a> T newBuilder(Context context) {
        return a(context, BaseAdsActivity.class);
    }

    public static void sendShowInterstitialBroadcast(BaseAdsActivity activity) {
        // Only receivers registered by activities with the same runtime class name get this,
        // because the action includes that name; each receiver still shows the ad only if its
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(buildActionName(activity, "INTERNAL.SHOW_INTERSTITIAL_AD")));
    }

    /**
     * @param activity current activity.
     * @param suffix   suffix for the action.
     * @return action name = class name of activity + "." + {@code suffix}.
     */
    private static String buildActionName(BaseAdsActivity activity, String suffix) {
        // For example, a MainActivity instance yields
        // "app.activities.MainActivity.INTERNAL.SHOW_INTERSTITIAL_AD", so subclasses never share
        // an action.
        return activity.getClass().getName() + "." + suffix;
    }

    /**
     * Shows or hides {@link #adView}.
     *
     * @param visible true or false.
     */
    private void setAdVisible(boolean visible) {
        if (adContainer != null) {
            // Clearing first means the ad view is never added twice, and a failed load leaves the
            // container empty; nothing happens until loadBannerAd has found the container.
            adContainer.removeAllViews();
            if (visible && adView != null)
                adContainer.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns true only when the ad was actually shown; if it is not loaded yet or the activity is
     * in the background, the call is silently dropped.
     */
    protected boolean showInterstitialAd() {
        boolean shown;
        if (shown = (isForeground
                && interstitialAd != null
                && interstitialAd.isLoaded()))
            interstitialAd.show();
        return shown;
    }

    /**
     * Loads an {@link AdRequest} into {@link #adView}. The layout must contain a view with id
     * {@code R.id.ad_view_container}.
     */
    @SuppressLint("InlinedApi")
    protected void loadBannerAd() {
        // This guard makes repeated setContentView calls harmless: once the container or the ad
        // view exists, nothing is rebuilt.
        if (!Ads.AdRequests.isApiLevelSupported()
                || adContainer != null || adView != null)
            return;

        adContainer = findViewById(R.id.ad_view_container);
        // adContainer stays null here, so a later setContentView with a layout that has the
        // container will retry.
        if (adContainer == null)
            return;

        final AdRequest adRequest = Ads.AdRequests.buildAdRequest();

        {
            adView = new AdView(this);
            adView.setAdSize(AdSize.g);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            // The banner stays out of the layout until this listener's onAdLoaded adds it to the
            // container.
            adView.setAdListener(adListener);

            adView.loadAd(adRequest);
        }
    }

    //////////////////////////////////////////////////////////////
    //                      Listeners                           //
    //////////////////////////////////////////////////////////////

    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            setAdVisible(true);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            setAdVisible(false);
        }
    };

    private final BroadcastReceiver interstitialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compares against the action for this activity's runtime class, so a broadcast built
            // for another class is ignored.
            if (buildActionName(BaseAdsActivity.this, "INTERNAL.SHOW_INTERSTITIAL_AD").equals(action))
                showInterstitialAd();
        }
    };

    //////////////////////////////////////////////////////////////
    //                       Lifecycle                          //
    //////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The interstitial, its listener and the broadcast receiver are all set up only inside
        // this branch; onDestroy relies on interstitialAd being non-null to know that the receiver
        // was registered.
        super.onCreate(savedInstanceState);
        if (Ads.AdRequests.isApiLevelSupported()
                && !TextUtils.isEmpty("YOUR_INTERSTITIAL_AD_UNIT_ID")) {
            interstitialAd = new InterstitialAd(this);

            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Because the count is incremented on open, only the very first load can
                    // auto-show: after one show the count is 1, so the reload triggered on close
                    // does not open another ad.
                    if (getIntent().getBooleanExtra(EXTRA_SHOW_INTERSTITIAL_ON_LOAD, false)
                            && getIntent().getIntExtra(EXTRA_INTERSTITIAL_SHOW_COUNT, 0) == 0)
                        showInterstitialAd();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Example: count 0 becomes 1 on the first open, then 2 on the next one
                    // triggered by broadcast or timer.
                    getIntent().putExtra(EXTRA_INTERSTITIAL_SHOW_COUNT,
                            getIntent().getIntExtra(EXTRA_INTERSTITIAL_SHOW_COUNT, 0) + 1);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Reloads right away so the next broadcast or timed call finds a loaded ad.
                    interstitialAd.loadAd(Ads.AdRequests.buildAdRequest());
                }
            });

            interstitialAd.loadAd(Ads.AdRequests.buildAdRequest());

            LocalBroadcastManager.getInstance(this).registerReceiver(interstitialReceiver, new IntentFilter(buildActionName(this, "INTERNAL.SHOW_INTERSTITIAL_AD")));
        }//if (Ads.AdRequests.isApiLevelSupported())

        //Show an interstitial ad once, 10 minutes after creation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted whether or not the interstitial exists; if it is missing, not loaded, or
                // the activity is not in the foreground when the task fires, nothing is shown and
                // the task is not retried.
                showInterstitialAd();
            }
        }, 10 * 60 * 1000);
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            try {
                // Registration happened only when interstitialAd was created, so the receiver is
                // unregistered under the same condition; any failure is logged rather than allowed
                // to stop destruction.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(interstitialReceiver);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Nulling it makes any later showInterstitialAd call return false.
            interstitialAd = null;
        }
        if (adView != null) adView.destroy();
        // Cancels the pending delayed show so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
        // Cleared after super so the flag reflects the paused state for any later ad callback.
        isForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here as well as in onResume, so a show requested between onStart and onResume is
        // allowed.
        isForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        // Runs after the layout is in place so findViewById can locate the ad container.
        loadBannerAd();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        loadBannerAd();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        loadBannerAd();
    }
}
