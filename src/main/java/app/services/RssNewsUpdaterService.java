/*
 * Downloads a newspaper list with its feeds from a web API, mirrors it into a content provider,
 * then fetches each newspaper's logo into a local file. onStartCommand picks one of two foreground
 * tasks by intent action. The updater compares each newspaper's updated_at with the stored row,
 * queues every change in one batch, and only after that batch succeeds builds and starts a logos
 * intent carrying the same network extra. The two tasks share the provider's "new" column: the
 * updater sets it to 1 on each newspaper still on the server, and the logo task works only on rows
 * with new = 1 and sets them back to 0. Both tasks stop early without a network, and also without
 * Wi‑Fi when the all-networks extra is false.
 */
package app.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.ApiCredentials;
import app.activities.MainActivity;
import app.net.NetworkUtils;
import app.net.NewspaperSettings;
import app.providers.RssNewsProvider;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.rssnews.Russia.R;

import haibison.android.simpleprovider.a.c;
import haibison.android.temp_file_provider.TempFileProvider;
import haibison.android.temp_file_provider.TempFilesCleanerService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each action is run by a BaseService.ForegroundTask handed to executeCommand, and both tasks post
 * their notification under the same id 1.
 */
@SuppressWarnings("WeakerAccess")
public class RssNewsUpdaterService extends BaseService
{
    /**
     * The full class name prefixes the action and extra strings below, so they cannot clash with
     * other components' strings.
     */
    private static final String TAG = RssNewsUpdaterService.class.getName();

    public static final String ACTION_UPDATE = TAG + ".UPDATE";
    public static final String ACTION_DOWNLOAD_LOGOS = TAG + ".DOWNLOAD_LOGOS";

    /**
     * Boolean extra: when false or absent the tasks run only while Wi‑Fi is enabled; when true any
     * available network is enough.
     */
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = TAG + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    /**
     * Each factory sets the action and a data URI whose path is the action itself, so update and
     * logo intents differ in their data as well as their action.
     */
    public static class IntentBuilder extends haibison.android.wake_lock_service.c.a
    {
        /**
         * Uses the TAG string as authority; the URI only tells intents apart and is never opened.
         */
        private static final Uri DUMMY_URI = new Uri.Builder().authority(TAG).build();

        /**
         * Private, so intents are built only through the two factories below.
         */
        private IntentBuilder(Context context, String action, Uri data)
        {
            super(context, RssNewsUpdaterService.class, action, data);
        }

        public static IntentBuilder newLogosDownloader(Context context)
        {
            return new IntentBuilder(context, ACTION_DOWNLOAD_LOGOS, DUMMY_URI.buildUpon()
                    .appendPath(ACTION_DOWNLOAD_LOGOS).build());
        }

        public static IntentBuilder newUpdater(Context context)
        {
            return new IntentBuilder(context, ACTION_UPDATE, DUMMY_URI.buildUpon()
                    .appendPath(ACTION_UPDATE).build());
        }

