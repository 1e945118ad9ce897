/*
 * Stand-in for haibison's simpleprovider library: loader ids.
 */
package haibison.android.simpleprovider.a;

import java.util.concurrent.atomic.AtomicInteger;

public class b {

    private static final AtomicInteger lastId = new AtomicInteger();

    /** @return a new loader id. */
    public static int c() {
        return lastId.incrementAndGet();
    }
}
