/*
 * Robolectric tests that drive MainActivity against Host and check the ad ids recorded in
 * StandInAds.shown, the SnowfallOverlay child and D-pad focus movement. Each test starts Host with
 * a data set and launches the activity until a new /api/settings request is seen. setUp empties
 * the shown list and tearDown stops Host, so nothing carries over from one test to the next. One
 * test stops and restarts Host inside itself with edited data. Counting settings requests from
 * before each launch makes the second launch wait for its own request.
 */
package com.calteto.xgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.utils.SnowfallOverlay;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.StandInAds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Ads on the ad SDK stand-in, the visual effects overlay and D-pad focus, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndFocusTest {

    @Before
    public void setUp() {
        // shown is static and grows across tests, so it is cleared before each one.
        StandInAds.shown.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so the next Host.start begins from a
        // stopped state.
        Host.stop();
    }

    private static MainActivity launchUntilSettingsLoaded() throws Exception {
        // Taken before launch, so the wait below needs a request made by this launch and not one
        // from an earlier launch in the same test.
        long before = settingsRequests();
        // with the window focus that a shown window has, so keys reach it
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Waits until a new settings request is recorded, then idles briefly before the caller
        // looks at the views.
        assertTrue(Host.runUntil(() -> settingsRequests() > before, 20000));
        Host.idle(100);
        return activity;
    }

    private static long settingsRequests() {
        // Counts every recorded request whose text contains the settings path.
        return Host.server.requests().stream().filter(r -> r.contains("/api/settings")).count();
    }

    @Test
    public void theBannerAndTheAppOpenAdShowAtStartAndTheExitOverlayShowsItsBanner() throws Exception {
        Host.start(Host.DATA);
        MainActivity activity = launchUntilSettingsLoaded();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_banner_ad).getVisibility());
        assertTrue(StandInAds.shown.toString(), StandInAds.shown.contains("demo-banner-home"));
        assertTrue(StandInAds.shown.toString(), StandInAds.shown.contains("demo-app-open"));

        // back on the home page opens the exit overlay with the exit banner
        activity.onBackPressed();
        Host.idle(100);
        ViewGroup nativeAd = activity.findViewById(R.id.native_ad_view);
        assertTrue(nativeAd.isShown());
        assertTrue(nativeAd.getChildAt(0) instanceof BannerAdView);
        assertTrue(StandInAds.shown.contains("demo-banner-exit"));
    }

    @Test
    public void theInterstitialComesOnTheIntervalsStationTapAndNotBefore() throws Exception {
        Host.start(Host.DATA);
        MainActivity activity = launchUntilSettingsLoaded();
        RecyclerView list = MainActivityTest.page(activity, "radio").findViewById(R.id.recyclerView);
        // Waits for rows 0 to 2 to be bound, since the loop taps each of them.
        assertTrue(Host.runUntil(() -> list.findViewHolderForAdapterPosition(2) != null, 20000));
        for (int tap = 0; tap < 3; tap++) {
            assertFalse("tap " + tap, StandInAds.shown.contains("demo-interstitial-radio"));
            list.findViewHolderForAdapterPosition(tap).itemView.performClick();
            // the list takes one tap a second
            Host.idle(1100);
        }
        // Together with the checks in the loop, this pins the interstitial to appearing once,
        // after the third tap and not before.
        assertEquals(1, StandInAds.shown.stream().filter("demo-interstitial-radio"::equals).count());
    }

    @Test
    public void theOverlayFollowsTheServersVisualEffectsSetting() throws Exception {
        Host.start(Host.DATA);
        MainActivity activity = launchUntilSettingsLoaded();
        ViewGroup content = activity.findViewById(R.id.main_content);
        // The overlay must be the last child of main_content, so it is drawn above everything
        // else.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SnowfallOverlay);
        Host.stop();

        Path data = Host.dataCopy();
        // The search and replace texts hold backslash-escaped quotes, matching the settings text
        // as it is stored in the data file.
        Host.editSettings(data, "{\\\"enabled\\\":true", "{\\\"enabled\\\":false");
        Host.start(data);
        MainActivity off = launchUntilSettingsLoaded();
        ViewGroup offContent = off.findViewById(R.id.main_content);
        for (int i = 0; i < offContent.getChildCount(); i++) {
            assertFalse(offContent.getChildAt(i) instanceof SnowfallOverlay);
        }

        // drifting snow and confetti stay on the screen after ten minutes
        for (String effect : new String[]{"snow", "confetti"}) {
            SnowfallOverlay overlay = new SnowfallOverlay(off, new JSONObject().put("effect", effect));
            // These bounds set the 0 to 480 range that every recorded x is checked against.
            overlay.layout(0, 0, 480, 800);
            // The clock moves ten minutes before drawing, so any shape that drifts without
            // wrapping would be caught outside the bounds.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            List<Float> xs = new ArrayList<>();
            // This canvas records x values instead of drawing: the centre of each circle and the
            // middle of each rounded rectangle. Each effect is expected to make exactly 40 calls.
            overlay.draw(new Canvas() {
                @Override
                public void drawCircle(float cx, float cy, float radius, Paint paint) {
                    xs.add(cx);
                }

                @Override
                public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
                    xs.add((left + right) / 2);
                }
            });
            assertEquals(effect, 40, xs.size());
            assertTrue(effect + " " + xs, xs.stream().allMatch(x -> x >= 0 && x <= 480));
        }
    }

    @Test
    @Config(qualifiers = "television")
    public void aDpadMoveLandsOnTheNextControlInTheStationListAndInASettingsDialog() throws Exception {
        Host.start(Host.DATA);
        MainActivity activity = launchUntilSettingsLoaded();
        RecyclerView list = MainActivityTest.page(activity, "radio").findViewById(R.id.recyclerView);
        assertTrue(Host.runUntil(() -> list.findViewHolderForAdapterPosition(1) != null, 20000));
        // the list is a grid by default: right goes to the next station
        list.findViewHolderForAdapterPosition(0).itemView.requestFocus();
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(list.findViewHolderForAdapterPosition(1).itemView, activity.getWindow().getDecorView().findFocus());

        activity.showSettings();
        Host.idle(100);
        // This click opens a second dialog, which then becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_home_layout).performClick();
        Host.idle(100);
        Dialog choice = ShadowDialog.getLatestDialog();
        // on a TV the grid's choice, the last one, has the focus; down goes on to the cancel button
        View focused = choice.getCurrentFocus();
        ViewGroup choices = choice.findViewById(R.id.tv_dialog_content);
        // Child 1 of tv_dialog_content is the grid choice that is expected to hold focus on a TV.
        assertEquals(choices.getChildAt(1), focused);
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(choice.findViewById(R.id.tv_dialog_cancel), choice.getCurrentFocus());
    }

    /** A key as Android delivers it, through the window, which moves the focus when no view takes the key. */
    private static void key(MainActivity activity, int code) throws Exception {
        // Sends keys through the window's view root by reflection, so focus search runs as it does
        // for real input, unlike dispatchKeyEvent on a view. Down and up share one timestamp, and
        // a short idle follows.
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        Method dispatch = root.getClass().getMethod("dispatchInputEvent", InputEvent.class);
        long now = SystemClock.uptimeMillis();
        dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        Host.idle(50);
    }
}
