/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: see stubs/ in README.md.
 * It plays the ad network from an inventory file, the system property ads.inventory (default
 * stubs/ads.properties): a unit with a headline there fills, any other answers "No fill.".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener loadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        loadedListener = builder.loadedListener;
        adListener = builder.adListener;
    }

    /** Answers later on the main looper, as the SDK does. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer();
            }
        });
    }

    private void answer() {
        Properties inventory = new Properties();
        // Each answer rereads the inventory file named by ads.inventory, unlike the SDK, which
        // requests an ad over the network; an unreadable file fails the load with code 0.
        try (InputStream in = new FileInputStream(System.getProperty("ads.inventory", "stubs/ads.properties"))) {
            inventory.load(in);
        } catch (IOException e) {
            adListener.onAdFailedToLoad(new LoadAdError(0, "Internal error: " + e.getMessage()));
            return;
        }
        if (inventory.getProperty(adUnitId + ".headline") == null) {
            adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
        } else if (loadedListener != null) {
            loadedListener.onNativeAdLoaded(new NativeAd(inventory, adUnitId, adListener));
        }
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener loadedListener;
        private AdListener adListener = new AdListener() {
        };

        /**
         * The context is ignored in this stub, while the SDK uses it to make the request.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            loadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are ignored here, unlike the SDK, which applies them to the loaded ad.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
