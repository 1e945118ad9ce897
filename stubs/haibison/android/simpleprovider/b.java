/*
 * Stand-in for haibison's simpleprovider library: content URIs of the tables of a SimpleProvider.
 */
package haibison.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public class b {

    /**
     * @return the content URI of {@code table}, with the authority that the manifest gives {@code provider}.
     */
    public static Uri a(Context context, Class<? extends ContentProvider> provider, Class<?> table) {
        try {
            return new Uri.Builder().scheme("content")
                    .authority(context.getPackageManager().getProviderInfo(new ComponentName(context, provider), 0).authority)
                    .appendPath(table.getAnnotation(SimpleProvider.e.class).a())
                    .build();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
