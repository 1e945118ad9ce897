/*
 * Downloads one RSS feed per start intent, stores its items through content providers, then
 * fetches a small image for each stored item. onStartCommand wraps an ACTION_DOWNLOAD_FEED intent
 * in a FeedDownloader and passes it to the inherited a(Runnable). run() reads the feed's URL and
 * last download time, then calls downloadFeeds, which parses the feed and writes it in one batch,
 * and then downloadFeedItemsImages, which downloads and shrinks each image and records its local
 * path. The downloadingFeedIds list is shared by every downloader and by a(int): it holds the IDs
 * in progress so the same feed is not fetched twice at once, and command 0 reports them.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.net.NetworkUtils;
import app.providers.RssFeedsProvider;
import app.providers.RssNewsProvider;

import com.rssnews.Russia.R;

import haibison.android.temp_file_provider.TempFileProvider;
import haibison.android.wake_lock_service.c;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javaxt.rss.Feed;
import javaxt.rss.Item;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Downloads RSS feeds and the images of their items in background.
 */
public class RssFeedsDownloaderService extends c {

	/** Class name. */
	private static final String CLASS_NAME = RssFeedsDownloaderService.class.getName();

	/** Action: download feed. */
	public static final String ACTION_DOWNLOAD_FEED = CLASS_NAME + ".DOWNLOAD_FEED";

	/** Long: the feed's ID. */
	public static final String EXTRA_FEED_ID = CLASS_NAME + ".FEED_ID";

	/** Boolean: only download feed if it has been expired for 30 minutes. */
	public static final String EXTRA_CHECK_FOR_TIME = CLASS_NAME + ".CHECK_FOR_TIME";

	/** Read-only: long[]. */
	public static final String EXTRA_DOWNLOADING_FEED_IDS = CLASS_NAME + ".DOWNLOADING_FEED_IDS";

	/**
	 * Every downloader adds and removes its feed ID here; the synchronized wrapper makes each
	 * single call, including the toArray snapshot in a(int), atomic.
	 */
	private final List<Long> downloadingFeedIds = Collections.synchronizedList(new ArrayList<Long>());

	@Override
	protected Bundle a(int command) {
		switch (command) {
			case 0: {
				// Returns the sorted IDs of the feeds being downloaded
				final Bundle result = new Bundle();
				// toArray on the synchronized list copies under its lock, so the loop below works
				// on a fixed snapshot while downloads keep changing the list.
				final Long[] tempIds = this.downloadingFeedIds.toArray(new Long[0]);
				final long[] downloadingFeedIds = new long[tempIds.length];
				for (int i = 0; i < tempIds.length; i++)
					downloadingFeedIds[i] = tempIds[i];
				Arrays.sort(downloadingFeedIds);
				result.putLongArray(EXTRA_DOWNLOADING_FEED_IDS, downloadingFeedIds);
				return result;
			}
			default:
				// Every command other than 0 is handled by the superclass.
				return super.a(command);
		}//switch
	}//a()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which Android passes when it restarts a sticky service, carries no
		// action, so the superclass handles it.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();

