// Plain stand-in for the real Google Mobile Ads library (no Play services here).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    final int width;

    public AdSize(int width, int height) {
        // The height is dropped; the real class keeps it and returns it from getHeight.
        this.width = width;
    }

    // Anchored adaptive banner: the given width in dp, a phone or tablet banner height.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width < 728 ? 50 : 90);
    }
}
