// Plain stand-in for the Google Mobile Ads SDK's MobileAds; initializing it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	/**
	 * Empty here, while the SDK starts its ad services.
	 */
	public static void initialize(Context context, String appId) {
	}
}
