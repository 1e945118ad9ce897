/*
 * Stand-in for haibison's simpleprovider library: builders of content provider operations.
 */
package haibison.android.simpleprovider.a;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;

public class a {

    /** @return a new batch. */
    public static ArrayList<ContentProviderOperation> a() {
        return new ArrayList<>();
    }

    /** @return an insert. */
    public static ContentProviderOperation.Builder a(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    /** @return a delete of the rows that {@code selection} selects. */
    public static ContentProviderOperation.Builder a(Uri uri, String selection) {
        return ContentProviderOperation.newDelete(uri).withSelection(selection, null);
    }

    /** @return an update. */
    public static ContentProviderOperation.Builder b(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    /** @return a delete. */
    public static ContentProviderOperation.Builder c(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }
}
