// Plain stand-in for the Google Mobile Ads SDK's AdListener. No ad is ever loaded, so it is
// never called.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
