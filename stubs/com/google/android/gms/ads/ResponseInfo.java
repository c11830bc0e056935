/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: see stubs/ in README.md. */
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final String mediationAdapterClassName;

    public ResponseInfo(AdapterResponseInfo loadedAdapterResponseInfo, String mediationAdapterClassName) {
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
