// Stand-in for the ad service's AdListener (not served here): the callbacks AdLoader in stubs/ makes.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
