/*
 * Fills an inflated native ad view with one ad's assets and registers each asset view on it. bind
 * looks up six optional child views by id and skips any the layout lacks, so a layout may leave
 * out any of them. Body, call-to-action, icon and media views whose asset is missing are set
 * INVISIBLE, which keeps their space, and they stay registered. The ad itself is attached last,
 * after every asset view found has been registered.
 */
package com.ads.nativeadforunity.nativeadlib;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

final class NativeAdBinder {
    private NativeAdBinder() {
    }

    static void bind(NativeAdView nativeAdView, NativeAd nativeAd) {
        // Each lookup returns null when the inflated layout has no view with that id, and every
        // block below checks for that before using the view.
        ImageView icon = nativeAdView.findViewById(R.id.ad_icon);
        TextView headline = nativeAdView.findViewById(R.id.ad_headline);
        TextView body = nativeAdView.findViewById(R.id.ad_body);
        Button cta = nativeAdView.findViewById(R.id.ad_cta);
        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
        AdChoicesView adChoices = nativeAdView.findViewById(R.id.ad_choices);

        if (adChoices != null) {
            nativeAdView.setAdChoicesView(adChoices);
        }

        if (mediaView != null) {
            // The media view is registered even when the ad has no media content; in that case it
            // is only hidden.
            nativeAdView.setMediaView(mediaView);
            MediaContent mediaContent = nativeAd.getMediaContent();
            if (mediaContent != null) {
                mediaView.setMediaContent(mediaContent);
                mediaView.setVisibility(View.VISIBLE);
            } else {
                mediaView.setVisibility(View.INVISIBLE);
            }
        }

        if (headline != null) {
            // The headline is set without the empty check used for body and call-to-action, so an
            // empty headline leaves the view visible but blank.
            headline.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(headline);
        }

        if (body != null) {
            String bodyText = nativeAd.getBody();
            // Null and empty are treated alike: a body of "" hides the view, yet it is still
            // registered at the end of this block.
            if (bodyText != null && !bodyText.isEmpty()) {
                body.setVisibility(View.VISIBLE);
                body.setText(bodyText);
            } else {
                body.setVisibility(View.INVISIBLE);
            }
            nativeAdView.setBodyView(body);
        }

        if (cta != null) {
            String ctaText = nativeAd.getCallToAction();
            if (ctaText != null && !ctaText.isEmpty()) {
                cta.setVisibility(View.VISIBLE);
                cta.setText(ctaText);
            } else {
                cta.setVisibility(View.INVISIBLE);
            }
            nativeAdView.setCallToActionView(cta);
        }

        if (icon != null) {
            NativeAd.Image adIcon = nativeAd.getIcon();
            // Either a missing icon image or an image without a drawable hides the icon view.
            Drawable iconDrawable = adIcon != null ? adIcon.getDrawable() : null;
            if (iconDrawable == null) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(iconDrawable);
            }
            nativeAdView.setIconView(icon);
        }

        // Runs after every setXView call above, so the ad is associated only once all present
        // asset views are registered.
        nativeAdView.setNativeAd(nativeAd);
    }
}
