/*
 * Shows the newspapers stored by RssNewsProvider in a grid, loading them with a CursorLoader on
 * loaderId. It also binds RssNewsUpdaterService and tracks its reported state, which
 * updateEmptyMessage uses to choose the text shown when there are no rows. An empty result with
 * network available starts the updater. Tapping a newspaper opens BaseAdsActivity hosting
 * NewspaperFeedsFragment for that newspaper's id.
 */
package app.newspapers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.activities.BaseAdsActivity;
import app.net.NetworkUtils;
import app.providers.RssNewsProvider;
import app.services.RssNewsUpdaterService;

import com.rssnews.Russia.R;

import haibison.android.wake_lock_service.ToastsService;

import java.io.File;

public class NewspapersFragment extends RecyclerFragment
        implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Used to move service state changes onto the handler's thread before touching views.
     */
    private final Handler handler = new Handler();
    private haibison.android.wake_lock_service.a wakeLockService;
    /**
     * Starts at -1; updateEmptyMessage treats -2 and -1 specially and ignores any other value.
     */
    private int serviceState = -1;
    private final int loaderId = haibison.android.simpleprovider.a.b.c();
    private NewspapersAdapter adapter;
    private final haibison.android.wake_lock_service.b serviceCallback = new haibison.android.wake_lock_service.b.a() {
        @Override
        public void a(int state) {
            // Only a change in state triggers a UI update.
            if (serviceState != state) {
                serviceState = state;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While the loader is still running, onLoadFinished will call
                        // updateEmptyMessage itself, so this update is skipped.
                        if (!NewspapersFragment.this.getLoaderManager().hasRunningLoaders()) {
                            updateEmptyMessage();
                        }
                    }
                });
            }
        }

        @Override
        public void a(int progress, Bundle extraInfo) {
        }
    };

    private void updateEmptyMessage() {
        // The default text for state -1 when the network is up.
        int messageId = R.string.msg__loading_news;
        Cursor cursor = adapter.getCursor();
        // With at least one row the message is left as it is, since the list covers it.
        if (cursor == null || cursor.getCount() <= 0) {
            switch (serviceState) {
                // Example: state -2 with no rows gives the loading text; state -1 with no network
                // gives the network error; state -1 with network gives the loading text; any other
                // state changes nothing.
                case -2:
                    showMessage(R.string.msg__loading_news);
                    break;

                case -1:
                    if (!NetworkUtils.isNetworkAvailable(getActivity()))
                        messageId = R.string.msg__network_not_available_try_again;
                    showMessage(messageId);
                    break;
            }//switch
        }//if
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The column count comes from an integer resource, so it can vary by configuration.
        return new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.fragment__newspapers__columns));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only this fragment's loader id is served; other ids get null.
        if (id == loaderId) {
            // Hides the content until onLoadFinished calls showContent.
            showProgress();
            return new CursorLoader(getActivity(),
                    haibison.android.simpleprovider.b.a(getActivity(), RssNewsProvider.class, RssNewsProvider.NewspaperColumns.class),
                    null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == loaderId)
            adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            adapter.swapCursor(data);
            // A null cursor is treated as a failed query.
            if (data == null)
                showMessage(R.string.msg__unknown_error_try_again);
            else if (data.getCount() == 0) {
                // The message is chosen from the current service state before any update is
                // started.
                updateEmptyMessage();
                if (NetworkUtils.isNetworkAvailable(getActivity()))
                    RssNewsUpdaterService.IntentBuilder.newUpdater(getActivity()).start();
            }

            // Always ends the progress state begun in onCreateLoader, whichever branch ran.
            showContent();
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Set before the adapter so that updateVisibility, which sees an empty adapter and a
        // non-empty message, shows the message instead of the progress bar.
        showMessage(R.string.msg__loading_news);

        adapter = new NewspapersAdapter(getActivity());
        setRecyclerAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bind is paired with the unbind in onDestroy.
        getActivity().bindService(new Intent(getActivity(), RssNewsUpdaterService.class), this, Context.BIND_AUTO_CREATE);
        // initLoader reuses an existing loader with this id instead of starting a new query.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        wakeLockService = haibison.android.wake_lock_service.a.a_2.a(service);
        try {
            wakeLockService.a(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastsService.a(getActivity(), R.string.msg__unknown_error_try_again);
            // Without the callback the empty message cannot follow the service state, so the
            // screen is closed.
            this.finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        wakeLockService = null;
    }

    @Override
    public void onDestroy() {
        if (wakeLockService != null) {
            try {
                // Hands back the same callback that was registered in onServiceConnected.
                wakeLockService.b(serviceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        try {
            // Any failure, for example when no binding exists, is logged so super.onDestroy still
            // runs.
            getActivity().unbindService(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private class NewspapersAdapter extends RecyclerFragment.CursorRecyclerAdapter<NewspapersAdapter.NewspaperViewHolder> {
        private int idColumnIndex;
        private int imageColumnIndex;
        private int nameColumnIndex;

        public NewspapersAdapter(Context context) {
            super(context);
        }

        @Override
        public synchronized void swapCursor(Cursor cursor) {
            super.swapCursor(cursor);
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, so these names must match
                    // the provider's columns.
                    idColumnIndex = cursor.getColumnIndex("newspaper_id");
                    nameColumnIndex = cursor.getColumnIndex("display_name");
                    imageColumnIndex = cursor.getColumnIndex("local_image_file");
                }
        }

        @Override
        public void onBindViewHolder(NewspaperViewHolder viewHolder, int position) {
            // The shared cursor is repositioned for each bind; the values are copied into locals
            // so the click listener does not depend on where the cursor points later.
            getCursor().moveToPosition(position);
            final long newspaperId = getCursor().getLong(idColumnIndex);
            final String displayName = getCursor().getString(nameColumnIndex);
            final String imageFile = getCursor().getString(imageColumnIndex);

            viewHolder.displayNameView.setText(displayName);
            // An empty or null path clears the logo so a recycled view does not show the previous
            // newspaper's image.
            if (TextUtils.isEmpty(imageFile))
                viewHolder.logoView.setImageBitmap(null);
            else
                viewHolder.logoView.setImageURI(Uri.fromFile(new File(imageFile)));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    // The feeds fragment receives the newspaper id through this argument.
                    args.putLong(NewspaperFeedsFragment.EXTRA_NEWSPAPER_ID, newspaperId);
                    // Passes the display name, or the app name when the display name is empty,
                    // along with the feeds layout and NewspaperFeedsFragment with its arguments.
                    BaseAdsActivity.newBuilder(getContext())
                            .d()
                            .c()
                            .a(TextUtils.isEmpty(displayName)
                                    ? NewspapersFragment.this.getString(R.string.app_name)
                                    : displayName)
                            .a(R.layout.activity__newspaper_feeds)
                            .a(NewspaperFeedsFragment.class, R.id.fragment__newspaper_feeds, args)
                            .b();
                }
            });
        }

        @Override
        public NewspaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView adds item views itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__newspapers__list_item__newspaper,
                            parent,
                            false);
            return new NewspaperViewHolder(view);
        }

        public class NewspaperViewHolder extends RecyclerView.ViewHolder {
            public final ImageView logoView;
            public final TextView displayNameView;

            public NewspaperViewHolder(View view) {
                super(view);
                logoView = view.findViewById(R.id.fragment__newspapers__list_item__newspaper__image__logo);
                displayNameView = view.findViewById(R.id.fragment__newspapers__list_item__newspaper__text__display_name);
            }
        }
    }
}
