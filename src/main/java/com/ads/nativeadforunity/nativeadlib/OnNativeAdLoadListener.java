package com.ads.nativeadforunity.nativeadlib;

/**
 * Callback fired throughout the native ad loading lifecycle.
 */
public interface OnNativeAdLoadListener {
    /**
     * Called when loading starts.
     */
    public void onLoadingStarted();

    /**
     * Called when loading completes (success or failure).
     *
     * @param errorCode 0 on success
     * @param message   empty on success
     */
    public void onLoadingCompleted(int errorCode, String message);

    /**
     * Called when an impression is recorded.
     */
    public void onAdImpression();

    /**
     * Called when the ad is clicked.
     */
    public void onAdClicked();

    /**
     * Called when paid event is fired.
     */
    public void onAdPaid(String adSourceName, String adUnitId, long valueMicros, String currencyCode);
}
