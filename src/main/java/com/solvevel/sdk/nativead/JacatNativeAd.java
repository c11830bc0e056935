/*
 * Keeps a single native ad from the Google Mobile Ads SDK and shows it as a card over the host
 * Activity's content. load() fetches and caches the ad, show() inflates a template layout found by
 * name in the host app's resources, binds the ad's assets into it, sizes it from screen fractions
 * and adds it in a full-screen overlay, and hide() and destroy() take it down. The work runs on
 * the UI thread through runOnUiThread. Events go to one Listener, which each load() replaces;
 * destroy() clears it.
 */
package com.solvevel.sdk.nativead;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;

public final class JacatNativeAd {

    /**
     * A cached ad counts as ready for 45 minutes (2,700,000 ms) after it loads; after that, load()
     * discards it and fetches again.
     */
    private static final long MAX_AGE_MS = 45L * 60L * 1000L;

    // Floor for the MediaView display height, in dp.
    private static final float MIN_MEDIA_DP = 120f;

    /**
     * Resource names are resolved at run time against the host app's package, so the app supplies
     * the drawable and the template layout and ids.
     */
    private static final String DRAWABLE_WRAPPER = "jacat_native_wrapper";

    private static final String ID_MEDIA = "jacat_native_media";
    private static final String ID_HEADLINE = "jacat_native_headline";
    private static final String ID_BODY = "jacat_native_body";
    private static final String ID_CTA = "jacat_native_cta";
    private static final String ID_ICON = "jacat_native_icon";
    private static final String ID_ADVERTISER = "jacat_native_advertiser";
    private static final String ID_ADCHOICES = "jacat_native_adchoices";

    /**
     * Event codes passed as the type argument of Listener.onEvent.
     */
    private static final int EVENT_LOADED = 0;
    private static final int EVENT_LOAD_FAILED = 1;
    private static final int EVENT_SHOW_FAILED = 2;
    private static final int EVENT_CLICKED = 3;
    private static final int EVENT_IMPRESSION = 4;

    /**
     * Lazily created by getInstance(); every caller shares the ad, its views and the listener.
     */
    private static JacatNativeAd instance;

    private NativeAd nativeAd;
    private NativeAdView adView;
    private FrameLayout container;
    private WeakReference<Activity> activityRef;
    private Listener listener;
    private long loadedAtMs;
    private boolean loading;
    private String layoutName;
    // Ad unit the currently-held ad was loaded from; reported with paid events.
    private String adUnitId;

    public interface Listener {
        void onEvent(int type, String message);

        // OnPaidEventListener — Google tells us what this impression was worth
        void onPaid(long valueMicros, int precisionType, String currencyCode, String adapterClassName, String adUnitId);
    }

    public static synchronized JacatNativeAd getInstance() {
        if (instance == null) {
            instance = new JacatNativeAd();
        }
        return instance;
    }

    private JacatNativeAd() {
    }

    /**
     * The Activity is held weakly, so this returns null once the host Activity has been collected;
     * callers treat that as "no activity".
     */
    private Activity activity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    public boolean isReady() {
        // Checks only the cached ad and its age; a card on screen does not affect it.
        return nativeAd != null && System.currentTimeMillis() - loadedAtMs < MAX_AGE_MS;
    }

    public boolean isShowing() {
        // A container counts as showing only while it is still attached to a parent.
        return container != null && container.getParent() != null;
    }

