package com.ads.nativeadforunity.nativeadlib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Native ad implementation that renders an inflated ad view directly onto
 * the activity's content root as an overlay.
 *
 * Display position: top or bottom of the activity content root.
 */
public final class UnityNativeAd {

    /** Display position constants. */
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;

    /**
     * Public methods post their work to the main looper instead of touching fields on the caller's
     * thread. No field is guarded by a lock.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String adUnitId = "";
    private boolean startMuted = true;
    private boolean isLoading = false;

    /** Layout resource chosen per instance (compact / medium). */
    private int layoutResId = R.layout.layout_native_ad_compact;

    private NativeAd nativeAd;
    private View overlayView;
    private Activity showActivity;
    private int showPosition;
    private OnNativeAdLoadListener loadListener;
    private OnNativeAdDisplayListener displayListener;

    /** True while the overlay is currently attached to the activity. */
    private boolean isShowing = false;

    /** True when caller wants to show; kept across a timer-triggered reload. */
    private boolean wantsToShow = false;

    /** True once the current nativeAd has been attached to an overlay. */
    private boolean contentUsed = false;

    /** Raised by destroyAd, so an ad that answers a load started before it is freed, not kept. */
    private int loadGeneration = 0;

    /**
     * A refresh runs 10 s after each successful show, and 10 s after a failed reload while the
     * overlay is showing.
     */
    private static final long REFRESH_INTERVAL_MS = 10_000L;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once hideAd or destroyAd has cleared isShowing, so a refresh still in
            // the queue is harmless.
            if (isShowing && showActivity != null) {
                doLoadAd(showActivity, true);
            }
        }
    };

    /** Set ad unit id, mute preference and layout. */
    public void init(String adUnitId, boolean startMuted, int layoutResId) {
        this.adUnitId = adUnitId;
        this.startMuted = startMuted;
        this.layoutResId = layoutResId;
    }

    public void setNativeAdListener(OnNativeAdLoadListener listener) {
        this.loadListener = listener;
    }

    /** True if there is a parsed ad independent of whether it is currently attached. */
    public boolean isAdReady() {
        return nativeAd != null;
    }

    public boolean isAdLoading() {
        return isLoading;
    }

    /** Load a native ad for the given activity (does not display it). */
    public void loadAd(final Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                doLoadAd(activity, false);
            }
        });
    }

    /**
     * Show the ad: if one is already loaded and unused, attach it to the overlay;
     * otherwise start a load. When the load completes, the ad is auto-attached and
     * a 10-second refresh timer is started.
     */
    public void showAd(final Activity activity, final int position,
                        final OnNativeAdDisplayListener displayListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showActivity = activity;
                showPosition = position;
                UnityNativeAd.this.displayListener = displayListener;
                wantsToShow = true;

                // A loaded ad is attached at most once. After that, every show fetches a fresh ad.
                if (!contentUsed && nativeAd != null) {
                    doShowAd(activity, position, displayListener);
                } else {
                    doLoadAd(activity, true);
                }
            }
        });
    }

    /** Hide the ad overlay and cancel any pending refresh. */
    public void hideAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRefreshTimer();
                isShowing = false;
                wantsToShow = false;
                if (overlayView != null) {
                    // Only hides the view. The overlay and nativeAd stay, and contentUsed stays
                    // true, so the next show loads a new ad.
                    overlayView.setVisibility(View.GONE);
                }
                if (displayListener != null) {
                    displayListener.onAdHidden();
                }
            }
        });
    }

    /** Full teardown of this instance: cancel timers, unmount, free resources. */
    public void destroyAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRefreshTimer();
                isShowing = false;
                wantsToShow = false;
                loadGeneration++;

                // Read before destroyOverlayOnly nulls the field, so onAdHidden fires only when an
                // overlay existed.
                final boolean hadOverlay = overlayView != null;

                destroyOverlayOnly();
                destroyNativeOnly();
                contentUsed = false;
                showActivity = null;

                if (hadOverlay && UnityNativeAd.this.displayListener != null) {
                    UnityNativeAd.this.displayListener.onAdHidden();
                }
                UnityNativeAd.this.displayListener = null;
            }
        });
    }

    /** Internal load. 'showAfterLoad' indicates whether show/attach runs after onNativeLoaded. */
    private void doLoadAd(Activity activity, final boolean showAfterLoad) {
        // With no ad unit set, or a load already in flight, this returns without any listener
        // callback.
        if (adUnitId.isEmpty() || isLoading) return;

        isLoading = true;
        if (loadListener != null) loadListener.onLoadingStarted();
        final int generation = loadGeneration;

        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(final NativeAd nativeAd) {
                        if (generation != loadGeneration) {
                            nativeAd.destroy();
                            return;
                        }
                        onNativeLoaded(nativeAd, showAfterLoad);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        isLoading = false;
                        if (loadListener != null) {
                            loadListener.onLoadingCompleted(loadAdError.getCode(), loadAdError.getMessage());
                        }
                        // The old overlay stays attached and the timer retries in another 10 s.
                        if (isShowing) {
                            scheduleRefreshTimer();
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        if (loadListener != null) loadListener.onAdImpression();
                    }

                    @Override
                    public void onAdClicked() {
                        if (loadListener != null) loadListener.onAdClicked();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY)
                        .setVideoOptions(new VideoOptions.Builder()
                                .setStartMuted(startMuted)
                                .build())
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void onNativeLoaded(final NativeAd nativeAd, boolean showAfterLoad) {
        // The previous ad is destroyed before the new one replaces it. During a refresh its
        // overlay stays attached until doShowAd swaps it out.
        destroyNativeOnly();
        this.nativeAd = nativeAd;
        this.isLoading = false;
        this.contentUsed = false;

        nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                UnityNativeAd.this.onPaidEvent(adValue);
            }
        });

        if (loadListener != null) loadListener.onLoadingCompleted(0, "");

        // wantsToShow is checked again because hideAd may have run during the load. In that case
        // the new ad is kept but not attached. A plain load also attaches it when showAd was called
        // during the load and no overlay is showing.
        if ((showAfterLoad || !isShowing) && wantsToShow && showActivity != null) {
            doShowAd(showActivity, showPosition, displayListener);
        }
    }
    private void onPaidEvent(AdValue adValue) {
        if (loadListener != null && nativeAd != null) {
            // The source name stays empty when the response info or the loaded adapter info is
            // missing.
            String sourceName = "";
            ResponseInfo info = nativeAd.getResponseInfo();
            if (info != null) {
                AdapterResponseInfo loaded = info.getLoadedAdapterResponseInfo();
                if (loaded != null) {
                    sourceName = loaded.getAdSourceName();
                }
            }

            // Values are in micros: 1.5 units of currency arrive as 1_500_000.
            loadListener.onAdPaid(sourceName, adUnitId, adValue.getValueMicros(), adValue.getCurrencyCode());
        }
    }

    /**
     * Inflate the layout XML onto content root with appropriate margins,
     * bind the loaded NativeAd and start the refresh timer.
     */
    private void doShowAd(Activity activity, int position, OnNativeAdDisplayListener displayListener) {
        if (nativeAd == null) {
            if (displayListener != null) displayListener.onAdDisplayed("No ad available");
            return;
        }

        ViewGroup contentRoot = activity.findViewById(android.R.id.content);
        if (contentRoot == null) {
            if (displayListener != null) displayListener.onAdDisplayed("Activity content root not found");
            return;
        }

        // The previous overlay is removed first, so each instance has at most one overlay
        // attached.
        destroyOverlayOnly();
        this.displayListener = displayListener;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The view is not attached here; it is added below with its own params. The layout root
        // must be a NativeAdView.
        NativeAdView adView = (NativeAdView) inflater.inflate(layoutResId, contentRoot, false);

        NativeAdBinder.bind(adView, nativeAd);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Any position other than POSITION_TOP is placed at the bottom.
        lp.gravity = (position == POSITION_TOP) ? Gravity.TOP : Gravity.BOTTOM;
        // 12 dp on all sides. At density 2.625 this is round(31.5) = 32 px.
        int padding = dp(activity, 12);
        lp.setMargins(padding, padding, padding, padding);

        overlayView = adView;
        contentRoot.addView(adView, lp);
        // Marks the ad as consumed, so the next showAd loads a fresh one.
        contentUsed = true;
        isShowing = true;
        showActivity = activity;
        showPosition = position;

        if (displayListener != null) displayListener.onAdDisplayed("");

        scheduleRefreshTimer();
    }

    private void scheduleRefreshTimer() {
        // Removing first keeps at most one refresh pending.
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    private void stopRefreshTimer() {
        mainHandler.removeCallbacks(refreshRunnable);
    }

    private void destroyOverlayOnly() {
        if (overlayView == null) return;
        ViewGroup parent = (ViewGroup) overlayView.getParent();
        if (parent != null) parent.removeView(overlayView);
        overlayView = null;
    }

    private void destroyNativeOnly() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        // Also clears isLoading, so after destroyAd a new load can start before the earlier
        // request has answered.
        isLoading = false;
    }

    private static int dp(Activity activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
