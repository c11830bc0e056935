/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: see stubs/ in README.md. */
package com.google.android.gms.ads;

/**
 * Only three callbacks here; the SDK's AdListener also has onAdLoaded, onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }
}
