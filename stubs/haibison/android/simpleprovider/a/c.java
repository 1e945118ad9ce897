/*
 * Stand-in for haibison's simpleprovider library: selections.
 */
package haibison.android.simpleprovider.a;

public class c {

    /** @return the parts joined by spaces, such as "feed_id = 5". */
    public static String a(Object[] parts) {
        final StringBuilder result = new StringBuilder();
        for (Object part : parts) {
            if (result.length() > 0)
                result.append(' ');
            result.append(part);
        }
        return result.toString();
    }
}
