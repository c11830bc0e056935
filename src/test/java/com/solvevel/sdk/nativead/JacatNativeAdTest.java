/*
 * Robolectric tests for the JacatNativeAd singleton, which loads a unit through the stub AdLoader
 * and shows it as a card inflated from a layout named by string. The card is placed in a
 * full-screen container at the end of the content root. setUp clears the singleton by reflection
 * and points the stub at the test inventory. Each test then loads, shows, hides or destroys the ad
 * and checks the card's views, its layout params and the listener's events. Each event is recorded
 * as "type message", and loads and the impression only arrive after idle runs the main looper.
 */
package com.solvevel.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JacatNativeAdTest {
    /**
     * Resolved by name, like the card's view ids, so renaming the layout or its ids breaks every
     * test that uses it.
     */
    private static final String CARD = "jacat_native_card";

    private final List<String> events = new ArrayList<>();
    private final JacatNativeAd.Listener listener = new JacatNativeAd.Listener() {
        // A null message prints as "null": "0 null" is a successful load, and "1 No fill." a
        // failed one.
        public void onEvent(int type, String message) { events.add(type + " " + message); }
        public void onPaid(long micros, int precision, String currency, String adapter, String unit) {
            events.add("paid " + micros + " " + precision + " " + currency + " " + adapter + " " + unit);
        }
    };
    private Activity activity;
    private JacatNativeAd ad;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ads.inventory", "src/test/resources/ads-test.properties");
        // The singleton outlives a test: each test starts from a new one.
        Field instance = JacatNativeAd.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ad = JacatNativeAd.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void load(String unit, String layout) {
        ad.load(activity, unit, layout, listener);
        idle();
    }

    private Point display() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** The card on screen: the NativeAdView in the full-screen container. */
    private NativeAdView card() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The container is taken to be the last child of content and the card its first child;
        // this only holds after a successful show.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (NativeAdView) container.getChildAt(0);
    }

    private View view(String name) {
        // An id missing from the package makes getIdentifier return 0, so findViewById gives null
        // and the caller's cast or call throws.
        return card().findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    @Test
    public void loadReportsLoadedAndReusesAFreshAd() {
        load("full", CARD);
        assertEquals(Arrays.asList("0 null"), events);
        assertTrue(ad.isReady());

        ad.show(0.9f, 0.05f, 0.4f, 2);
        // No idle follows, yet a second "0 null" is already recorded: with a fresh ad in hand,
        // load reports LOADED at once and leaves the shown card in place.
        ad.load(activity, "full", CARD, listener);
        assertEquals(Arrays.asList("0 null", "0 null"), events);
        assertTrue("no new request removed the card", ad.isShowing());
    }

    @Test
    public void loadFailuresAreReported() {
        // A null activity fails at once with type 1 "no activity", before any idle. The unlisted
        // unit fails only after idle, with the stub's "No fill.".
        ad.load(null, "full", CARD, listener);
        load("unlisted", CARD);
        assertEquals(Arrays.asList("1 no activity", "1 No fill."), events);
        assertFalse(ad.isReady());
    }

    @Test
    public void showPlacesTheCardFromTheNamedLayout() {
        load("full", CARD);
        ad.show(0.9f, 0.05f, 0.4f, 2);
        assertTrue(ad.isShowing());
        assertEquals("Full headline", text("jacat_native_headline"));
        assertEquals("Full body", text("jacat_native_body"));
        assertEquals("Install", text("jacat_native_cta"));
        assertEquals("Maker", text("jacat_native_advertiser"));
        assertEquals(View.VISIBLE, view("jacat_native_icon").getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card().getLayoutParams();
        // The card is as wide as 0.9 of the display, rounded: a 480 px wide display gives 432 px.
        assertEquals(Math.round(display().x * 0.9f), lp.width);
        assertEquals(Gravity.CENTER, lp.gravity);

        // The margin is a fraction of the display height, applied only on the anchored side. For
        // example, 800 px × 0.05 gives 40 px on top for position 1, or on the bottom for 5, with
        // the other side 0.
        int margin = Math.round(display().y * 0.05f);
        ad.show(0.9f, 0.05f, 0.4f, 1);
        lp = (FrameLayout.LayoutParams) card().getLayoutParams();
        assertEquals(Arrays.asList(Gravity.TOP | Gravity.CENTER_HORIZONTAL, margin, 0),
                Arrays.asList(lp.gravity, lp.topMargin, lp.bottomMargin));
        ad.show(0.9f, 0.05f, 0.4f, 5);
        lp = (FrameLayout.LayoutParams) card().getLayoutParams();
        assertEquals(Arrays.asList(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, margin),
                Arrays.asList(lp.gravity, lp.topMargin, lp.bottomMargin));
    }

    @Test
    public void showFailuresAreReported() {
        // Three ways a show fails with type 2: no ad loaded, a layout name with no resource, and a
        // layout without the jacat_native_headline view. After each, isShowing stays false.
        load("unlisted", CARD);
        ad.show(0.9f, 0.05f, 0.4f, 2);
        load("full", "missing_card");
        ad.show(0.9f, 0.05f, 0.4f, 2);
        load("full", "layout_native_ad_compact");
        ad.show(0.9f, 0.05f, 0.4f, 2);

        assertEquals(Arrays.asList("1 No fill.", "2 no ad loaded", "0 null", "2 layout not found: R.layout.missing_card",
                "0 null", "2 missing required view id: jacat_native_headline"), events);
        assertFalse(ad.isShowing());
    }

    @Test
    public void mediaFollowsTheAspectRatioAboveItsFloorAndTheCardKeepsToTheCap() {
        float density = activity.getResources().getDisplayMetrics().density;
        // The media floor is 120 dp in pixels: 240 px at density 2.0.
        int floor = Math.round(120 * density);

        load("full", CARD);
        ad.show(0.9f, 0.05f, 0f, 2);
        View media = view("jacat_native_media");
        // The media height follows width / 1.91 but never drops below the floor. At density 1.0 a
        // 432 px media view gives round(226.2) = 226, which is above 120, so 226 is expected.
        assertEquals(Math.max(floor, Math.round(media.getMeasuredWidth() / 1.91f)), media.getLayoutParams().height);
        ad.destroy();

        load("wide", CARD);
        ad.show(0.9f, 0.05f, 0f, 2);
        // The "wide" unit's media is expected to sit exactly at the floor: its aspect-derived
        // height falls below it.
        assertEquals(floor, view("jacat_native_media").getLayoutParams().height);
        ad.destroy();

        load("square", CARD);
        ad.show(0.9f, 0.05f, 0f, 2);
        // With a cap of 0f nothing limits the square card. The test then sets a cap half a floor
        // below that natural height and expects the card to measure exactly the cap.
        int cap = measuredCardHeight() - floor / 2;
        ad.show(0.9f, 0.05f, cap / (float) display().y, 2);
        assertEquals(cap, measuredCardHeight());
    }

    private int measuredCardHeight() {
        // Measures at the card's exact width with unbounded height, so the result is the height
        // the card asks for and not one clipped by its container.
        card().measure(View.MeasureSpec.makeMeasureSpec(Math.round(display().x * 0.9f), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return card().getMeasuredHeight();
    }

    @Test
    public void hideKeepsTheAdAndDestroyFreesIt() {
        load("full", CARD);
        ad.show(0.9f, 0.05f, 0.4f, 2);
        ad.hide();
        assertFalse(ad.isShowing());
        assertTrue(ad.isReady());
        ad.show(0.9f, 0.05f, 0.4f, 2);
        assertTrue(ad.isShowing());

        ad.destroy();
        assertFalse(ad.isShowing());
        assertFalse(ad.isReady());
        load("full", CARD);
        // After destroy, the reload records only a second LOADED: the freed ad sends no impression
        // to the new listener.
        assertEquals("the freed ad records no impression for the next listener", Arrays.asList("0 null", "0 null"), events);
    }

    @Test
    public void clickImpressionAndPaidEventsReachTheListener() {
        load("full", CARD);
        ad.show(0.9f, 0.05f, 0.4f, 2);
        idle();
        view("jacat_native_cta").performClick();

        // The impression (type 4) arrives only after idle and is followed by paid. Paid reports
        // 1500000 micros, precision 3, USD, adapter AdapterA and unit full, and the click comes
        // last as type 3.
        assertEquals(Arrays.asList("0 null", "4 null", "paid 1500000 3 USD AdapterA full", "3 null"), events);
    }
}
