// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads;

/** Told when an ad has loaded. */
public class AdListener {
	public void onAdLoaded() {
	}
}
