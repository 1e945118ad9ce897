/*
 * Declares a SimpleProvider subclass over "rss-news.sqlite" with two tables, "newspapers" and
 * "feeds". Each feed row carries the newspaper_id of its newspaper and an item_order within it.
 * FeedItem and NewspaperInfo are plain holder classes that mirror some of these columns, with
 * their IDs starting at -1.
 */
package app.providers;

import haibison.android.simpleprovider.SimpleProvider;

public class RssNewsProvider extends SimpleProvider {

    @Override
    protected String a() {
        return "rss-news.sqlite";
    }

    public static class FeedItem {
        public long id = -1;
        public long feedId = -1;
        public String displayName;
        /**
         * Starts at CONTENT_TYPE_UNKNOWN (0), and the other codes are 1 for RSS and 2 for HTML.
         */
        public int contentType = NewsFeedColumns.CONTENT_TYPE_UNKNOWN;
        public String url;
        public int status = 1;
        public long lastDownload;
    }

    /**
     * Holds only the newspaper ID, image and update-time fields of a newspapers row, not its name,
     * URL or flags.
     */
    public static class NewspaperInfo {
        public long id = -1;
        public long newspaperId = -1;
        public String logoUri;
        public String localImageFile;
        public long updatedAt;
    }

    /**
     * Contains a list of newspapers.
     */
    @SimpleProvider.e(a = "newspapers", c = "display_name COLLATE NOCASE")
    public interface NewspaperColumns extends SimpleProvider.b {

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, d = true)
        static final String COLUMN_NEWSPAPER_ID = "newspaper_id";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_DISPLAY_NAME = "display_name";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_URL = "url";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_LOGO_URI = "logo_uri";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, e = true, f = 1L)
        static final String COLUMN_NEW = "new";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, e = true, f = 0L)
        static final String COLUMN_FAVORITE = "favorite";

        /**
         * NewspaperInfo.updatedAt holds this value as a long.
         */
        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, e = true, f = 0L)
        static final String COLUMN_UPDATED_AT = "updated_at";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";
    }

    /**
     * Contains a list of feed URLs that belong to a newspaper.
     */
    @SimpleProvider.e(a = "feeds", c = "item_order")
    public interface NewsFeedColumns extends SimpleProvider.b {

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, d = true)
        static final String COLUMN_FEED_ID = "feed_id";

        /**
         * Shares its name and INTEGER type with NewspaperColumns.COLUMN_NEWSPAPER_ID, which ties
         * each feed row to a newspaper row.
         */
        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, d = true)
        static final String COLUMN_NEWSPAPER_ID = "newspaper_id";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * Integer codes for a feed's content type, and FeedItem.contentType starts at the unknown
         * code, 0.
         */
        static final int CONTENT_TYPE_UNKNOWN = 0;
        static final int CONTENT_TYPE_RSS = 1;
        static final int CONTENT_TYPE_HTML = 2;

        /**
         * The column is INTEGER, matching the int codes above.
         */
        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, d = true, e = true, f = 0L)
        static final String COLUMN_CONTENT_TYPE = "content_type";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_URL = "url";

        /**
         * The order of the feed in its newspaper.
         */
        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, d = true)
        static final String COLUMN_ITEM_ORDER = "item_order";

        /**
         * FeedItem.lastDownload holds this value as a long.
         */
        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, e = true, f = 0L)
        static final String COLUMN_LAST_DOWNLOAD = "last_download";
    }

}
