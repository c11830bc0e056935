package com.ads.nativeadforunity.nativeadlib;

/**
 * Callback fired when a native ad overlay is shown or hidden.
 */
public interface OnNativeAdDisplayListener {
    /**
     * Called after an attempt to add the overlay to the activity.
     *
     * @param message Error/status message; empty string means success.
     */
    void onAdDisplayed(String message);

    /**
     * Called when the overlay is hidden or removed from the activity.
     */
    void onAdHidden();
}
