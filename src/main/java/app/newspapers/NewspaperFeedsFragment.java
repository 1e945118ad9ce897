/*
 * Shows one newspaper's news as a list. The newspaper id in the fragment arguments selects its
 * feed rows from RssNewsProvider, and each of those feeds is sent to the downloader. A loader then
 * queries RssFeedsProvider for the news rows of those feed ids. In onActivityCreated, readFeeds
 * fills the feeds list before initLoader runs, because onCreateLoader builds its selection from
 * that list. Load results reach FeedNewsAdapter through swapCursor, which caches the column
 * indices that onBindViewHolder reads. Tapping a row opens its target URL in a WebFragment screen.
 */
package app.newspapers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.activities.BaseAdsActivity;
import app.net.NetworkUtils;
import app.providers.RssFeedsProvider;
import app.providers.RssNewsProvider;
import app.services.RssFeedsDownloaderService;

import com.rssnews.Russia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewspaperFeedsFragment extends RecyclerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Argument key, built from the class name, for the newspaper id as a long; if it is missing,
     * readFeeds selects newspaper_id = -1.
     */
    public static final String EXTRA_NEWSPAPER_ID = NewspaperFeedsFragment.class.getName() + ".NEWSPAPER_ID";

    /**
     * Every loader callback here compares against this id; onCreateLoader returns null for any
     * other id, and the other callbacks ignore it.
     */
    private final int loaderId = haibison.android.simpleprovider.a.b.c();
    /**
     * Feed rows of this newspaper; readFeeds appends to it, and onActivityCreated and
     * onCreateLoader read it.
     */
    private final List<RssNewsProvider.FeedItem> feeds = new ArrayList<>();
    /**
     * Created in onViewCreated, which runs before onActivityCreated starts the loader, so the
     * loader callbacks can rely on it.
     */
    private FeedNewsAdapter adapter;

    /**
     * Reads the feeds of the newspaper, in their order.
     */
    private void readFeeds() {
        // The selection is built from a column, an operator and a value; the projection, selection
        // arguments and sort order are all null.
        Cursor cursor = getActivity().getContentResolver().query(
                haibison.android.simpleprovider.b.a(getActivity(), RssNewsProvider.class, RssNewsProvider.NewsFeedColumns.class),
                null,
                haibison.android.simpleprovider.a.c.a(new Object[]{"newspaper_id", '=',
                        getArguments().getLong(EXTRA_NEWSPAPER_ID, -1)}),
                null, null);
        // With a null cursor, feeds stays as it was, so onActivityCreated starts no downloads and
        // the loader's id list stays empty.
        if (cursor == null)
            return;
        try {
            while (cursor.moveToNext()) {
                RssNewsProvider.FeedItem feed = new RssNewsProvider.FeedItem();
                // Each column index is looked up by name on every row; getColumnIndex returns -1
                // for a column that does not exist.
                feed.id = cursor.getLong(cursor.getColumnIndex("_id"));
                feed.feedId = cursor.getLong(cursor.getColumnIndex("feed_id"));
                feed.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                feed.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
                feed.url = cursor.getString(cursor.getColumnIndex("url"));
                feed.lastDownload = cursor.getLong(cursor.getColumnIndex("last_download"));
                feeds.add(feed);
            }
        } finally {
            // Closing in finally releases the cursor even if a read throws part way through.
            cursor.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == loaderId) {
            // Progress shows while the news query runs; onLoadFinished calls showContent once it
            // ends.
            showProgress();
            List<Long> feedIds = new ArrayList<>();
            // The news rows are matched on feed_id, so this collects each feed's feedId rather
            // than the _id of its row.
            for (RssNewsProvider.FeedItem feed : feeds)
                feedIds.add(feed.feedId);
            // For feed ids 7 and 9, TextUtils.join gives "7,9", and the selection becomes feed_id
            // IN (7,9).
            return new CursorLoader(getActivity(),
                    haibison.android.simpleprovider.b.a(getActivity(), RssFeedsProvider.class, RssFeedsProvider.FeedColumns.class),
                    null,
                    haibison.android.simpleprovider.a.c.a(new Object[]{"feed_id", "IN", "(" + TextUtils.join(",", feedIds) + ")"}),
                    null, null);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter lets go of the cursor, so the list stops reading from it.
        if (loader.getId() == loaderId)
            adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            // The cursor is swapped in before any message is chosen, so the adapter holds the
            // result even when it is empty.
            adapter.swapCursor(data);
            // A null result shows the unknown-error text. Zero rows show the loading text while a
            // network is available, because the downloads started in onActivityCreated may still
            // be running; otherwise they show the network-not-available text.
            if (data == null)
                showMessage(R.string.msg__unknown_error_try_again);
            else if (data.getCount() == 0)
                showMessage(NetworkUtils.isNetworkAvailable(getActivity())
                        ? R.string.msg__loading_news : R.string.msg__network_not_available_try_again);

            showContent();
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The loading text stays until the first load finishes.
        showMessage(R.string.msg__loading_news);

        adapter = new FeedNewsAdapter(getActivity());
        setRecyclerAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before initLoader, because onCreateLoader reads the feed ids from feeds.
        readFeeds();
        // Starts one downloader per feed, keyed by the feed's feedId.
        for (RssNewsProvider.FeedItem feed : feeds)
            RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(getActivity(), feed.feedId)
                    .setCheckForTime(true)
                    .start();
        // The callbacks for this loader come back to this fragment, and their id is checked
        // against loaderId.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Binds news rows by cursor position, using column indices cached by swapCursor.
     */
    private class FeedNewsAdapter extends RecyclerFragment.CursorRecyclerAdapter<FeedNewsAdapter.NewsViewHolder> {
        /**
         * These four indices are set only when swapCursor gets a non-null cursor with a first row;
         * a null or empty cursor keeps the old values.
         */
        private int titleColumnIndex;
        private int descriptionColumnIndex;
        private int imageColumnIndex;
        private int targetUrlColumnIndex;

        public FeedNewsAdapter(Context context) {
            super(context);
        }

        @Override
        public synchronized void swapCursor(Cursor cursor) {
            super.swapCursor(cursor);
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    titleColumnIndex = cursor.getColumnIndex("title");
                    descriptionColumnIndex = cursor.getColumnIndex("description");
                    imageColumnIndex = cursor.getColumnIndex("local_image_file");
                    targetUrlColumnIndex = cursor.getColumnIndex("target_url");
                }
        }

        @Override
        public void onBindViewHolder(NewsViewHolder viewHolder, int position) {
            // The cursor is shared by all rows, so each bind moves it to its own position before
            // reading.
            getCursor().moveToPosition(position);
            final String title = getCursor().getString(titleColumnIndex);
            final String targetUrl = getCursor().getString(targetUrlColumnIndex);
            // local_image_file holds a path on disk, which is loaded through a file URI.
            final String imageFile = getCursor().getString(imageColumnIndex);

            viewHolder.titleView.setText(title);
            viewHolder.descriptionView.setText(getCursor().getString(descriptionColumnIndex));
            // A null or empty path clears the image, so a recycled view does not keep the picture
            // of an earlier row.
            if (TextUtils.isEmpty(imageFile))
                viewHolder.imageView.setImageBitmap(null);
            else
                viewHolder.imageView.setImageURI(Uri.fromFile(new File(imageFile)));

            // The listener captures this row's title and targetUrl as finals, because the shared
            // cursor will have moved on by the time of the click.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL reaches WebFragment under EXTRA_URL. The screen's title falls back
                    // to the app name when the news title is empty.
                    Bundle args = new Bundle();
                    args.putString(WebFragment.EXTRA_URL, targetUrl);
                    BaseAdsActivity.newBuilder(getContext())
                            .d()
                            .c()
                            .a(TextUtils.isEmpty(title)
                                    ? NewspaperFeedsFragment.this.getString(R.string.app_name)
                                    : title)
                            .a(R.layout.activity__web)
                            .a(WebFragment.class, R.id.fragment__web, args)
                            .b();
                }
            });
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__newspaper_feeds__list_item__news,
                            parent,
                            false);
            return new NewsViewHolder(view);
        }

        /**
         * Finds the three views once per inflated row, so each bind can reuse them.
         */
        public class NewsViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView titleView;
            public final TextView descriptionView;

            public NewsViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.fragment__newspaper_feeds__list_item__news__image);
                titleView = view.findViewById(R.id.fragment__newspaper_feeds__list_item__news__text__title);
                descriptionView = view.findViewById(R.id.fragment__newspaper_feeds__list_item__news__text__description);
            }
        }
    }
}
