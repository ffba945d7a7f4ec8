// Stand-in for the ad service's VideoOptions (not served here): carries nothing.
package com.google.android.gms.ads;

public class VideoOptions {

	public static class Builder {

		public VideoOptions build() {
			return new VideoOptions();
		}
	}
}
