// Stand-in for the Google Mobile Ads SDK (not served here): no ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	// A banner as wide as asked (dp), 15% of that high, kept between 50 and 90 dp.
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		// Ignores context; the real SDK reads the screen.
		return new AdSize(width, Math.max(50, Math.min(90, width * 15 / 100)));
	}
}
