/*
 * Stand-in for haibison's fad7 library: composes an e-mail.
 */
package haibison.android.fad7.b;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class a {

    public static class a_2 {

        private String address;

        /** Sets the address. */
        public a_2 b(String address) {
            this.address = address;
            return this;
        }

        /** Opens a mail to the address. */
        public void a(Activity activity) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
