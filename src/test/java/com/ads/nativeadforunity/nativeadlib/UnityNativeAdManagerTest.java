/*
 * Robolectric tests that drive UnityNativeAdManager's static API through string slot ids and check
 * what reaches the listeners and the screen. Each test inits its slots, which also registers the
 * shared loadListener. Every load and display callback is appended as one string to events, so a
 * test checks order and content with one list comparison. Posted work runs only when the test
 * calls idle, and timers run only when it calls pass. The NativeAdViews found among the activity's
 * content children are the overlays. The manager keeps its slots in static state, so tearDown
 * destroys them all before the next test builds a new activity.
 */
package com.ads.nativeadforunity.nativeadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityNativeAdManagerTest {
    /**
     * Shared by both listeners and filled in arrival order. On success the message is empty, not
     * null: that is why "completed 0 " ends in a space, where a null message would give "completed
     * 0 null".
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private ViewGroup content;

    /**
     * Registered for every slot by init, so its lines carry no slot id; tests that use several
     * slots tell them apart by order.
     */
    private final OnNativeAdLoadListener loadListener = new OnNativeAdLoadListener() {
        public void onLoadingStarted() { events.add("started"); }
        public void onLoadingCompleted(int errorCode, String message) { events.add("completed " + errorCode + " " + message); }
        public void onAdImpression() { events.add("impression"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdPaid(String source, String unit, long micros, String currency) {
            events.add("paid " + source + " " + unit + " " + micros + " " + currency);
        }
    };

    /**
     * Passed only to the show calls that take it; where a test omits it, no "displayed" or
     * "hidden" line can appear.
     */
    private final OnNativeAdDisplayListener displayListener = new OnNativeAdDisplayListener() {
        public void onAdDisplayed(String message) { events.add("displayed " + message); }
        public void onAdHidden() { events.add("hidden"); }
    };

    @Before
    public void setUp() {
        // Set before any load, because the stub AdLoader rereads this property on every answer.
        // Here "full" and "text" fill, and "unlisted" answers code 3 "No fill.".
        System.setProperty("ads.inventory", "src/test/resources/ads-test.properties");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() {
        // Without this, slots, listeners and refresh timers from one test would still be live
        // against the next test's activity; idle then lets posted removals run.
        UnityNativeAdManager.destroyAll();
        idle();
    }

    /**
     * Runs only the tasks that are due now; delayed work such as the ten-second refresh stays
     * queued until pass moves the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward and runs each task that falls due on the way. For
     * example, pass(9) then pass(1) reaches a 10 s timer only on the second call.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Re-calling init on an existing id is how failedRefreshKeepsTheOverlayAndRetries swaps a
     * slot's unit in place.
     */
    private void init(String id, String unit, int layoutType) {
        UnityNativeAdManager.init(id, unit, layoutType, true);
        UnityNativeAdManager.setLoadListener(id, loadListener);
    }

    /** The overlays on screen: the NativeAdViews in the content root. */
    private List<NativeAdView> overlays() {
        // Counts only direct children of the content root, so a NativeAdView nested inside some
        // other container would not be found.
        List<NativeAdView> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof NativeAdView) found.add((NativeAdView) content.getChildAt(i));
        }
        return found;
    }

    private NativeAdView overlay() {
        // Fails on zero or several overlays, so every caller also checks that exactly one slot is
        // on screen.
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    @Test
    public void initChoosesLayoutByTypeWithCompactForUnknownTypes() {
        init("compact", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        init("medium", "full", UnityNativeAdManager.LAYOUT_MEDIUM);
        init("other", "full", 7);
        for (String id : new String[] {"compact", "medium", "other"}) {
            UnityNativeAdManager.show(activity, id, UnityNativeAd.POSITION_TOP);
        }
        idle();

        List<NativeAdView> shown = overlays();
        assertEquals(3, shown.size());
        assertNull(shown.get(0).findViewById(R.id.ad_media));
        assertNotNull(shown.get(1).findViewById(R.id.ad_media));
        assertNull(shown.get(2).findViewById(R.id.ad_media));
    }

    @Test
    public void loadReportsProgressAndCompletion() {
        init("slot", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.load(activity, "slot");
        // Runs just the first posted task, so the test sees the slot mid-load: loading but not yet
        // ready. The following idle then delivers the stub's answer.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(UnityNativeAdManager.isAdLoading("slot"));
        assertFalse(UnityNativeAdManager.isAdReady("slot"));
        idle();

        assertEquals(Arrays.asList("started", "completed 0 "), events);
        assertTrue(UnityNativeAdManager.isAdReady("slot"));
        assertFalse(UnityNativeAdManager.isAdLoading("slot"));
    }

    @Test
    public void loadFailuresAndUnknownIdsAreReported() {
        init("slot", "unlisted", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.load(activity, "slot");
        UnityNativeAdManager.load(activity, "unknown");
        idle();

        assertEquals(Arrays.asList("started", "completed 3 No fill."), events);
        assertFalse(UnityNativeAdManager.isAdReady("slot"));
        assertFalse(UnityNativeAdManager.isAdReady("unknown"));
    }

    @Test
    public void showBindsTheLoadedAdAtTopOrBottomWithMargins() {
        init("top", "full", UnityNativeAdManager.LAYOUT_MEDIUM);
        UnityNativeAdManager.load(activity, "top");
        idle();
        UnityNativeAdManager.show(activity, "top", UnityNativeAd.POSITION_TOP, displayListener);
        idle();

        NativeAdView view = overlay();
        // The order is part of the contract: displayed comes before impression, and then paid
        // reports 1500000 micros from "Source A" for unit "full" in USD.
        assertEquals(Arrays.asList("started", "completed 0 ", "displayed ", "impression", "paid Source A full 1500000 USD"), events);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Gravity.TOP, lp.gravity);
        // The margin is 12 dp on every side, rounded to pixels: at density 2.0 that is 24 px, and
        // at 1.5 it is 18 px.
        int margin = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        assertEquals(Arrays.asList(margin, margin, margin, margin),
                Arrays.asList(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
        assertEquals("Full headline", ((TextView) view.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Full body", ((TextView) view.findViewById(R.id.ad_body)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.ad_cta)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_icon).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_media).getVisibility());
    }

    @Test
    public void showWithoutAnAdLoadsOneAndHidesMissingAssets() {
        init("bottom", "text", UnityNativeAdManager.LAYOUT_MEDIUM);
        UnityNativeAdManager.show(activity, "bottom", UnityNativeAd.POSITION_BOTTOM);
        idle();

        NativeAdView view = overlay();
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        assertEquals("Text only", ((TextView) view.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ad_body).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ad_icon).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ad_media).getVisibility());
    }

    @Test
    public void showDuringALoadAttachesTheAdWhenItArrives() {
        init("slot", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.load(activity, "slot");
        // show while the load is still pending must not start a second one: events hold a single
        // "started", followed by one display.
        UnityNativeAdManager.show(activity, "slot", UnityNativeAd.POSITION_TOP, displayListener);
        idle();

        assertEquals(Arrays.asList("started", "completed 0 ", "displayed ", "impression", "paid Source A full 1500000 USD"), events);
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void refreshReplacesTheOverlayEveryTenSeconds() {
        init("slot", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.show(activity, "slot", UnityNativeAd.POSITION_TOP, displayListener);
        idle();
        NativeAdView first = overlay();

        // Nine seconds leave the same view in place; the tenth second fires the refresh, which
        // swaps in a new NativeAdView and fires displayed again, two in all.
        pass(9);
        assertSame(first, overlay());
        pass(1);
        NativeAdView second = overlay();
        assertNotSame(first, second);
        assertEquals(2, events.stream().filter("displayed "::equals).count());
    }

    @Test
    public void failedRefreshKeepsTheOverlayAndRetries() {
        init("slot", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.show(activity, "slot", UnityNativeAd.POSITION_TOP);
        idle();
        NativeAdView first = overlay();

        // Repointing the slot at a unit that does not fill makes the next refresh fail. The old
        // overlay must stay on screen while the failure is still reported to the load listener.
        UnityNativeAdManager.init("slot", "unlisted", UnityNativeAdManager.LAYOUT_COMPACT, true);
        events.clear();
        pass(10);
        assertEquals(Arrays.asList("started", "completed 3 No fill."), events);
        assertSame(first, overlay());

        // Once the unit fills again, the next 10 s retry replaces the overlay. This shows that a
        // failed refresh keeps the timer running.
        UnityNativeAdManager.init("slot", "full", UnityNativeAdManager.LAYOUT_COMPACT, true);
        pass(10);
        assertNotSame(first, overlay());
    }

    @Test
    public void hideStopsRefreshAndTheNextShowLoadsAFreshAd() {
        init("slot", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.show(activity, "slot", UnityNativeAd.POSITION_TOP, displayListener);
        idle();
        NativeAdView first = overlay();

        UnityNativeAdManager.hide("slot");
        events.clear();
        // Thirty seconds, three refresh periods, pass with only "hidden" recorded, so hide stops
        // the timer. The view stays attached but GONE.
        pass(30);
        assertEquals(Arrays.asList("hidden"), events);
        assertEquals(View.GONE, first.getVisibility());

        UnityNativeAdManager.show(activity, "slot", UnityNativeAd.POSITION_TOP, displayListener);
        idle();
        assertNotSame(first, overlay());
        // Index 0 is the "hidden" from before and index 1 is "started": the new show loads a fresh
        // ad instead of reusing the hidden one.
        assertEquals("started", events.get(1));
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void destroyRemovesOverlaysAndForgetsIds() {
        init("shown", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        init("loaded", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.show(activity, "shown", UnityNativeAd.POSITION_TOP, displayListener);
        UnityNativeAdManager.load(activity, "loaded");
        idle();
        UnityNativeAdManager.show(activity, "loaded", UnityNativeAd.POSITION_TOP, displayListener);
        idle();
        UnityNativeAdManager.hide("loaded");
        idle();
        events.clear();

        // isAdReady turns false at once, before any idle, while the "hidden" callback and the view
        // removal arrive only after idle.
        UnityNativeAdManager.destroy("shown");
        assertFalse(UnityNativeAdManager.isAdReady("shown"));
        idle();
        assertEquals(Arrays.asList("hidden"), events);
        // The hidden "loaded" overlay is still attached as a GONE child, so one overlay remains
        // until destroyAll. destroyAll then fires "hidden" for it a second time.
        assertEquals(1, overlays().size());

        UnityNativeAdManager.destroyAll();
        idle();
        assertEquals(0, overlays().size());
        assertFalse(UnityNativeAdManager.isAdReady("loaded"));
        assertEquals(Arrays.asList("hidden", "hidden"), events);
    }

    @Test
    public void destroyWithoutOverlayFiresNoHidden() {
        init("slot", "unlisted", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.show(activity, "slot", UnityNativeAd.POSITION_TOP, displayListener);
        idle();
        events.clear();

        UnityNativeAdManager.destroy("slot");
        idle();
        assertEquals(new ArrayList<String>(), events);
    }

    @Test
    public void clickImpressionAndPaidEventsReachTheLoadListener() {
        init("slot", "full", UnityNativeAdManager.LAYOUT_COMPACT);
        UnityNativeAdManager.show(activity, "slot", UnityNativeAd.POSITION_TOP);
        idle();
        // Clicking the call-to-action is expected to reach the load listener as "clicked", after
        // impression and paid. No display line appears because this show passes no display
        // listener.
        overlay().findViewById(R.id.ad_cta).performClick();

        assertEquals(Arrays.asList("started", "completed 0 ", "impression", "paid Source A full 1500000 USD", "clicked"), events);
    }
}
