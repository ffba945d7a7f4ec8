// Stand-in for the ad service's UnifiedNativeAd (not served here): an ad's assets, as the app reads
// them. A null asset is one the ad lacks.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class UnifiedNativeAd {

	public abstract String getAdvertiser();

	public abstract String getBody();

	public abstract String getCallToAction();

	public abstract String getHeadline();

	public abstract NativeAd.Image getIcon();

	public abstract List<NativeAd.Image> getImages();

	public abstract String getPrice();

	public abstract Double getStarRating();

	public abstract String getStore();

	public VideoController getVideoController() {
		// Returns a new controller on every call, with no video, unlike the real ad, which keeps
		// its own controller.
		return new VideoController();
	}

	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}
}
