/*
 * Declares a SimpleProvider subclass over the SQLite file "rss-feeds.sqlite" with one table,
 * "rss_feeds", whose columns are string constants tagged with their SQL type: feed ID, publish
 * date, image and target URLs, title, local image file and description.
 */
package app.providers;

import haibison.android.simpleprovider.SimpleProvider;

public class RssFeedsProvider extends SimpleProvider {

    @Override
    protected String a() {
        return "rss-feeds.sqlite";
    }

    /**
     * "publish_date DESC" is an SQL ordering, newest first, that names a column, so renaming
     * publish_date means editing this text too.
     */
    @SimpleProvider.e(a = "rss_feeds", c = "publish_date DESC")
    public interface FeedColumns extends SimpleProvider.b {

        /**
         * Fields in an interface are implicitly public static final, so these column names are
         * visible outside the package.
         */
        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, d = true)
        static final String COLUMN_FEED_ID = "feed_id";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.INTEGER, e = true, f = 0L)
        static final String COLUMN_PUBLISH_DATE = "publish_date";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_IMAGE_URL = "image_url";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_TARGET_URL = "target_url";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_TITLE = "title";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

        @SimpleProvider.Column(a = SimpleProvider.Column.Type.TEXT)
        static final String COLUMN_DESCRIPTION = "description";
    }
}
