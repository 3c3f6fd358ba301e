// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what AdMobManager calls.
package com.google.android.gms.ads;

import android.content.Context;

/** A size in dp. */
public final class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    /** The stand-in's own height for the adaptive banner. */
    private static final int ADAPTIVE_BANNER_HEIGHT = 50;

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed here, while the SDK computes it.
        return new AdSize(width, ADAPTIVE_BANNER_HEIGHT);
    }
}
