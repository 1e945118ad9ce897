/*
 * Main screen that lists newspapers and offers share, rate, refresh and contact actions. Before
 * super.onCreate it passes its layout and NewspapersFragment into the inherited builder chain. It
 * then binds RssNewsUpdaterService and, once connected, registers serviceCallback on the binder.
 * The state reported by that callback is cached in serviceState and decides whether the refresh
 * menu item is enabled.
 */
package app.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;

import app.newspapers.NewspapersFragment;
import app.services.RssNewsUpdaterService;

import com.rssnews.Russia.R;

import haibison.android.fad7.ActivityWithFragments;
import haibison.android.temp_file_provider.TempFilesCleanerService;
import haibison.android.wake_lock_service.ToastsService;

public class MainActivity extends BaseAdsActivity implements ServiceConnection {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onDestroy checks it
     * before handing the callback back.
     */
    private haibison.android.wake_lock_service.a wakeLockService;
    /**
     * Starts at -1, the only value for which refresh is enabled in onCreateOptionsMenu.
     */
    private int serviceState = -1;

    private final haibison.android.wake_lock_service.b serviceCallback = new haibison.android.wake_lock_service.b.a() {
        @Override
        public void a(int state) {
            // Repeated reports of the same state are ignored, so the UI-thread call to d runs only
            // on real changes.
            if (serviceState != state) {
                serviceState = state;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted with runOnUiThread because the callback can arrive off the main
                        // thread.
                        MainActivity.this.d();
                    }
                });
            }
        }

        @Override
        public void a(int progress, Bundle extraInfo) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called with the activity's own intent before super.onCreate.
        a(this, getIntent())
                .d()
                .a(R.layout.activity__main)
                .a(NewspapersFragment.class, R.id.fragment__newspapers);
        super.onCreate(savedInstanceState);
        // Unbound in onDestroy; the connection callbacks below fill wakeLockService.
        bindService(new Intent(this, RssNewsUpdaterService.class), this, Context.BIND_AUTO_CREATE);
        TempFilesCleanerService.a.a(this)
                .a("0f5f918b-71b4-4617-9d1c-429aab2c9f05")
                .start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__main, menu);
        menu.findItem(R.id.action__refresh_database)
                .setEnabled(serviceState == -1);

        return true;
    }

    @Override
    protected void onDestroy() {
        if (wakeLockService != null) {
            try {
                // Passes the same callback object that was registered, before unbinding.
                wakeLockService.b(serviceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        try {
            // Wrapped so that a failed unbind, for example when the bind never succeeded, is
            // logged and destruction continues.
            unbindService(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through BaseActivity.onBackPressed, so a fragment can consume it first.
                onBackPressed();
                break;

            case R.id.action__share:
                try {
                    // The text is the formatted app label, a colon, and the store link.
                    final String message = String.format("%s: %s",
                            getString(R.string.ptext__s_for_android, getString(R.string.app_name)),
                            "https://play.google.com/store/apps/details?id=com.rssnews.Russia");
                    startActivity(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, message));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action__rate_us:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                                          Uri.parse("https://play.google.com/store/apps/details?id=com.rssnews.Russia")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action__refresh_database:
                // Starts an update that may run on any available network.
                RssNewsUpdaterService.IntentBuilder.newUpdater(this)
                        .setUpdateOnAllAvailableNetworks(true)
                        .start();
                break;

            case R.id.action__contact_email:
                new haibison.android.fad7.b.a.a_2()
                        .b("support@example.com")
                        .a(this);
                break;

            default:
                // Unhandled items return the superclass result; every handled case falls through
                // to true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        wakeLockService = haibison.android.wake_lock_service.a.a_2.a(service);
        try {
            // If registering the callback fails, the activity finishes, since the refresh state
            // could not be tracked.
            wakeLockService.a(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastsService.a(n(), R.string.msg__unknown_error_try_again);
            finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        wakeLockService = null;
    }

    public static class MainActivityBuilder extends ActivityWithFragments.a {

        public MainActivityBuilder(Context context) {
            // Fixes the target activity to MainActivity.
            super(context, MainActivity.class);
        }
    }
}
