/*
 * Stand-in for haibison's temp_file_provider library: temp files in one folder per group uuid, each file's name
 * starting with the time it expires.
 */
package haibison.android.temp_file_provider;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class TempFileProvider {

    static File getGroupDir(Context context, String groupUuid) {
        return new File(context.getCacheDir(), "temp-files/" + groupUuid);
    }

    /** @return the time {@code file} expires, from its name. */
    static long getExpiry(File file) {
        return Long.parseLong(file.getName().substring(0, file.getName().indexOf('-')));
    }

    /**
     * @return a new empty file of the group, which expires at {@code expiry}; {@code null} when none can be made.
     */
    public static File a(Context context, long expiry, String groupUuid) {
        final File dir = getGroupDir(context, groupUuid);
        try {
            dir.mkdirs();
            return File.createTempFile(expiry + "-temp-", null, dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes a temp file. */
    public static boolean a(Context context, File file) {
        return file.delete();
    }
}
