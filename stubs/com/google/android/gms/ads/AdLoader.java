// Stand-in for the ad service's AdLoader (not served here, and not rebuilt): there is no ad network,
// so loadAd answers no fill unless a test has handed it an ad with setNextAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

	/** The code onAdFailedToLoad gets when there is no ad to show. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private static UnifiedNativeAd nextAd;

	private final Builder builder;

	private AdLoader(Builder builder) {
		this.builder = builder;
	}

	/** Only a test calls this: the next loadAd delivers the ad once. */
	public static void setNextAd(UnifiedNativeAd ad) {
		nextAd = ad;
	}

	public void loadAd(AdRequest request) {
		UnifiedNativeAd ad = nextAd;
		nextAd = null;
		if (ad == null) {
			// Unlike the real loader, there is no network request: no fill is answered at once.
			builder.adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
		} else {
			builder.adLoadedListener.onUnifiedNativeAdLoaded(ad);
			builder.adListener.onAdLoaded();
		}
	}

	public static class Builder {

		private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adLoadedListener;
		private AdListener adListener;

		/**
		 * The context and ad unit ID are ignored here, while the real builder uses them to address
		 * requests.
		 */
		public Builder(Context context, String adUnitId) {
		}

		public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
			this.adLoadedListener = listener;
			return this;
		}

		/**
		 * The options are dropped here, unlike the real builder, which applies them to loaded ads.
		 */
		public Builder withNativeAdOptions(NativeAdOptions options) {
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			this.adListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
