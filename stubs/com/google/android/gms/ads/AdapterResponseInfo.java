/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: see stubs/ in README.md. */
package com.google.android.gms.ads;

/**
 * Only the ad source name here; the SDK's class also reports the adapter class name, latency and
 * any error.
 */
public final class AdapterResponseInfo {
    private final String adSourceName;

    public AdapterResponseInfo(String adSourceName) {
        this.adSourceName = adSourceName;
    }

    public String getAdSourceName() {
        return adSourceName;
    }
}
