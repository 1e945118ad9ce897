/*
 * Stand-in for haibison's temp_file_provider library: deletes the expired temp files of a group, and the files named
 * to it.
 */
package haibison.android.temp_file_provider;

import android.content.Context;
import android.content.Intent;

import haibison.android.wake_lock_service.c;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class TempFilesCleanerService extends c {

    private static final String EXTRA_GROUP_UUID = TempFilesCleanerService.class.getName() + ".GROUP_UUID";

    private static final String EXTRA_FILES = TempFilesCleanerService.class.getName() + ".FILES";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        a(new Runnable() {
            @Override
            public void run() {
                final String groupUuid = intent.getStringExtra(EXTRA_GROUP_UUID);
                final File[] groupFiles = groupUuid == null ? null
                        : TempFileProvider.getGroupDir(TempFilesCleanerService.this, groupUuid).listFiles();
                if (groupFiles != null)
                    for (File file : groupFiles)
                        if (TempFileProvider.getExpiry(file) <= System.currentTimeMillis())
                            TempFileProvider.a(TempFilesCleanerService.this, file);

                final ArrayList<CharSequence> files = intent.getCharSequenceArrayListExtra(EXTRA_FILES);
                if (files != null)
                    for (CharSequence file : files)
                        TempFileProvider.a(TempFilesCleanerService.this, new File(file.toString()));

                TempFilesCleanerService.this.a(intent);
            }
        });
        return START_NOT_STICKY;
    }

    public static class a extends c.a {

        public a(Context context) {
            super(context, TempFilesCleanerService.class, null, null);
        }

        public static a a(Context context) {
            return new a(context);
        }

        /** Cleans the expired files of a group. */
        public a a(String groupUuid) {
            getIntent().putExtra(EXTRA_GROUP_UUID, groupUuid);
            return this;
        }

        /** Deletes these files. */
        public a a(CharSequence[] files) {
            ArrayList<CharSequence> list = getIntent().getCharSequenceArrayListExtra(EXTRA_FILES);
            if (list == null)
                list = new ArrayList<>();
            list.addAll(Arrays.asList(files));
            getIntent().putCharSequenceArrayListExtra(EXTRA_FILES, list);
            return this;
        }
    }
}
