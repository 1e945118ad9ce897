/*
 * Stand-in for haibison's fad7 library: a FragmentActivity that lays out its screen from its intent (layout, title,
 * Up arrow, fragments with their containers and arguments), and the builder of that intent.
 */
package haibison.android.fad7;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import java.util.ArrayList;

public class ActivityWithFragments extends FragmentActivity {

    private static final String CLASS_NAME = ActivityWithFragments.class.getName();

    private static final String EXTRA_LAYOUT = CLASS_NAME + ".LAYOUT";
    private static final String EXTRA_TITLE = CLASS_NAME + ".TITLE";
    private static final String EXTRA_SHOW_TITLE = CLASS_NAME + ".SHOW_TITLE";
    private static final String EXTRA_UP = CLASS_NAME + ".UP";
    private static final String EXTRA_FRAGMENTS = CLASS_NAME + ".FRAGMENTS";

    /** @return a builder of an intent that starts {@code activity}. */
    @SuppressWarnings("unchecked")
    public static <T extends a> T a(Context context, Class<? extends ActivityWithFragments> activity) {
        return (T) new a(context, activity);
    }

    /** @return a builder that writes into {@code intent}, the intent of {@code activity}. */
    @SuppressWarnings("unchecked")
    public static <T extends a> T a(Activity activity, Intent intent) {
        return (T) new a(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_TITLE))
            setTitle(intent.getCharSequenceExtra(EXTRA_TITLE));
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(intent.getBooleanExtra(EXTRA_SHOW_TITLE, false));
            actionBar.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_UP, false));
        }
        if (intent.hasExtra(EXTRA_LAYOUT))
            setContentView(intent.getIntExtra(EXTRA_LAYOUT, 0));

        final ArrayList<Bundle> fragments = intent.getParcelableArrayListExtra(EXTRA_FRAGMENTS);
        if (savedInstanceState == null && fragments != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Bundle fragment : fragments)
                transaction.add(fragment.getInt("container"),
                        Fragment.instantiate(this, fragment.getString("class"), fragment.getBundle("args")));
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Refreshes the options menu. */
    public void d() {
        invalidateOptionsMenu();
    }

    /** @return this activity's context. */
    public Context n() {
        return this;
    }

    public static class a {

        private final Context context;

        private final Intent intent;

        public a(Context context, Class<? extends ActivityWithFragments> activity) {
            this(context, new Intent(context, activity));
        }

        private a(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /** Sets the layout. */
        public a a(int layoutId) {
            intent.putExtra(EXTRA_LAYOUT, layoutId);
            return this;
        }

        /** Sets the title. */
        public a a(CharSequence title) {
            intent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        /** Adds a fragment into the view {@code containerId} of the layout. */
        public a a(Class<? extends Fragment> fragment, int containerId) {
            return a(fragment, containerId, null);
        }

        /** Adds a fragment with its arguments into the view {@code containerId} of the layout. */
        public a a(Class<? extends Fragment> fragment, int containerId, Bundle args) {
            ArrayList<Bundle> fragments = intent.getParcelableArrayListExtra(EXTRA_FRAGMENTS);
            if (fragments == null)
                fragments = new ArrayList<>();
            final Bundle bundle = new Bundle();
            bundle.putString("class", fragment.getName());
            bundle.putInt("container", containerId);
            bundle.putBundle("args", args);
            fragments.add(bundle);
            intent.putParcelableArrayListExtra(EXTRA_FRAGMENTS, fragments);
            return this;
        }

        /** Shows the title. */
        public a d() {
            intent.putExtra(EXTRA_SHOW_TITLE, true);
            return this;
        }

        /** Shows the Up arrow, which goes back. */
        public a c() {
            intent.putExtra(EXTRA_UP, true);
            return this;
        }

        /** Starts the activity in a new task. */
        public a f() {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return this;
        }

        public void b() {
            context.startActivity(intent);
        }

        /** @return a pending intent that starts the activity. */
        public PendingIntent a(int requestCode, int flags) {
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        }
    }
}
