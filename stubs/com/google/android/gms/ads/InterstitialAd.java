// Plain stand-in for the Google Mobile Ads SDK's InterstitialAd. No ad is ever loaded, so the
// listener never fires and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * Empty here, while the SDK's show() displays a loaded full-screen ad.
	 */
	public void show() {
	}
}
