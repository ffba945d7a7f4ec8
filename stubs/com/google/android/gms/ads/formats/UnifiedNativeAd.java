// Stand-in for the ad service's UnifiedNativeAd (not served here): an ad's assets, as the app reads
// them. A null asset is one the ad lacks.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class UnifiedNativeAd {

	/** Advertiser. */
	public abstract String a();

	/** Body. */
	public abstract String b();

	/** Call to action. */
	public abstract String c();

	/** Headline. */
	public abstract String d();

	/** Icon. */
	public abstract NativeAd.Image e();

	/** Images. */
	public abstract List<NativeAd.Image> f();

	/** Price. */
	public abstract String g();

	/** Star rating. */
	public abstract Double h();

	/** Store. */
	public abstract String i();

	/** Video controller. */
	public VideoController j() {
		return new VideoController();
	}

	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}
}
