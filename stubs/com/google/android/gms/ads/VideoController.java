// Stand-in for the ad service's VideoController (not served here): ads handed to the stand-in carry
// no video.
package com.google.android.gms.ads;

public class VideoController {

	public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
	}

	public boolean hasVideoContent() {
		// Always false here, while the real controller reports whether the ad has video.
		return false;
	}

	public abstract static class VideoLifecycleCallbacks {

		public void onVideoEnd() {
		}
	}
}