    public void load(final Activity host, final String unitId, final String layout, final Listener cb) {
        // With no host, the failure goes straight to cb on the calling thread, and the stored
        // listener stays as it was.
        if (host == null) {
            if (cb != null) {
                cb.onEvent(EVENT_LOAD_FAILED, "no activity");
            }
            return;
        }

        // Set on the calling thread before the UI-thread work, so show() and hide() target this
        // host even while a request is still pending.
        activityRef = new WeakReference<>(host);

        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These fields are replaced on every call, even when the call ends early below. A
                // call made during a pending load therefore receives that load's events through
                // the new listener.
                listener = cb;
                layoutName = layout;
                adUnitId = unitId;

                // A fresh cached ad is reused: the caller gets EVENT_LOADED at once and no request
                // is sent.
                if (isReady()) {
                    if (cb != null) {
                        cb.onEvent(EVENT_LOADED, null);
                    }
                    return;
                }

                // Only one request runs at a time, and a repeated call here sends no event.
                if (loading) {
                    return;
                }

                // Any card on screen and any expired ad are destroyed before the new request.
                destroyInternal();
                loading = true;

                AdLoader loader = new AdLoader.Builder(host, unitId)
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                // Cleared before the activity check, so a later load() can start a
                                // new request even if this result is dropped.
                                loading = false;
                                // The host was collected while the request was pending, so the ad
                                // is destroyed and no event is sent.
                                if (activity() == null) {
                                    ad.destroy();
                                    return;
                                }
                                nativeAd = ad;
                                loadedAtMs = System.currentTimeMillis();

                                // Report paid events for this ad.
                                ad.setOnPaidEventListener(new OnPaidEventListener() {
                                    @Override
                                    public void onPaidEvent(AdValue adValue) {
                                        // The listener field is read when the payment arrives, so
                                        // payments that come after destroy() are not reported. The
                                        // adapter name falls back to an empty string when the
                                        // response has no mediation adapter.
                                        if (listener == null || adValue == null) {
                                            return;
                                        }
                                        String adapter = "";
                                        ResponseInfo ri = ad.getResponseInfo();
                                        if (ri != null && ri.getMediationAdapterClassName() != null) {
                                            adapter = ri.getMediationAdapterClassName();
                                        }
                                        // valueMicros is micro-units (1,000,000 = 1.0 in `currencyCode`), NOT cents.
                                        listener.onPaid(adValue.getValueMicros(), adValue.getPrecisionType(),
                                                adValue.getCurrencyCode(), adapter,
                                                unitId == null ? "" : unitId);
                                    }
                                });

                                if (listener != null) {
                                    listener.onEvent(EVENT_LOADED, null);
                                }
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                // A null error is reported with the message "unknown".
                                loading = false;
                                if (listener != null) {
                                    listener.onEvent(EVENT_LOAD_FAILED, error == null ? "unknown" : error.getMessage());
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                // Clicks and impressions go to whichever listener is current when
                                // they happen.
                                if (listener != null) {
                                    listener.onEvent(EVENT_CLICKED, null);
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                if (listener != null) {
                                    listener.onEvent(EVENT_IMPRESSION, null);
                                }
                            }
                        })
                        .build();

                loader.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void show(final float widthPct, final float edgePct, final float maxHeightPct, final int position) {
        show(widthPct, edgePct, maxHeightPct, position, 0f);
    }

    public void show(final float widthPct, final float edgePct, final float maxHeightPct, final int position, final float innerPadDp) {
        // Checked on the calling thread. Without a host, EVENT_SHOW_FAILED goes out directly and
        // nothing is torn down.
        final Activity a = activity();
        if (a == null) {
            if (listener != null) {
                listener.onEvent(EVENT_SHOW_FAILED, "no activity");
            }
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only presence is checked here; a cached ad past its age limit still shows.
                if (nativeAd == null) {
                    fail("no ad loaded");
                    return;
                }

                // Removes any previous card first, so at most one container is attached at a time.
                hideInternal();

                int layoutRes = a.getResources().getIdentifier(layoutName, "layout", a.getPackageName());
                // 0 means no layout with that name exists in the host app's package.
                if (layoutRes == 0) {
                    fail("layout not found: R.layout." + layoutName);
                    return;
                }

                View tpl;
                try {
                    // With a null root, the template's own root layout params are ignored; the
                    // wrapper below gives it full width and wrap-content height.
                    tpl = LayoutInflater.from(a).inflate(layoutRes, null, false);
                } catch (Exception e) {
                    fail("inflate failed for R.layout." + layoutName + ": " + e.getMessage());
                    return;
                }

                final NativeAdView wrapper = new NativeAdView(a);
                // The wrapper background is optional; without that drawable the wrapper has none.
                int bgRes = a.getResources().getIdentifier(DRAWABLE_WRAPPER, "drawable", a.getPackageName());
                if (bgRes != 0) {
                    wrapper.setBackgroundResource(bgRes);
                }

                // optionally inset the ad content from the wrapper's edges
                if (innerPadDp > 0f) {
                    // Converts dp to pixels at the screen density, e.g. 8 dp at density 2.0 gives
                    // 16 px on every side.
                    int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            innerPadDp, a.getResources().getDisplayMetrics()));
                    wrapper.setPadding(pad, pad, pad, pad);
                }

