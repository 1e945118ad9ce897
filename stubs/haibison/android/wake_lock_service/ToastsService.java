/*
 * Stand-in for haibison's wake_lock_service library: shows a toast.
 */
package haibison.android.wake_lock_service;

import android.content.Context;
import android.widget.Toast;

public class ToastsService {

    public static void a(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }
}
