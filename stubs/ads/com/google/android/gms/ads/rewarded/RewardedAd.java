// Stand-in for the Google Mobile Ads SDK (not served here): no ad is fetched or shown.
// loadAd marks the ad loaded on the main thread; show() plays through at once and uses the ad up.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
	private boolean loaded;

	/**
	 * The ad unit id is dropped in this stub; the real RewardedAd loads ads for it.
	 */
	public RewardedAd(Context context, String adUnitId) {
	}

	public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loaded = true;
			callback.onRewardedAdLoaded();
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show(Activity activity, RewardedAdCallback callback) {
		loaded = false;
		callback.onRewardedAdOpened();
		callback.onUserEarnedReward(new RewardItem() {});
		callback.onRewardedAdClosed();
	}
}
