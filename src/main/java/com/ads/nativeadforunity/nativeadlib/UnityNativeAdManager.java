/*
 * Static registry that maps caller-chosen instance ids to UnityNativeAd objects and forwards each
 * call to the matching one. Only init and setLoadListener create an instance. load, show and hide
 * do nothing for an unknown id, and the two queries return false, so one of those two methods must
 * run first for an id. destroy removes one entry and destroyAll removes all of them. Each later
 * call to the same id reaches that same instance until it is removed.
 */
package com.ads.nativeadforunity.nativeadlib;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Static facade managing multiple UnityNativeAd instances keyed by a string id.
 */
public final class UnityNativeAdManager {

    /**
     * Holds one entry per id; getOrCreate adds entries lazily.
     */
    private static final Map<String, UnityNativeAd> instances = new HashMap<>();

    private UnityNativeAdManager() {}

    // ---- Layout type keys ----
    /** Compact layout. */
    public static final int LAYOUT_COMPACT = 0;
    /** Medium layout. */
    public static final int LAYOUT_MEDIUM = 1;

    // ---- Initialization ----

    /**
     * Pre-initialize a native ad instance with its config.
     */
    public static void init(final String instanceId, final String adUnitId, final int layoutType, final boolean startMuted) {
        // Calling init again on an existing id only replaces the ad unit, mute flag and layout on
        // the same instance. Its listener and any loaded ad are kept, and the new layout is used
        // at the next inflation.
        getOrCreate(instanceId).init(adUnitId, startMuted, resolveLayout(layoutType));
    }

    // ---- Load ----

    public static void load(final Activity activity, final String instanceId) {
        final UnityNativeAd ad = get(instanceId);
        if (ad != null) ad.loadAd(activity);
    }

    // ---- Show ----

    public static void show(final Activity activity, final String instanceId, final int position) {
        final UnityNativeAd ad = get(instanceId);
        // Passes a null display listener, so show results and hide events are not reported to the
        // caller.
        if (ad != null) ad.showAd(activity, position, null);
    }

    public static void show(final Activity activity, final String instanceId, final int position,
                            final OnNativeAdDisplayListener listener) {
        final UnityNativeAd ad = get(instanceId);
        if (ad != null) ad.showAd(activity, position, listener);
    }

    // ---- Hide ----

    public static void hide(final String instanceId) {
        final UnityNativeAd ad = get(instanceId);
        if (ad != null) ad.hideAd();
    }

    // ---- Destroy ----

    public static void destroy(final String instanceId) {
        // The entry is removed before teardown, so a later init with the same id gets a fresh
        // instance while the old one's posted teardown still runs.
        final UnityNativeAd ad = instances.remove(instanceId);
        if (ad != null) ad.destroyAd();
    }

    public static void destroyAll() {
        for (final UnityNativeAd ad : instances.values()) {
            // destroyAd only posts its teardown to the main thread, but clear empties the map
            // right away.
            ad.destroyAd();
        }
        instances.clear();
    }

    // ---- Query ----

    public static boolean isAdReady(final String instanceId) {
        final UnityNativeAd ad = get(instanceId);
        // Returns false both for an unknown id and for a known instance with no parsed ad.
        return ad != null && ad.isAdReady();
    }

    public static boolean isAdLoading(final String instanceId) {
        final UnityNativeAd ad = get(instanceId);
        return ad != null && ad.isAdLoading();
    }

    // ---- Load listener ----

    public static void setLoadListener(final String instanceId, final OnNativeAdLoadListener listener) {
        // Creates the instance if needed, so the listener can be set before init. Until init runs,
        // the ad unit id stays empty and any load returns early.
        getOrCreate(instanceId).setNativeAdListener(listener);
    }

    // ---- Helpers ----

    private static UnityNativeAd getOrCreate(final String instanceId) {
        UnityNativeAd ad = instances.get(instanceId);
        if (ad == null) {
            ad = new UnityNativeAd();
            instances.put(instanceId, ad);
        }
        return ad;
    }

    private static UnityNativeAd get(final String instanceId) {
        return instances.get(instanceId);
    }

    private static int resolveLayout(final int layoutType) {
        // Any unrecognised type falls back to compact; for example, 2 resolves to
        // layout_native_ad_compact.
        switch (layoutType) {
            case LAYOUT_MEDIUM:
                return R.layout.layout_native_ad_medium;
            case LAYOUT_COMPACT:
            default:
                return R.layout.layout_native_ad_compact;
        }
    }
}
