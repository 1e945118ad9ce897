/*
 * Stand-in for haibison's wake_lock_service library: the callback of its services.
 */
package haibison.android.wake_lock_service;

import android.os.Binder;
import android.os.Bundle;

public interface b {

    /** @param state -2 while the service runs a command, -1 when it runs none. */
    void a(int state);

    void a(int progress, Bundle extraInfo);

    abstract class a extends Binder implements b {
    }
}
