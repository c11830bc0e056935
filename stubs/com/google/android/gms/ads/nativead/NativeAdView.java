/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: see stubs/ in README.md.
 * setNativeAd makes every registered asset view a click on the ad and records the ad's impression
 * on the main looper.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View advertiserView;
    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    /** The ad network draws its own AdChoices mark; nothing here needs the view. */
    public void setAdChoicesView(AdChoicesView view) {
    }

    public void setNativeAd(final NativeAd nativeAd) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeAd.recordClick();
            }
        };
        for (View asset : new View[] {headlineView, bodyView, callToActionView, iconView, advertiserView, mediaView}) {
            if (asset != null) {
                asset.setOnClickListener(click);
            }
        }
        // The impression is recorded on the next main-looper turn whether or not the view is ever
        // shown, unlike the SDK, which waits until the ad view is on screen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                nativeAd.recordImpression();
            }
        });
    }

    /** Leaves the ad as it is: only NativeAd.destroy frees it. */
    public void destroy() {
    }
}
