/*
 * Hands the newspapers' last-update timestamp to the settings provider under the key
 * "user.newspapers_last_update".
 */
package app.net;

import android.content.Context;

import haibison.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public class NewspaperSettings {

    public static final class SettingsWriter {

        public static void saveLastUpdate(Context context, long timestamp) {
            SimpleSettingsProvider.a.a(context, "user.newspapers_last_update", timestamp);
        }
    }
}
