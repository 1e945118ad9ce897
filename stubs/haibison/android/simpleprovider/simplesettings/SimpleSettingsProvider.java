/*
 * Stand-in for haibison's simpleprovider library: the app's settings, kept in shared preferences.
 */
package haibison.android.simpleprovider.simplesettings;

import android.content.Context;

public class SimpleSettingsProvider {

    public static class a {

        public static void a(Context context, String key, Long value) {
            context.getSharedPreferences(SimpleSettingsProvider.class.getName(), Context.MODE_PRIVATE).edit()
                    .putLong(key, value).apply();
        }
    }
}