        /**
         * Returns this with an unchecked cast so the call can sit in a chain before start(), as
         * saveNewspapersAndDownloadLogos does.
         */
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean val)
        {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, val);
            //noinspection unchecked
            return (T) this;
        }
    }//IntentBuilder

    /**
     * Handles ACTION_UPDATE: checks the network, shows the ongoing notification, downloads the
     * newspaper list and merges it into the provider.
     */
    private class RssNewsUpdater extends BaseService.ForegroundTask
    {
        /**
         * Read for the network extra and passed back to finishCommand when the task ends.
         */
        private final Intent mIntent;

        public RssNewsUpdater(Intent intent)
        {
            super();
            mIntent = intent;
        }//RssNewsUpdater()

        @Override
        public void run()
        {
            try
            {
                // With no network nothing is shown or changed, and the finally block still runs.
                if (!NetworkUtils.isNetworkAvailable(getContext()))
                    return;

                // Example: an intent without the extra, on mobile data with Wi‑Fi off, returns
                // here.
                if (!mIntent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false)
                        && !NetworkUtils.isWifiEnabled(getContext()))
                    return;

                final String title = getString(R.string.msg__updating_news);
                startForeground(1,
                        R.mipmap.ic_launcher,
                        R.drawable.ic__stat__main,
                        new MainActivity.MainActivityBuilder(getContext())
                                .f().a(0, PendingIntent.FLAG_UPDATE_CURRENT),
                        title,
                        getString(R.string.app_name),
                        title);

                // A null list means the request failed or the server did not answer 200, and
                // stored data is left as it is; an empty list is still saved, which removes every
                // stored newspaper.
                final List<GsonNewspaper> newspapers = downloadNewspapers();
                if (newspapers != null)
                    saveNewspapersAndDownloadLogos(newspapers);
            }
            finally
            {
                /* Always leave the foreground state, then finish the command unless this thread was interrupted. */
                stopForeground();

                if (!Thread.currentThread().isInterrupted())
                    finishCommand(mIntent);
            }//finally
        }//run()

        /**
         * Builds one batch: the mark-old step, then per downloaded newspaper a new = 1 step (with
         * refreshed fields when its date is newer) or a step adding it with its feeds, then
         * removal of the newspapers the server no longer lists. The last-update time is saved and
         * logos are requested only when the batch succeeds.
         */
        @SuppressLint("SimpleDateFormat")
        private void saveNewspapersAndDownloadLogos(List<GsonNewspaper> newspapers)
        {
            /* Save to database. At the same time, check if we need to update data of a newspaper. */
            final Uri uriNewspapers = haibison.android.simpleprovider.b.a(getContext(),
                    RssNewsProvider.class,
                    RssNewsProvider.NewspaperColumns.class);
            final Uri uriNewspaperFeeds = haibison.android.simpleprovider.b.a(getContext(),
                    RssNewsProvider.class,
                    RssNewsProvider.NewsFeedColumns.class);

            // A batch runs in list order, so the mark-old step added next comes first and is
            // overridden for every newspaper still on the server.
            final ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
            // The list is ordered by newspaper_id ascending because the query sorts on that
            // column, which the binary search below needs; matched entries are removed, so what
            // remains at the end are newspapers missing from the download.
            final List<RssNewsProvider.NewspaperInfo> newspapersCurrent = getAllNewspapersAndMarkOld(uriNewspapers, cpo);

            /* Format of the updated_at field */
            final DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            final Comparator<RssNewsProvider.NewspaperInfo> comparator = new Comparator<RssNewsProvider.NewspaperInfo>()
            {
                @Override
                public int compare(RssNewsProvider.NewspaperInfo lhs, RssNewsProvider.NewspaperInfo rhs)
                {
                    // Orders by newspaper_id, the key the provider query sorts on; e.g. ids 7 and
                    // 12 give -5, so 7 comes first.
                    return (int) (lhs.newspaperId - rhs.newspaperId);
                }//compare()
            };//comparator

            for (final GsonNewspaper newspaper : newspapers)
            {
                long updatedAt;
                try
                {
                    // The pattern has no zone, so the text is read in the device's default time
                    // zone; a missing or malformed value makes parse throw and lands in the catch.
                    updatedAt = dateParser.parse(newspaper.updated_at).getTime();
                }//try
                catch (Throwable error)
                {
                    /* Without a date a known newspaper is kept as it is, and a new one is skipped */
                    error.printStackTrace();
                    // Long.MIN_VALUE is never greater than a stored date, so the comparison below
                    // always fails for it.
                    updatedAt = Long.MIN_VALUE;
                }//catch

                /* The remote data of a known newspaper may have been updated since the last synchronization,
                 * so compare the "updated_at" field.
                 */
                boolean updateNewspaper = false;

                // Only newspaperId is set, since it is the only field the comparator reads.
                final RssNewsProvider.NewspaperInfo temp = new RssNewsProvider.NewspaperInfo();
                temp.newspaperId = newspaper.id;
                final int pos = Collections.binarySearch(newspapersCurrent, temp, comparator);
                if (pos >= 0)//got it
                {
                    final RssNewsProvider.NewspaperInfo np = newspapersCurrent.get(pos);
                    // Removing a match keeps the list sorted, so later binary searches still hold.
                    newspapersCurrent.remove(pos);//remove, because the rest will be deleted

                    // Each newspaper still on the server gets new = 1 even when nothing else
                    // changes, so the logo task checks its logo again.
                    ContentProviderOperation.Builder builder = haibison.android.simpleprovider.a.a.b(
                            ContentUris.withAppendedId(uriNewspapers, np.id))
                            .withValue("new", 1);
                    // Example: stored 1000 ms and server 2000 ms rewrites name, logo URI and date
                    // and replaces the feeds; an equal or older date leaves them alone.
                    if (updatedAt > np.updatedAt)
                    {
                        /* The data has been updated! */
                        updateNewspaper = true;
                        builder.withValue("display_name", newspaper.name)
                                .withValue("logo_uri", newspaper.logo)
                                .withValue("updated_at", updatedAt);
                    }//if

                    cpo.add(builder.build());
                    // The step on the feeds URI filtered by newspaper_id is the same one
                    // deleteNewspapers queues for a removed newspaper's feeds, and it precedes the
                    // fresh feed rows added below.
                    if (updateNewspaper)
                        cpo.add(haibison.android.simpleprovider.a.a.a(uriNewspaperFeeds,
                                c.a(new Object[]{"newspaper_id", '=', np.newspaperId}))
                                .build());
                }//if
                else //got nothing => new data
                {
                    if (updatedAt == Long.MIN_VALUE)
                        continue;
                    updateNewspaper = true;
                    cpo.add(haibison.android.simpleprovider.a.a.a(uriNewspapers)
                            .withValue("newspaper_id", newspaper.id)
                            .withValue("display_name", newspaper.name)
                            .withValue("logo_uri", newspaper.logo)
                            .withValue("updated_at", updatedAt)
                            .build());
                }//else

                // Feeds are written only for new or refreshed newspapers; item_order keeps the
                // server's order, e.g. the third feed gets 2, and a null feed URL stays null while
                // others are trimmed.
                if (updateNewspaper && newspaper.feeds != null && newspaper.feeds.data != null)
                    for (int i = 0; i < newspaper.feeds.data.size(); i++)
                    {
                        final GsonNewspaperFeed feed = newspaper.feeds.data.get(i);
                        cpo.add(haibison.android.simpleprovider.a.a.a(uriNewspaperFeeds)
                                .withValue("feed_id", feed.id)
                                .withValue("newspaper_id", newspaper.id)
                                .withValue("display_name", feed.name)
                                .withValue("url", feed.url != null ? feed.url.trim() : null)
                                .withValue("item_order", i)
                                .build());
                    }//for
            }//for

            // Leftovers had no match in the download, so their feeds and rows are removed in this
            // same batch.
            deleteNewspapers(newspapersCurrent, cpo);

            try
            {
                // If applyBatch throws, the catch only logs, so the last-update time is not saved
                // and no logo download is started.
                getContentResolver().applyBatch(uriNewspapers.getAuthority(),
                        cpo);
                NewspaperSettings.SettingsWriter.saveLastUpdate(getContext(),
                        System.currentTimeMillis());
                //We have updated the newspapers, let's start downloading logos
                IntentBuilder.newLogosDownloader(getContext())
                        .setUpdateOnAllAvailableNetworks(mIntent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS,
                                false))
                        .start();
            }//try
            catch (Throwable error)
            {
                error.printStackTrace();
            }//catch
        }//saveNewspapersAndDownloadLogos()

        /**
         * Sends one GET with HTTP Basic authentication and returns null on any exception, on a
         * status other than 200, or when the parsed body is null.
         */
        private List<GsonNewspaper> downloadNewspapers()
        {
            // The query asks for one country code and for feeds to be included, which is what
            // fills GsonNewspaper.feeds.
            final String url = new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(String.format("%s:%d",
                            "news-api.example",
                            443))
                    .encodedPath("/api/newspapers")
                    .appendQueryParameter("cc", "RU")
                    .appendQueryParameter("include", "feeds")
                    .build()
                    .toString();

            HttpURLConnection conn;
            List<GsonNewspaper> result = null;
            try
            {
                conn = NetworkUtils.openConnection(url);

                final String auth = new StringBuilder()
                        .append("user@news-api.example")
                        .append(':')
                        .append(new String(ApiCredentials.PASSWORD))
                        .toString();

                // NO_WRAP keeps the encoded credentials on one line, as a header value must not
                // contain line breaks.
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

                try
                {
                    conn.connect();
                    final int code = conn.getResponseCode();
                    switch (code)
                    {
                        case HttpURLConnection.HTTP_OK:
                            final JsonReader r = new JsonReader(new InputStreamReader(conn.getInputStream()));
                            try
                            {
                                // Gson maps the top-level "data" array onto GsonData.data and
                                // nested objects by field name.
                                final GsonData data = new Gson().fromJson(r, GsonData.class);
                                if (data != null)
                                    result = data.data;
                            }//try
                            finally
                            {
                                // Closing the reader closes the response stream; the connection
                                // itself is released by disconnect in the outer finally.
                                r.close();
                            }//finally

                            break;
                        default:
                            // Only logged; result stays null, so the caller changes nothing.
                            Log.d(TAG, "downloadNewspapers() >> responseCode=" + code);
                    }//switch
                }//try
                finally
                {
                    conn.disconnect();
                }//finally
            }//try
            catch (Throwable error)
            {
                error.printStackTrace();
                return null;
            }//catch

            return result;
        }//downloadNewspapers()

        /**
         * Fetches all newspapers previously downloaded, and marks them "old".
         *
         * @return a list of newspapers.
         */
        private List<RssNewsProvider.NewspaperInfo> getAllNewspapersAndMarkOld(Uri uriNewspapers,
                                                                               List<ContentProviderOperation> result)
        {
            final List<RssNewsProvider.NewspaperInfo> newspapers = new ArrayList<>();

            final String[] projection = new String[]{"_id",
                    "newspaper_id",
                    "logo_uri",
                    "updated_at",
                    "local_image_file"};
            // Sorted by newspaper_id for the binary search; a null or empty cursor leaves the list
            // empty, so every downloaded newspaper is treated as new while the mark-old step is
            // still queued.
            final Cursor cursor = getContentResolver().query(uriNewspapers,
                    projection,
                    null,
                    null,
                    "newspaper_id");

            if (cursor != null)
                try
                {
                    if (cursor.moveToFirst())
                    {
                        final int iId = cursor.getColumnIndex("_id");
                        final int iNewspaperId = cursor.getColumnIndex("newspaper_id");
                        final int iLogoUri = cursor.getColumnIndex("logo_uri");
                        final int iLocalImageFile = cursor.getColumnIndex("local_image_file");
                        final int iUpdatedAt = cursor.getColumnIndex("updated_at");
                        do
                        {
                            final RssNewsProvider.NewspaperInfo newspaper = new RssNewsProvider.NewspaperInfo();
                            newspaper.id = cursor.getLong(iId);
                            newspaper.newspaperId = cursor.getLong(iNewspaperId);
                            newspaper.logoUri = cursor.getString(iLogoUri);
                            newspaper.localImageFile = cursor.getString(iLocalImageFile);
                            newspaper.updatedAt = cursor.getLong(iUpdatedAt);

                            newspapers.add(newspaper);
                        }//do
                        while (cursor.moveToNext());
                    }//if
                }//try
                finally
                {
                    cursor.close();
                }//finally

            /* Mark all newspapers "old" by setting field |new| = 0 */
            result.add(haibison.android.simpleprovider.a.a.b(uriNewspapers).withValue("new", 0).build());

            return newspapers;
        }//getAllNewspapersAndMarkOld()

        /**
         * Deletes the specified newspapers.
         *
         * @param newspapers newspapers to delete.
         * @param cpo        the result.
         */
        private void deleteNewspapers(List<RssNewsProvider.NewspaperInfo> newspapers,
                                      List<ContentProviderOperation> cpo)
        {
            // The same two URIs the caller builds, from the same provider and column classes.
            final Uri uriNewspapers = haibison.android.simpleprovider.b.a(getContext(),
                    RssNewsProvider.class,
                    RssNewsProvider.NewspaperColumns.class);
            final Uri uriNewspaperFeeds = haibison.android.simpleprovider.b.a(getContext(),
                    RssNewsProvider.class,
                    RssNewsProvider.NewsFeedColumns.class);

            // Created lazily, so no cleaner is started when none of the removed newspapers has a
            // local logo file.
            TempFilesCleanerService.a cleaner = null;
            for (final RssNewsProvider.NewspaperInfo newspaper : newspapers)
            {
                if (!TextUtils.isEmpty(newspaper.localImageFile))
                {
                    if (cleaner == null)
                        cleaner = TempFilesCleanerService.a.a(getContext());
                    cleaner.a(new CharSequence[]{newspaper.localImageFile});
                }//if

                /* Feeds */
                cpo.add(haibison.android.simpleprovider.a.a.a(uriNewspaperFeeds,
                        c.a(new Object[]{"newspaper_id", '=', newspaper.newspaperId}))
                        .build());
                /* Newspaper */
                cpo.add(haibison.android.simpleprovider.a.a.c(ContentUris.withAppendedId(uriNewspapers, newspaper.id))
                        .build());
            }//for
            // Started once for all collected paths, before the caller applies the batch.
            if (cleaner != null)
                cleaner.start();
        }//deleteNewspapers()

    }//RssNewsUpdater

    /**
     * Handles ACTION_DOWNLOAD_LOGOS with the same network checks and notification as the updater.
     */
    private class LogosDownloader extends BaseService.ForegroundTask
    {
        private final Intent mIntent;

        public LogosDownloader(Intent intent)
        {
            super();
            mIntent = intent;
        }//LogosDownloader()

        @Override
        public void run()
        {
            try
            {
                if (!NetworkUtils.isNetworkAvailable(getContext()))
                    return;

                if (!mIntent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false)
                        && !NetworkUtils.isWifiEnabled(getContext()))
                    return;

                final String title = getString(R.string.msg__downloading_logos);
                startForeground(1,
                        R.mipmap.ic_launcher,
                        R.drawable.ic__stat__main,
                        new MainActivity.MainActivityBuilder(getContext())
                                .f().a(0, PendingIntent.FLAG_UPDATE_CURRENT),
                        title,
                        getString(R.string.app_name),
                        title);

                // Works on the rows the updater flagged new = 1; the updater starts this task only
                // after its batch succeeded.
                downloadLogosAndMarkNewspapersOld();
            }
            finally
            {
                /* Always leave the foreground state, then finish the command unless this thread was interrupted. */
                stopForeground();

                if (!Thread.currentThread().isInterrupted())
                    finishCommand(mIntent);
            }//finally
        }//run()

        /**
         * For each handled row it queues new = 0 and, when a file was written, its path. Batches
         * are applied once 3 seconds have passed since the last one or on the last row, and old
         * image files go to the cleaner only after the batch that replaces their paths.
         */
        private void downloadLogosAndMarkNewspapersOld()
        {
            Log.d(TAG, "downloadLogosAndMarkNewspapersOld()");

            /* Download logos and set fields |new| = 0 and |local_image_file| */
            final Uri uriNewspapers = haibison.android.simpleprovider.b.a(getContext(),
                    RssNewsProvider.class,
                    RssNewsProvider.NewspaperColumns.class);

            final Cursor cursor = getContentResolver().query(uriNewspapers,
                    new String[]{"_id",
                            "logo_uri",
                            "local_image_file"},
                    c.a(new Object[]{"new", '=', 1}),
                    null,
                    null);

            if (cursor != null)
                try
                {
                    // No flagged rows: the finally still closes the cursor.
                    if (!cursor.moveToFirst())
                        return;

                    /* Get all we need from cursor */
                    final int idIndex = cursor.getColumnIndex("_id");
                    final int logoUriIndex = cursor.getColumnIndex("logo_uri");
                    final int localImageFileIndex = cursor.getColumnIndex("local_image_file");

                    /* Download */
                    ArrayList<ContentProviderOperation> cpo = null;
                    // The window starts here, so the first batch is applied after 3 seconds or at
                    // the last row, whichever comes first.
                    long lastTimeApplyCpo = System.currentTimeMillis();
                    TempFilesCleanerService.a cleaner = null;

                    do
                    {
                        /* Get logo URI and download it */
                        final String logoUri = cursor.getString(logoUriIndex);
                        // continue in this do-while still evaluates moveToNext; a skipped row gets
                        // no operation and keeps new = 1, so a later run queries it again.
                        if (TextUtils.isEmpty(logoUri))
                            continue;

                        try
                        {
                            HttpURLConnection conn = null;
                            try
                            {
                                conn = NetworkUtils.openConnection(logoUri);
                                conn.connect();

                                final boolean needToDownload;
                                File oldLocalImage;

                                // Only 200 and 206 go on; any other status skips the row with new
                                // left at 1, and the finally blocks still disconnect.
                                switch (conn.getResponseCode())
                                {
                                    case HttpURLConnection.HTTP_OK:
                                    case HttpURLConnection.HTTP_PARTIAL:
                                        String temp = cursor.getString(localImageFileIndex);
                                        if (!TextUtils.isEmpty(temp) && (oldLocalImage = new File(temp)).isFile())
                                        {
                                            // A missing or unparsable header gives 0, so an
                                            // existing file is kept; e.g. a file modified at 5000
                                            // ms is downloaded again only when the header is later
                                            // than 5000 ms.
                                            final long lastModified = conn.getHeaderFieldDate("Last-Modified", 0);
                                            needToDownload = oldLocalImage.lastModified() < lastModified;
                                        }//if
                                        else
                                        {
                                            needToDownload = true;
                                            oldLocalImage = null;
                                        }//else
                                        break;
                                    default:
                                        continue;
                                }//switch

                                File newLocalImage = null;
                                OutputStream output = null;
                                try
                                {
                                    /* If we obtain data from server successfully, store them to local file, and update
                                     * the database.
                                     */
                                    if (needToDownload)
                                    {
                                        newLocalImage = TempFileProvider.a(getContext(), Long.MAX_VALUE,
                                                "e6b67e5f-adf7-4c3b-9fe8-2faa48d53133");
                                        /* Without a temporary file nothing more can be downloaded */
                                        if (newLocalImage == null)
                                            break;
                                    }//if

                                    // Without a download, output stays null and the row only gets
                                    // new = 0, keeping its current local_image_file.
                                    if (needToDownload)
                                        output = new BufferedOutputStream(new FileOutputStream(newLocalImage));

                                    if (needToDownload && output != null)
                                        try
                                        {
                                            final InputStream input = conn.getInputStream();
                                            final int DOWNLOAD_BUFF_SIZE = 8192;
                                            final int DOWNLOAD_MAX_FILE_SIZE = 1048576;/* 1MB */
                                            final byte[] buff = new byte[DOWNLOAD_BUFF_SIZE];
                                            int bytesRead;
                                            int totalBytesRead = 0;
                                            // read returns -1 at end of stream, which ends the
                                            // loop.
                                            while ((bytesRead = input.read(buff)) >= 0)
                                            {
                                                output.write(buff, 0, bytesRead);
                                                totalBytesRead += bytesRead;
                                                // The check runs after writing, so reaching exactly
                                                // 1048576 bytes already fails; e.g. the 128th full
                                                // read of 8192 bytes hits the limit.
                                                if (totalBytesRead >= DOWNLOAD_MAX_FILE_SIZE)
                                                    throw new IllegalArgumentException(
                                                            String.format("%s >> file size exceeds max size allowed (%,d bytes)",
                                                                    logoUri,
                                                                    DOWNLOAD_MAX_FILE_SIZE));
                                            }//while
                                            output.flush();
                                        }//try
                                        catch (Throwable error)
                                        {
                                            /* If error occurred, delete the corrupt file and skip this newspaper */
                                            error.printStackTrace();
                                            if (newLocalImage != null)
                                                TempFileProvider.a(getContext(), newLocalImage);
                                            // The row keeps new = 1, and the finally blocks still
                                            // close the stream and disconnect.
                                            continue;
                                        }//catch

                                    /* Update database:
                                     * + "Mark this newspaper old."
                                     * + Save the new image's file name.
                                     */
                                    if (cpo == null)
                                        cpo = haibison.android.simpleprovider.a.a.a();

                                    // The row id is read at the current cursor position, so this
                                    // must run before moveToNext.
                                    ContentProviderOperation.Builder builder = haibison.android.simpleprovider.a.a.b(
                                            ContentUris.withAppendedId(uriNewspapers, cursor.getLong(idIndex)))
                                            .withValue("new", 0);
                                    // The old file is queued for cleaning only when a new file
                                    // replaced it, so a row is never left pointing at a removed
                                    // image here.
                                    if (newLocalImage != null && newLocalImage.isFile())
                                    {
                                        if (oldLocalImage != null && oldLocalImage.isFile())
                                        {
                                            if (cleaner == null)
                                                cleaner = TempFilesCleanerService.a.a(getContext());
                                            cleaner.a(new CharSequence[]{oldLocalImage.getAbsolutePath()});
                                        }//if
                                        builder.withValue("local_image_file", newLocalImage.getAbsolutePath());
                                    }//if

                                    cpo.add(builder.build());
                                    // Rows skipped with continue never reach this check, so
                                    // whatever they leave queued is applied after the loop.
                                    if (System.currentTimeMillis() - lastTimeApplyCpo >= 3000L
                                            || cursor.isLast())
                                    {
                                        getContentResolver().applyBatch(uriNewspapers.getAuthority(),
                                                cpo);
                                        // Clearing lets the list be reused without sending applied
                                        // operations twice.
                                        cpo.clear();
                                        if (cleaner != null)
                                        {
                                            cleaner.start();
                                            // Reset so files queued after this batch go to a fresh
                                            // cleaner started after the next batch.
                                            cleaner = null;
                                        }//if
                                        lastTimeApplyCpo = System.currentTimeMillis();
                                    }//if
                                }//try
                                finally
                                {
                                    if (output != null)
                                        output.close();
                                }//finally
                            }//try
                            finally
                            {
                                if (conn != null)
                                    conn.disconnect();
                            }//finally
                        }//try
                        catch (Throwable error)
                        {
                            // An error on one row is logged and the loop moves on; operations
                            // already in cpo stay queued.
                            error.printStackTrace();
                        }//catch
                    }//do
                    /* End of do..while */
                    while (cursor.moveToNext());

                    /* Apply what the last rows left queued */
                    if (cpo != null && !cpo.isEmpty())
                        getContentResolver().applyBatch(uriNewspapers.getAuthority(), cpo);
                    if (cleaner != null)
                        cleaner.start();
                }//try
                catch (Throwable error)
                {
                    // Errors outside the per-row handling, such as the final applyBatch, are only
                    // logged.
                    error.printStackTrace();
                }//catch
                finally
                {
                    cursor.close();
                }//finally
        }//downloadLogosAndMarkNewspapersOld()
    }//LogosDownloader

    /**
     * Field names in these classes must match the JSON keys Gson reads, such as updated_at, so
     * renaming them breaks parsing.
     */
    @SuppressWarnings("unused")
    private static class GsonData
    {
        public List<GsonNewspaper> data;
    }//GsonData

    @SuppressWarnings("unused")
    private static class GsonNewspaper
    {
        public long id;
        public String name;
        public String logo;
        public String url;
        /**
         * Text in the yyyy-MM-dd HH:mm:ss form, parsed in saveNewspapersAndDownloadLogos.
         */
        public String updated_at;
        public GsonNewspaperFeeds feeds;
    }//GsonNewspaper

    /**
     * Holds the feed list under its "data" key, filled when the request asks for included feeds.
     */
    @SuppressWarnings("unused")
    private static class GsonNewspaperFeeds
    {
        List<GsonNewspaperFeed> data;
    }//GsonNewspaperFeeds

    @SuppressWarnings("unused")
    private static class GsonNewspaperFeed
    {
        public long id;
        public String name;
        public String url;
    }//GsonNewspaperFeed

    /**
     * A null intent or an unknown action goes to the superclass; otherwise a new task with this
     * intent is passed to executeCommand and START_STICKY is returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        boolean done = true;

        final String action = intent.getAction();
        if (ACTION_UPDATE.equals(action))
            executeCommand(new RssNewsUpdater(intent));
        else if (ACTION_DOWNLOAD_LOGOS.equals(action))
            executeCommand(new LogosDownloader(intent));
        else
            done = false;

        return done ? Service.START_STICKY : super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

}//RssNewsUpdaterService