                wrapper.addView(tpl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

                String bindErr = bind(a, wrapper, tpl, nativeAd);
                // On failure, adView has not been set yet, so the wrapper is simply dropped and
                // the cached ad is kept for another try.
                if (bindErr != null) {
                    fail(bindErr);
                    return;
                }

                adView = wrapper;

                Point size = new Point();
                a.getWindowManager().getDefaultDisplay().getSize(size);
                // widthPct is a fraction of the display width, e.g. 0.9 on a 1080 px wide display
                // gives 972 px.
                int width = Math.round(size.x * widthPct);

                // Size the media first, then clamp the whole card to the height cap.
                applyMediaAspect(a, wrapper, nativeAd, width);
                // A zero or negative cap makes clampHeight skip all clamping, e.g. 0.5 on a 2340
                // px tall display gives 1170 px.
                int maxH = Math.round(size.y * maxHeightPct);
                clampHeight(a, wrapper, width, maxH);

                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The margin is a fraction of the display height. It is applied only for top and
                // bottom placement; centred cards ignore it.
                int margin = Math.round(size.y * edgePct);

                // position: 1 = top, 2 = center, anything else = bottom
                if (position == 1) {
                    flp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    flp.topMargin = margin;
                } else if (position == 2) {
                    flp.gravity = Gravity.CENTER;
                } else {
                    flp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    flp.bottomMargin = margin;
                }

                // A full-screen overlay added on top of the Activity's content. The card sits
                // inside it according to the gravity above.
                container = new FrameLayout(a);
                container.addView(adView, flp);

                a.addContentView(container, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void hide() {
        final Activity a = activity();
        // Does nothing once the host is gone, because the views cannot be reached on its UI
        // thread.
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideInternal();
            }
        });
    }

    public void destroy() {
        // Without a host, teardown runs directly on the calling thread.
        final Activity a = activity();
        if (a == null) {
            listener = null;
            destroyInternal();
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is cleared before teardown, so nothing is reported afterwards,
                // including paid events.
                listener = null;
                destroyInternal();
            }
        });
    }

    /**
     * Used by show() for every failure after it reaches the UI thread. It reports first and then
     * removes any card that is still attached.
     */
    private void fail(String msg) {
        if (listener != null) {
            listener.onEvent(EVENT_SHOW_FAILED, msg);
        }
        hideInternal();
    }

    private void hideInternal() {
        // The container is detached from the Activity and emptied before the ad view is destroyed.
        if (container != null) {
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                parent.removeView(container);
            }
            container.removeAllViews();
            container = null;
        }
        // Only the view is destroyed here; nativeAd is kept, so show() can build the card again.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    private void destroyInternal() {
        hideInternal();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Returns null both when the name is not an id in the host package and when the template has
     * no view with that id.
     */
    private static View find(Activity a, View root, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        if (id == 0) {
            return null;
        }
        return root.findViewById(id);
    }

    // returns null on success, or an error string
    private static String bind(Activity a, NativeAdView av, View tpl, NativeAd ad) {
        // All three required views are checked for presence and type before anything is bound, so
        // a failure leaves the wrapper unregistered.
        View headline = find(a, tpl, ID_HEADLINE);
        View media = find(a, tpl, ID_MEDIA);
        View adchoices = find(a, tpl, ID_ADCHOICES);

        if (headline == null) {
            return "missing required view id: " + ID_HEADLINE;
        }
        if (media == null) {
            return "missing required view id: " + ID_MEDIA;
        }
        if (adchoices == null) {
            return "missing required view id: " + ID_ADCHOICES;
        }

        if (!(headline instanceof TextView)) {
            return ID_HEADLINE + " must be a TextView";
        }
        if (!(media instanceof MediaView)) {
            return ID_MEDIA + " must be a com.google.android.gms.ads.nativead.MediaView";
        }
        if (!(adchoices instanceof AdChoicesView)) {
            return ID_ADCHOICES + " must be a com.google.android.gms.ads.nativead.AdChoicesView";
        }

        ((TextView) headline).setText(ad.getHeadline());
        av.setHeadlineView(headline);

        // Optional text assets. A view that is missing or not a TextView is skipped, and a null
        // asset hides its view.
        bindText(av, find(a, tpl, ID_ADVERTISER), ad.getAdvertiser(), 1);
        bindText(av, find(a, tpl, ID_BODY), ad.getBody(), 2);
        bindText(av, find(a, tpl, ID_CTA), ad.getCallToAction(), 3);

        View icon = find(a, tpl, ID_ICON);
        // The icon is registered with the ad view only when it has a drawable. Otherwise the image
        // is cleared and its visibility is left as it was.
        if (icon instanceof ImageView) {
            if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
                ((ImageView) icon).setImageDrawable(ad.getIcon().getDrawable());
                icon.setVisibility(View.VISIBLE);
                av.setIconView(icon);
            } else {
                ((ImageView) icon).setImageDrawable(null);
            }
        }

        av.setMediaView((MediaView) media);
        av.setAdChoicesView((AdChoicesView) adchoices);
        // Called last, after every asset view has been registered.
        av.setNativeAd(ad);

        return null;
    }

    private static void bindText(NativeAdView av, View v, String txt, int slot) {
        // Also covers a null view, since instanceof is false for null.
        if (!(v instanceof TextView)) {
            return;
        }
        if (txt == null) {
            // Hidden assets are not registered with the ad view.
            v.setVisibility(View.GONE);
            return;
        }
        ((TextView) v).setText(txt);
        v.setVisibility(View.VISIBLE);
        // The slot picks the registration: 1 for advertiser, 2 for body, and any other value for
        // call to action.
        if (slot == 1) {
            av.setAdvertiserView(v);
        } else if (slot == 2) {
            av.setBodyView(v);
        } else {
            av.setCallToActionView(v);
        }
    }

    // size the MediaView to the ad aspect ratio at the card's final width, not below the floor
    private static void applyMediaAspect(Activity a, NativeAdView av, NativeAd ad, int widthPx) {
        // This is the MediaView that bind() registered.
        View media = av.getMediaView();
        if (media == null) {
            return;
        }
        float aspect = ad.getMediaContent() != null ? ad.getMediaContent().getAspectRatio() : 0f;
        // Also used when the ad has no media content. The height comes from width divided by this
        // ratio, so 1000 px wide gives 524 px.
        if (aspect <= 0f) {
            // Fallback when Google serves no aspect hint.
            aspect = 1.91f;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The wrapper is measured at the card's exact width with unbounded height to learn the
        // media's real width after padding and margins.
        av.measure(widthSpec, heightSpec);

        int mediaW = media.getMeasuredWidth();
        // A media view with no measured width keeps its template height.
        if (mediaW <= 0) {
            return;
        }
        int floor = Math.round(MIN_MEDIA_DP * a.getResources().getDisplayMetrics().density);
        // For example, 940 px wide at ratio 1.91 gives 492 px; at density 2.625 the floor is 315
        // px, so 492 is used.
        int h = Math.max(floor, Math.round(mediaW / aspect));
        ViewGroup.LayoutParams lp = media.getLayoutParams();
        lp.height = h;
        media.setLayoutParams(lp);
    }

    // If the card is taller than maxPx, shrink the MediaView (never below its floor); warn when
    // the floor still leaves the card too tall.
    private static void clampHeight(Activity a, NativeAdView wrap, int widthPx, int maxPx) {
        if (maxPx <= 0) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Remeasured because applyMediaAspect changed the media height.
        wrap.measure(widthSpec, heightSpec);
        int wrapH = wrap.getMeasuredHeight();
        int excess = wrapH - maxPx;
        if (excess <= 0) {
            return;
        }

        View media = wrap.getMediaView();
        if (media != null) {
            int floor = Math.round(MIN_MEDIA_DP * a.getResources().getDisplayMetrics().density);
            int mediaH = media.getMeasuredHeight();
            // For example, card 1400 px against a 1170 px cap leaves 230 px of excess; 492 px
            // media minus 230 is 262, raised to the 315 px floor.
            int newH = Math.max(floor, mediaH - excess);
            ViewGroup.LayoutParams lp = media.getLayoutParams();
            lp.height = newH;
            media.setLayoutParams(lp);

            // In that example only 177 px were removed, less than the 230 px excess, so the
            // warning is logged and the card stays taller than the cap.
            if (mediaH - newH < excess) {
                Log.w("JacatNativeAd", "Card is still taller than maxHeight " + maxPx + "px after shrinking the MediaView to its floor of "
                        + newH + "px (= " + MIN_MEDIA_DP + "dp, AdMob's minimum). It cannot go lower: below that is an invalid implementation. Raise maxHeightPercent or put less in the card.");
            }
        }
    }
}
