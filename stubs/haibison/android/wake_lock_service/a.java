/*
 * Stand-in for haibison's wake_lock_service library: the binder interface of its services.
 */
package haibison.android.wake_lock_service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface a {

    /** Registers a callback, which is told the service's state at once. */
    void a(b callback) throws RemoteException;

    /** Unregisters a callback. */
    void b(b callback) throws RemoteException;

    /** Executes a command of the service, and returns its answer. */
    Bundle a(int command) throws RemoteException;

    abstract class a_2 extends Binder implements a {

        /** @return the interface of a binder from {@link c#onBind(android.content.Intent)}. */
        public static a a(IBinder binder) {
            return (a) binder;
        }
    }
}
