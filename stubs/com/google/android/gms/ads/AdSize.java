/*
 * Stand-in for Google Mobile Ads: the size of a banner. Plain, no network.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** A smart banner: the width of the screen, 50 dp high. */
    public static final AdSize g = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
