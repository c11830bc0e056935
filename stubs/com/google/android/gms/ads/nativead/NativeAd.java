/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: see stubs/ in README.md.
 * One creative of the inventory file (see AdLoader): keys <unit>.headline, .body, .cta,
 * .advertiser, .icon (a colour), .aspect (media aspect ratio), .micros, .currency, .precision,
 * .source (ad source name) and .adapter (mediation adapter class name). A missing key gives null.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Properties;

public final class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final Image icon;
    private final MediaContent mediaContent;
    private final AdValue value;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    /**
     * Unlike the SDK, where native ads come only from AdLoader and there is no public constructor,
     * this reads one creative from the inventory. A badly formed colour, aspect, micros or
     * precision value throws from its parse call. Precision falls back to 0 only when micros is
     * present.
     */
    public NativeAd(Properties inventory, String unit, AdListener adListener) {
        headline = inventory.getProperty(unit + ".headline");
        body = inventory.getProperty(unit + ".body");
        callToAction = inventory.getProperty(unit + ".cta");
        advertiser = inventory.getProperty(unit + ".advertiser");
        String colour = inventory.getProperty(unit + ".icon");
        icon = colour == null ? null : new Image(new ColorDrawable(Color.parseColor(colour)));
        String aspect = inventory.getProperty(unit + ".aspect");
        mediaContent = aspect == null ? null : new MediaContent(Float.parseFloat(aspect));
        String micros = inventory.getProperty(unit + ".micros");
        value = micros == null ? null : new AdValue(Integer.parseInt(inventory.getProperty(unit + ".precision", "0")),
                inventory.getProperty(unit + ".currency"), Long.parseLong(micros));
        responseInfo = new ResponseInfo(new AdapterResponseInfo(inventory.getProperty(unit + ".source")),
                inventory.getProperty(unit + ".adapter"));
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    /** One impression an ad: the impression, then what it was paid. */
    void recordImpression() {
        // An impression is reported at most once per ad and never after destroy, so posting it
        // again from a second setNativeAd adds nothing.
        if (destroyed || impressionRecorded) {
            return;
        }
        impressionRecorded = true;
        adListener.onAdImpression();
        if (paidListener != null && value != null) {
            paidListener.onPaidEvent(value);
        }
    }

    void recordClick() {
        if (!destroyed) {
            adListener.onAdClicked();
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static final class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
