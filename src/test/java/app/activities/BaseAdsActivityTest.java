/*
 * Tests BaseAdsActivity under Robolectric: its banner, the count of interstitial showings it keeps
 * in its own intent, and how Back is offered to its fragments before the screen closes. Each test
 * starts the screen through start, which takes the intent the builder sends, sets the show-on-load
 * extra on it, and then builds the activity.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import app.newspapers.BaseFragment;

import com.google.android.gms.ads.AdView;
import com.rssnews.Russia.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseAdsActivityTest {

    private ActivityController<BaseAdsActivity> start(boolean showInterstitialOnLoad) {
        // The builder only sends an intent; the activity is then built from the intent that
        // Robolectric captured.
        BaseAdsActivity.newBuilder(RuntimeEnvironment.getApplication()).f().a(R.layout.activity__web).b();
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra(BaseAdsActivity.EXTRA_SHOW_INTERSTITIAL_ON_LOAD, showInterstitialOnLoad);
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(BaseAdsActivity.class, intent).setup();
    }

    /**
     * Always claims Back, so the activity must not finish while this fragment is attached.
     */
    public static class BackHandlingFragment extends BaseFragment {
        @Override
        public boolean handleBackPress() {
            return true;
        }
    }

    /** @return how many times the interstitial was shown, after the ads' answers. */
    private static int interstitialsShown(BaseAdsActivity activity) {
        // Queued main-looper work runs first, so the count read afterwards includes it.
        shadowOf(Looper.getMainLooper()).idle();
        // The key is the class name followed directly by the INTERNAL suffix; the value is 0 while
        // nothing has been shown.
        return activity.getIntent().getIntExtra(BaseAdsActivity.class.getName() + "INTERNAL.INTERSTITIAL_AD_SHOW_COUNT", 0);
    }

    @Test
    public void theBannerShowsOnceLoadedAndTheInterstitialOnceOnFirstLoad() {
        final BaseAdsActivity activity = start(true).get();
        assertEquals(1, interstitialsShown(activity));
        // Reading a second time idles the looper again, and the count must not grow.
        assertEquals(1, interstitialsShown(activity));
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
        // With the extra false, nothing shows on load.
        assertEquals(0, interstitialsShown(start(false).get()));
    }

    @Test
    public void theInterstitialShowsOnBroadcastAndTenMinutesAfterCreationButNeverInTheBackground() {
        final ActivityController<BaseAdsActivity> controller = start(false);
        final BaseAdsActivity activity = controller.get();
        BaseAdsActivity.sendShowInterstitialBroadcast(activity);
        assertEquals(1, interstitialsShown(activity));
        // Ten minutes of main-looper time triggers the timed showing, which takes the count from 1
        // to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(2, interstitialsShown(activity));

        // Once paused and stopped, a broadcast leaves the count at 2.
        controller.pause().stop();
        BaseAdsActivity.sendShowInterstitialBroadcast(activity);
        assertEquals(2, interstitialsShown(activity));
    }

    @Test
    public void backIsOfferedToTheFragmentsFirstThenClosesTheScreen() {
        final BaseAdsActivity activity = start(false).get();
        final BaseFragment fragment = new BackHandlingFragment();
        // commitNow attaches the fragment at once, so the next onBackPressed already sees it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // After removal no fragment claims Back, so the press finishes the activity.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