		if (ACTION_DOWNLOAD_FEED.equals(action)) {
			a(new FeedDownloader(intent));
			// START_STICKY asks the system to recreate the service after it is killed; the null
			// check above handles the intent it then delivers.
			return START_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand()

	private class FeedDownloader implements Runnable {

		/**
		 * Is -1 when the intent has no EXTRA_FEED_ID; run() treats -1 as "nothing to do".
		 */
		private final long mFeedId;
		private final Intent mIntent;
		/**
		 * Set by queryFeedDetails; read by the EXTRA_CHECK_FOR_TIME test in run().
		 */
		private long mFeedLastDownload;
		private String mFeedUrl;
		/**
		 * Assigned at the start of run(); the helpers read it and must not be called before that.
		 */
		private Uri mRssFeedsContentUri;
		/**
		 * Set only from downloadFeeds' result; the finally block in run() reads it to decide
		 * whether to report.
		 */
		private boolean mOk = false;

		public FeedDownloader(Intent intent) {
			mIntent = intent;
			mFeedId = intent.getLongExtra(EXTRA_FEED_ID, -1);
		}//FeedDownloader()

		/**
		 * Downloads the feed item's image into a temp file. On success, an update operation which stores the local file path
		 * is added into given batch; the caller applies the batch.
		 * 
		 * @param itemId
		 *            the feed item's ID.
		 * @param imageUrl
		 *            the image URL.
		 * @param outputResultToBatch
		 *            the batch to add the operation to.
		 */
		private void downloadFeedItemImage(long itemId, String imageUrl, List<ContentProviderOperation> outputResultToBatch) {
			// A null or empty URL adds no operation to the batch.
			if (TextUtils.isEmpty(imageUrl))
				return;

			File tempImageFile = null;

			try {
				HttpURLConnection con = NetworkUtils.openConnection(imageUrl);
				try {
					con.connect();

					// Only 200 and 206 go on to the copy; any other status returns with
					// tempImageFile still null, and the finally below still disconnects.
					switch (con.getResponseCode()) {
						case HttpURLConnection.HTTP_OK:
						case HttpURLConnection.HTTP_PARTIAL:
							tempImageFile = TempFileProvider.a(d(), System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS,
									"0f5f918b-71b4-4617-9d1c-429aab2c9f05");
							break;
						default:
							return;
					}//switch

					int totalBytesRead = 0;
					OutputStream fos = null;
					try {
						fos = new BufferedOutputStream(new FileOutputStream(tempImageFile));
						InputStream in = con.getInputStream();
						byte[] buf = new byte[8192];
						int bytesCount = -1;
						while ((bytesCount = in.read(buf)) >= 0) {
							fos.write(buf, 0, bytesCount);
							totalBytesRead += bytesCount;

							// The total is checked after each chunk is written. For example, 128
							// full 8192-byte reads bring it to 1,048,576 and the throw fires; the
							// outer catch then swallows it, so no operation is added for this
							// item.
							if (totalBytesRead >= 1024 * 1024)
								throw new IllegalArgumentException(String.format(
										"%s >> file size exceeds max size allowed (%,d bytes)", imageUrl, 1024 * 1024));
						}//while
					} finally {
						// Closing here releases the file handle even when the size check throws.
						if (fos != null)
							fos.close();
					}//try

					// Scaling runs before the path is recorded, so the stored path names the
					// shrunken file.
					scaleDownImage(tempImageFile);

					outputResultToBatch.add(haibison.android.simpleprovider.a.a.b(ContentUris.withAppendedId(mRssFeedsContentUri, itemId))
							.withValue("local_image_file", tempImageFile.getAbsolutePath()).build());

				} finally {
					con.disconnect();
				}//try
			} catch (Throwable t) {
				// Any failure, including a bad stream or the size limit, is only printed; the item
				// keeps no local image and the loop goes on to the next one.
				t.printStackTrace();

				if (tempImageFile != null)
					TempFileProvider.a(d(), tempImageFile);
			}//try

		}//downloadFeedItemImage()

		private void downloadFeedItemsImages() {
			Cursor cursor = getContentResolver().query(mRssFeedsContentUri, null,
					haibison.android.simpleprovider.a.c.a(new Object[] { "image_url", "IS", "NOT", "NULL" }), null, null);

			if (cursor == null)
				return;

			try {
				// An empty result returns at once; the finally below still closes the cursor.
				if (!cursor.moveToFirst())
					return;

				final int COLUMN_ID = cursor.getColumnIndex("_id");
				final int COLUMN_IMAGE_URL = cursor.getColumnIndex("image_url");
				final ArrayList<ContentProviderOperation> batch = haibison.android.simpleprovider.a.a.a();

				long timestamp = System.currentTimeMillis();

				do {
					downloadFeedItemImage(cursor.getLong(COLUMN_ID), cursor.getString(COLUMN_IMAGE_URL), batch);

					// Applies the collected operations every few seconds, and at the last item
					if (System.currentTimeMillis() - timestamp >= 3 * DateUtils.SECOND_IN_MILLIS || cursor.isLast()) {
						try {
							getContentResolver().applyBatch(mRssFeedsContentUri.getAuthority(), batch);
							// Clearing after a successful apply keeps operations that were already
							// applied from being sent again.
							batch.clear();
						} catch (Throwable t) {
							t.printStackTrace();

							// A failed apply ends the whole image pass, and the operations
							// collected since the last flush are dropped.
							return;
						}//try

						timestamp = System.currentTimeMillis();
					}//if

					// The check follows the flush, so an interrupt drops only the operations
					// collected after the last apply.
					if (Thread.currentThread().isInterrupted())
						return;
				} while (cursor.moveToNext());

			} finally {
				if (cursor != null)
					cursor.close();
			}//try

		}//downloadFeedItemsImages()

		private boolean downloadFeeds() {
			Feed[] feeds = null;

			int contentType = RssNewsProvider.NewsFeedColumns.CONTENT_TYPE_UNKNOWN;

			try {
				// The XML parser keeps the document's own root element; jsoup's HTML parser would
				// always wrap content in an html root, which would break the detection below.
				Document doc = Jsoup.connect(mFeedUrl).parser(Parser.xmlParser()).get();

				final Element root = doc.children().first();
				if (root != null) {
					final String rootName = root.tagName();

					if (rootName != null) {
						// The root tag is trimmed and compared without case; any root other than
						// rss or html leaves CONTENT_TYPE_UNKNOWN.
						if ("rss".equalsIgnoreCase(rootName.trim()))
							contentType = RssNewsProvider.NewsFeedColumns.CONTENT_TYPE_RSS;
						else if ("html".equalsIgnoreCase(rootName.trim()))
							contentType = RssNewsProvider.NewsFeedColumns.CONTENT_TYPE_HTML;
					}//if
				}//if

				if (contentType == RssNewsProvider.NewsFeedColumns.CONTENT_TYPE_RSS) {
					// Only an rss root is converted to a W3C DOM for javaxt; for html or unknown
					// content, feeds stays null and only the leading operation and the feed row
					// update below are made.
					feeds = new javaxt.rss.Parser(new W3CDom().fromJsoup(doc)).getFeeds();
				}//if
			} catch (Throwable t) {
				t.printStackTrace();
				// On a fetch or parse failure, run() skips the images and the report, and
				// last_download is left unchanged.
				return false;
			}//try

			final ArrayList<ContentProviderOperation> batch = haibison.android.simpleprovider.a.a.a();

			// This operation goes first, built from a selection on this feed's ID, so applyBatch
			// handles it before the item operations that follow.
			batch.add(haibison.android.simpleprovider.a.a.a(mRssFeedsContentUri,
					haibison.android.simpleprovider.a.c.a(new Object[] { "feed_id", '=', mFeedId })).build());

			if (feeds != null) {
				// getDimension returns pixels, the same unit as the thumbnail widths compared
				// below.
				final float FEED_ITEM_IMAGE_SIZE = getResources().getDimension(R.dimen.feed__item__image__size);
				for (int i = 0, len = feeds.length; i < len; i++) {
					final Item[] feedItems = feeds[i].getItems();

					if (feedItems == null || feedItems.length == 0)
						continue;

					for (Item item : feedItems) {
						// Picks the thumbnail whose width is closest to the item image size
						String imageUrl = null;
						if (item.thumbnails != null) {
							float imageSizeDiff = Float.MAX_VALUE;
							for (int j = 0; j < item.thumbnails.size(); j++) {
								Item.Thumbnail thumbnail = item.thumbnails.get(j);
								if (TextUtils.isEmpty(thumbnail.url))
									continue;

								// A thumbnail without a width counts as Float.MAX_VALUE wide.
								// Because Float.MAX_VALUE minus a small size rounds back to
								// Float.MAX_VALUE, it is still chosen if nothing better exists.
								// Example with a 96 px target: widths 80 and 120 give diffs 16 and
								// 24, so 80 wins; with <=, a later tie replaces an earlier one.
								float diff = Math.abs((thumbnail.width > 0 ? thumbnail.width : Float.MAX_VALUE)
										- FEED_ITEM_IMAGE_SIZE);
								if (diff <= imageSizeDiff) {
									imageUrl = thumbnail.url.trim();
									imageSizeDiff = diff;
								}//if
							}//for
						}//if

						// The description is reduced from HTML to plain text. A missing link is
						// stored as null and a missing date as 0.
						batch.add(haibison.android.simpleprovider.a.a.a(mRssFeedsContentUri)
								.withValue("feed_id", mFeedId).withValue("title", item.getTitle())
								.withValue("description", Jsoup.parse(item.getDescription()).text())
								.withValue("target_url", item.getLink() != null ? item.getLink().toString() : null)
								.withValue("image_url", imageUrl)
								.withValue("publish_date", item.getDate() != null ? item.getDate().getTime() : 0L)
								.build());

					}//for
				}//for
			}//if

			try {
				// A failed batch is only printed; the feed row is still updated and true is
				// returned.
				getContentResolver().applyBatch(mRssFeedsContentUri.getAuthority(), batch);
			} catch (Throwable t) {
				t.printStackTrace();
			}//try

			final ContentValues cv = new ContentValues();
			// This timestamp is what the 30-minute EXTRA_CHECK_FOR_TIME test in run() compares
			// against.
			cv.put("last_download", System.currentTimeMillis());
			cv.put("content_type", contentType);
			getContentResolver().update(
					haibison.android.simpleprovider.b.a(d(), RssNewsProvider.class, RssNewsProvider.NewsFeedColumns.class), cv,
					haibison.android.simpleprovider.a.c.a(new Object[] { "feed_id", '=', mFeedId }), null);

			return true;
		}//downloadFeeds()

		/**
		 * Returns false when the cursor is null or no row matches the ID; otherwise it fills
		 * mFeedLastDownload and mFeedUrl from the first row.
		 */
		private boolean queryFeedDetails() {
			/*
			 * First, let's check if the feed has existed in database and we need to download or not.
			 */
			final Cursor cursor = getContentResolver()
					.query(haibison.android.simpleprovider.b.a(d(), RssNewsProvider.class, RssNewsProvider.NewsFeedColumns.class), null,
							haibison.android.simpleprovider.a.c.a(new Object[] { "feed_id", '=', mFeedId }), null, null);
			if (cursor == null)
				return false;

			try {
				if (!cursor.moveToFirst()) {
					return false;
				}//if

				mFeedLastDownload = cursor.getLong(cursor.getColumnIndex("last_download"));
				mFeedUrl = cursor.getString(cursor.getColumnIndex("url"));
			} finally {
				if (cursor != null)
					cursor.close();
			}//try

			return true;
		}//queryFeedDetails()

		private void scaleDownImage(File bitmapFile) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are loaded; non-positive sizes mean the file could not be decoded.
			BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);

			if (options.outWidth <= 0 || options.outHeight <= 0)
				return;

			final float IMAGE_DOWN_SCALED_SIZE = getResources().getDimension(R.dimen.feed__item__image__size);

			if (options.outHeight <= IMAGE_DOWN_SCALED_SIZE && options.outWidth <= IMAGE_DOWN_SCALED_SIZE) {
				return;
			}//if

			// Example: a 1000x500 image with a 200 px target gives scale 5.0, and inSampleSize
			// becomes 5 after the cast.
			final float scale = Math.max(options.outWidth, options.outHeight) / IMAGE_DOWN_SCALED_SIZE;

			options.inJustDecodeBounds = false;
			options.inSampleSize = (int) scale;
			Bitmap originalBitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
			if (originalBitmap == null) {
				return;
			}//if

			try {
				// A second, exact pass runs only while the subsampled bitmap exceeds the target in
				// both dimensions; it scales the longer side to the target and keeps the aspect
				// ratio, with a minimum of 1 px per side.
				if (originalBitmap.getWidth() > IMAGE_DOWN_SCALED_SIZE && originalBitmap.getHeight() > IMAGE_DOWN_SCALED_SIZE) {
					/* The bitmap is already subsampled: scale down only what is left */
					final float bitmapScale = Math.max(originalBitmap.getWidth(), originalBitmap.getHeight()) / IMAGE_DOWN_SCALED_SIZE;
					final Bitmap scaledDownBitmap = Bitmap.createScaledBitmap(originalBitmap,
							(int) Math.max(1, originalBitmap.getWidth() / bitmapScale),
							(int) Math.max(1, originalBitmap.getHeight() / bitmapScale), true);
					// createScaledBitmap can return the same instance when no resize is needed;
					// skipping that case avoids rewriting the file and recycling one bitmap twice.
					if (scaledDownBitmap != originalBitmap) {
						OutputStream out = null;
						try {
							out = new FileOutputStream(bitmapFile);
							// The file is overwritten in place as JPEG at quality 90, whatever
							// format it had before.
							scaledDownBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (out != null)
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}//try

							scaledDownBitmap.recycle();
						}//finally
					}//if
				}//if
			} finally {
				originalBitmap.recycle();
			}//try

		}//scaleDownImage()

		@Override
		public void run() {
			// The method returns early if the ID is missing, the same ID is already being
			// downloaded, or there is no network.
			if (mFeedId == -1 || downloadingFeedIds.contains(mFeedId) || !NetworkUtils.isNetworkAvailable(d()))
				return;

			mRssFeedsContentUri = haibison.android.simpleprovider.b.a(d(), RssFeedsProvider.class,
					RssFeedsProvider.FeedColumns.class);

			try {
				// From here on the outer finally removes the ID again, whichever way the run ends.
				downloadingFeedIds.add(mFeedId);

				if (!queryFeedDetails())
					return;

				try {
					// Example: a last download 20 minutes ago is 1,200,000 ms, which is within
					// 1,800,000, so the run is skipped. A last_download of 0 is never skipped.
					if (mIntent.getBooleanExtra(EXTRA_CHECK_FOR_TIME, false)
							&& System.currentTimeMillis() - mFeedLastDownload <= 30 * DateUtils.MINUTE_IN_MILLIS) {
						return;
					}//if

					if (TextUtils.isEmpty(mFeedUrl))
						return;

					mOk = downloadFeeds();

					if (!mOk)
						return;

					downloadFeedItemsImages();

				} finally {
					/*
					 * Report that the feed has been downloaded successfully.
					 */
					if (!Thread.currentThread().isInterrupted() && mOk) {
						a(mIntent);
					}//if
				}//try

			} finally {
				// mFeedId is boxed to Long here, so the remove(Object) overload removes the value
				// rather than an index.
				downloadingFeedIds.remove(mFeedId);
			}//try

		}//run()

	}//FeedDownloader

	/**
	 * Builds the intents that start this service; each feed ID gets its own URI.
	 */
	public static class IntentBuilder extends c.a {

		private static final Uri DUMMY_URI = new Uri.Builder().authority("com.rssnews.Russia").appendPath(CLASS_NAME).build();

		/**
		 * Creates new {@link IntentBuilder}.
		 * 
		 * @param context
		 *            the context.
		 * @param action
		 *            the action.
		 * @param uniqueUri
		 *            the unique URI for each run.
		 */
		private IntentBuilder(Context context, String action, Uri uniqueUri) {
			super(context, RssFeedsDownloaderService.class, action, uniqueUri);
		}//IntentBuilder()

		/**
		 * Creates {@link IntentBuilder} for downloading feed.
		 * 
		 * @param context
		 *            the context.
		 * @param feedId
		 *            the feed ID.
		 * @return new {@link IntentBuilder} object.
		 */
		public static IntentBuilder newFeedDownloader(Context context, long feedId) {
			// The URI carries the action and the feed ID as a query parameter, so each feed ID
			// gives a different URI; the ID is also stored as the EXTRA_FEED_ID extra that
			// FeedDownloader reads.
			return new IntentBuilder(context, ACTION_DOWNLOAD_FEED,
					DUMMY_URI.buildUpon().appendPath(ACTION_DOWNLOAD_FEED).appendQueryParameter(EXTRA_FEED_ID, Long.toString(feedId))
							.build()).setFeedId(feedId);
		}//newFeedDownloader()

		/**
		 * Sets whether to only download feed if it has been expired for 30 minutes, or not. The default value is
		 * {@code false}.
		 * 
		 * @param checkForTime
		 *            {@code true} or {@code false}.
		 * @return this {@link IntentBuilder} object.
		 */
		public <T extends IntentBuilder> T setCheckForTime(boolean checkForTime) {
			getIntent().putExtra(EXTRA_CHECK_FOR_TIME, checkForTime);
			// The cast is unchecked; it returns this for chaining, typed as whatever subclass the
			// caller's assignment infers.
			return (T) this;
		}//setCheckForTime()

		public <T extends IntentBuilder> T setFeedId(long feedId) {
			getIntent().putExtra(EXTRA_FEED_ID, feedId);
			return (T) this;
		}//setFeedId()

	}//IntentBuilder

}//RssFeedsDownloaderService
