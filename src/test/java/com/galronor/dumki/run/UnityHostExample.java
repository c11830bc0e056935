/*
 * Plays the Unity game's part, which is not rebuilt here: it creates the player activity, makes the
 * calls that the game's scripts make and prints each callback and what the screen holds. Robolectric
 * is the Android host; ad units come from stubs/ads.properties (-Dads.inventory=FILE for another).
 * Run: mvn -B test -Dtest=UnityHostExample
 */
package com.galronor.dumki.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ads.nativeadforunity.nativeadlib.OnNativeAdDisplayListener;
import com.ads.nativeadforunity.nativeadlib.OnNativeAdLoadListener;
import com.ads.nativeadforunity.nativeadlib.UnityNativeAd;
import com.ads.nativeadforunity.nativeadlib.UnityNativeAdManager;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.solvevel.sdk.nativead.JacatNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Indexed by the event type that JacatNativeAd passes to onEvent: 0 is LOADED and 4 is
     * IMPRESSION. A type outside 0 to 4 would throw ArrayIndexOutOfBoundsException here.
     */
    private static final String[] JACAT_EVENTS = {"LOADED", "LOAD_FAILED", "SHOW_FAILED", "CLICKED", "IMPRESSION"};

    private Activity activity;

    @Test
    public void play() {
        // No ads.inventory is set in this class, so the answers come from whatever file the
        // property or the stub's default names when the run starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        step("UnityNativeAdManager: init, setLoadListener and load three slots");
        UnityNativeAdManager.init("banner", "unit-text", UnityNativeAdManager.LAYOUT_COMPACT, true);
        UnityNativeAdManager.init("card", "unit-full", UnityNativeAdManager.LAYOUT_MEDIUM, true);
        // "missing" is expected not to fill, so its listener prints the error code and message
        // instead of "ok".
        UnityNativeAdManager.init("missing", "unit-missing", UnityNativeAdManager.LAYOUT_COMPACT, true);
        for (String id : new String[] {"banner", "card", "missing"}) {
            // Registered before load, so onLoadingStarted for each slot is printed too.
            UnityNativeAdManager.setLoadListener(id, loadListener(id));
            UnityNativeAdManager.load(activity, id);
        }
        idle();

        step("show banner at POSITION_TOP, card at POSITION_BOTTOM");
        UnityNativeAdManager.show(activity, "banner", UnityNativeAd.POSITION_TOP, displayListener("banner"));
        UnityNativeAdManager.show(activity, "card", UnityNativeAd.POSITION_BOTTOM, displayListener("card"));
        idle();
        screen();

        step("10 s pass: both overlays refresh");
        // Advances the main looper's clock by the ten-second refresh period, so each shown slot
        // reloads and replaces its overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        screen();

        step("hide banner");
        // The banner's view stays in the content root as GONE, so screen still lists it, marked
        // "gone".
        UnityNativeAdManager.hide("banner");
        idle();
        screen();

        step("destroyAll");
        // Removes both overlays; screen should then print "no ad" unless some other container with
        // an ad view remains.
        UnityNativeAdManager.destroyAll();
        idle();
        screen();

        step("JacatNativeAd: load unit-full with layout jacat_native_card");
        // A singleton: this call and any later getInstance share the same loaded ad and card.
        JacatNativeAd jacat = JacatNativeAd.getInstance();
        jacat.load(activity, "unit-full", "jacat_native_card", new JacatNativeAd.Listener() {
            public void onEvent(int type, String message) {
                System.out.println("  [jacat] " + JACAT_EVENTS[type] + (message == null ? "" : ": " + message));
            }

            public void onPaid(long valueMicros, int precisionType, String currencyCode, String adapterClassName, String adUnitId) {
                System.out.println("  [jacat] paid " + valueMicros + " micros " + currencyCode + ", precision "
                        + precisionType + ", adapter " + adapterClassName + ", unit " + adUnitId);
            }
        });
        idle();
        System.out.println("  isReady=" + jacat.isReady() + " isShowing=" + jacat.isShowing());

        step("show(0.9, 0.05, 0.4, 2)");
        // The arguments are 0.9 of the display width for the card and a 0.05 display-height
        // margin. Third comes a height cap of 0.4 of the display, and last position 2, which
        // centres the card: 1 would anchor it to the top and 5 to the bottom.
        jacat.show(0.9f, 0.05f, 0.4f, 2);
        idle();
        screen();

        step("hide");
        jacat.hide();
        // hide removes the card but keeps the ad, so isReady stays true and isShowing becomes
        // false; after destroy both are false.
        System.out.println("  isReady=" + jacat.isReady() + " isShowing=" + jacat.isShowing());

        step("destroy");
        jacat.destroy();
        System.out.println("  isReady=" + jacat.isReady() + " isShowing=" + jacat.isShowing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void step(String what) {
        System.out.println("== " + what);
    }

    private static OnNativeAdLoadListener loadListener(final String id) {
        return new OnNativeAdLoadListener() {
            public void onLoadingStarted() {
                System.out.println("  [" + id + "] loading started");
            }

            public void onLoadingCompleted(int errorCode, String message) {
                // Error code 0 means success and prints "ok"; any other code prints the code and
                // message, as in "3 No fill.".
                System.out.println("  [" + id + "] loading completed: " + (errorCode == 0 ? "ok" : errorCode + " " + message));
            }

            public void onAdImpression() {
                System.out.println("  [" + id + "] impression");
            }

            public void onAdClicked() {
                System.out.println("  [" + id + "] clicked");
            }

            public void onAdPaid(String adSourceName, String adUnitId, long valueMicros, String currencyCode) {
                System.out.println("  [" + id + "] paid " + valueMicros + " micros " + currencyCode + " from " + adSourceName + ", unit " + adUnitId);
            }
        };
    }

    private static OnNativeAdDisplayListener displayListener(final String id) {
        return new OnNativeAdDisplayListener() {
            public void onAdDisplayed(String message) {
                // An empty message prints nothing after "displayed"; a non-empty one is appended
                // after a colon.
                System.out.println("  [" + id + "] displayed" + (message.isEmpty() ? "" : ": " + message));
            }

            public void onAdHidden() {
                System.out.println("  [" + id + "] hidden");
            }
        };
    }

    /** Prints every ad view in the activity's content: the overlays, and the card inside its container. */
    private void screen() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The manager's overlays are direct NativeAdView children, while the Jacat card sits
            // as the first child of its own container. So one level of wrapping is unwrapped
            // before the check.
            if (!(child instanceof NativeAdView) && child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                child = ((ViewGroup) child).getChildAt(0);
            }
            if (child instanceof NativeAdView) {
                shown++;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                // Keeps only the vertical bits: TOP | CENTER_HORIZONTAL reads as top, and CENTER
                // leaves CENTER_VERTICAL, which reads as centre.
                int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                System.out.println("  screen: \"" + texts((ViewGroup) child) + "\" at "
                        + (vertical == Gravity.TOP ? "top" : vertical == Gravity.BOTTOM ? "bottom" : "centre")
                        + (lp.width > 0 ? ", " + lp.width + " x " + child.getMeasuredHeight() + " px" : "")
                        + (child.getVisibility() == View.VISIBLE ? "" : ", gone"));
            }
        }
        if (shown == 0) {
            System.out.println("  screen: no ad");
        }
    }

    private static String texts(ViewGroup group) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Walks the views depth-first and joins the visible TextViews' texts with " | ", for
            // example "Full headline | Full body | Install". A hidden TextView, or one that is
            // neither a TextView nor a group, adds nothing.
            String text = child instanceof TextView && child.getVisibility() == View.VISIBLE
                    ? ((TextView) child).getText().toString()
                    : child instanceof ViewGroup ? texts((ViewGroup) child) : "";
            if (!text.isEmpty()) {
                out.append(out.length() == 0 ? "" : " | ").append(text);
            }
        }
        return out.toString();
    }
}
