/*
 * Drives MainActivity's settings dialog in Robolectric against the server Host starts, checking
 * that each choice is stored in SharedPref or AdsPref and shows on screen. Each test starts Host
 * with the data set, or with a copy changed by Host.editSettings, then calls launch, which waits
 * for the server config before touching the UI; tearDown stops Host afterwards. settingsRow opens
 * the dialog from the bottom bar only when it is not already showing, and choose clicks a radio
 * button in the latest dialog, so a row is clicked before choose is called. Later tests follow the
 * started intent into ActivityWebView, ActivityOta and ActivityPromoCode, built from that same
 * intent.
 */
package com.calteto.xgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calteto.xgoose.activities.ActivityOta;
import com.calteto.xgoose.activities.ActivityPromoCode;
import com.calteto.xgoose.activities.ActivityWebView;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.database.prefs.AdsPref;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.services.RadioPlayerService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The settings screen and the screens it opens: the web page, the update screen and the promo code. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        // Stops the Host each test starts, so none is left running into the next test.
        Host.stop();
    }

    private static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AdsPref adsPref = new AdsPref(controller.get());
        // The UI is touched only after AdsPref reports the server config loaded, waiting up to 20
        // s; the short idle after it lets the work posted on loading run.
        assertTrue(Host.runUntil(adsPref::isServerConfigLoaded, 20000));
        Host.idle(50);
        return controller;
    }

    /** Opens the settings from the bottom bar and returns one of its rows. */
    private static View settingsRow(MainActivity activity, int rowId) throws Exception {
        // Looking up the fragment by tag lets a second call reuse the open dialog instead of
        // selecting the bar item again.
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
        if (settings == null) {
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.settings);
            Host.idle(50);
            settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
        }
        return settings.requireView().findViewById(rowId);
    }

    /** Picks a choice in the TvDialogPanel that is showing. */
    private static void choose(int index) throws Exception {
        // Only RadioButton children are counted, so index is the position among choices; the tests
        // pass SharedPref constants as indexes, which holds only while the choice order matches
        // those values.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content);
        List<RadioButton> radios = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RadioButton) radios.add((RadioButton) content.getChildAt(i));
        }
        radios.get(index).performClick();
        Host.idle(50);
    }

    /**
     * Resolves android:windowBackground in the context's theme and returns its resource id, which
     * tells light from dark by the color resource.
     */
    private static int windowBackground(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.resourceId;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theThemeRowRecreatesTheScreenWithTheOtherTheme() throws Exception {
        Host.start(Host.DATA);
        ActivityController<MainActivity> controller = launch();
        MainActivity light = controller.get();
        assertEquals(R.color.color_light_background, windowBackground(light));

        settingsRow(light, R.id.btn_switch_theme).performClick();
        choose(SharedPref.THEME_MODE_DARK);
        // Choosing a theme recreates the activity, so the controller holds a new instance; waiting
        // for that change keeps the test from reading the old one.
        assertTrue(Host.runUntil(() -> controller.get() != light, 20000));
        MainActivity dark = controller.get();
        assertEquals(R.color.color_dark_background, windowBackground(dark));
        // the settings stay open, in the new theme
        DialogFragment settings = (DialogFragment) dark.getSupportFragmentManager().findFragmentByTag("settings");
        // The settings fragment survives the recreate, and its dialog context carries the dark
        // background too.
        assertEquals(R.color.color_dark_background, windowBackground(settings.requireDialog().getContext()));
        assertEquals(dark.getString(R.string.theme_mode_dark), text(settings.requireView(), R.id.txt_theme_mode));
    }

    @Test
    public void theOtherRowsSaveTheirChoiceAndTakeEffect() throws Exception {
        Host.start(Host.DATA);
        ActivityController<MainActivity> controller = launch();
        MainActivity grid = controller.get();
        SharedPref pref = new SharedPref(grid);
        RecyclerView stations = MainActivityTest.page(grid, "radio").findViewById(R.id.recyclerView);
        // With the default grid layout the radio page has 3 spans.
        assertEquals(3, ((StaggeredGridLayoutManager) stations.getLayoutManager()).getSpanCount());

        // home layout: the list, after a recreate
        settingsRow(grid, R.id.btn_home_layout).performClick();
        // Choice 0 is the list layout, which recreates the activity like the theme row does.
        choose(0);
        assertTrue(Host.runUntil(() -> controller.get() != grid, 20000));
        MainActivity activity = controller.get();
        RecyclerView list = MainActivityTest.page(activity, "radio").findViewById(R.id.recyclerView);
        assertEquals(1, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());

        // player background: applied at once
        View row = settingsRow(activity, R.id.btn_player_background_effect);
        row.performClick();
        choose(SharedPref.PLAYER_BACKGROUND_GRADIENT);
        // The background effect applies to the current activity without a recreate: a gradient on
        // the container, with the image hidden.
        assertTrue(activity.findViewById(R.id.lyt_player_background_container).getBackground() instanceof GradientDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.img_music_background).getVisibility());
        assertEquals("Плавный переход", text(row, R.id.txt_player_background_effect));

        // startup action
        row = settingsRow(activity, R.id.btn_startup_action);
        row.performClick();
        choose(SharedPref.STARTUP_ACTION_FAVORITES);
        // The choice is read back from SharedPref as well as from the row's summary.
        assertEquals(SharedPref.STARTUP_ACTION_FAVORITES, pref.getStartupAction());
        assertEquals(activity.getString(R.string.startup_action_favorites_short), text(row, R.id.txt_startup_action));

        // stream loss: the action, then its delay
        row = settingsRow(activity, R.id.btn_stream_loss_action);
        row.performClick();
        choose(SharedPref.STREAM_LOSS_NEXT);
        // Choosing the next-station action opens a second dialog for the delay; it is the latest
        // dialog, and its EditText is found among the content children the same way the radios
        // are.
        Dialog delay = ShadowDialog.getLatestDialog();
        EditText seconds = null;
        ViewGroup content = delay.findViewById(R.id.tv_dialog_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EditText) seconds = (EditText) content.getChildAt(i);
        }
        seconds.setText("5");
        // The positive button saves both the action and the 5 second delay, and the row summary
        // then shows both.
        delay.findViewById(R.id.tv_dialog_positive).performClick();
        assertEquals(SharedPref.STREAM_LOSS_NEXT, pref.getStreamLossAction());
        assertEquals(5, pref.getStreamLossDelaySeconds());
        assertEquals("Следующая станция · 5 с", text(row, R.id.txt_stream_loss_action));
    }

    @Test
    public void thePrivacyRowOpensTheServersPage() throws Exception {
        Host.start(Host.DATA);
        MainActivity activity = launch().get();
        settingsRow(activity, R.id.btn_privacy_policy).performClick();
        // The row starts ActivityWebView; building that activity from the same intent checks what
        // the intent carries.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());

        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        assertEquals(activity.getString(R.string.title_setting_privacy), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        // The loaded URL is the server's base plus /privacy.html, so the page address comes from
        // the server the app uses.
        assertEquals(Host.server.baseUrl() + "/privacy.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static String shownPage(android.app.Activity activity, int webViewId) {
        // Returns the HTML last given to loadDataWithBaseURL, which is how the OTA and promo
        // screens show their pages.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Invokes every declared method of that name on the registered JavaScript interface, as a page
     * script would; setAccessible covers non-public methods, and args must fit the parameters or
     * invoke throws.
     */
    private static void callBridge(android.app.Activity activity, int webViewId, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        Host.idle(50);
    }

    @Test
    public void theUpdatesRowShowsTheSavedReleaseAndAMandatoryReleasesExitShutsThePlayerDown() throws Exception {
        // Edits a copy of the data, so the shared set stays unchanged, to announce a newer version
        // code and name.
        Path data = Host.dataCopy();
        Host.editSettings(data, "\"versionCode\": 20261210", "\"versionCode\": 20270101");
        Host.editSettings(data, "\"versionName\": \"2.7.2\"", "\"versionName\": \"2.8.0\"");
        Host.start(data);
        // an optional release dismissed earlier: the start does not open it, the updates row does
        MainActivity.dismissedOptionalVersionCode = 20270101;
        MainActivity activity = launch().get();
        assertFalse(activity.isFinishing());
        MainActivity.dismissedOptionalVersionCode = 0;
        settingsRow(activity, R.id.btn_ota_updates).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityOta.class.getName(), intent.getComponent().getClassName());
        ActivityOta ota = Robolectric.buildActivity(ActivityOta.class, intent).setup().get();
        String page = shownPage(ota, R.id.ota_webview);
        assertTrue(page, page.contains("Доступна версия 2.8.0") && page.contains("More apps") && page.contains("Stations load faster"));

        // its link goes to the browser; "later" leaves
        callBridge(ota, R.id.ota_webview, "RadioGooseOta", "openLink", 0);
        Intent link = shadowOf(ota).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Host.server.baseUrl() + "/apps.html", link.getDataString());
        // later finishes the screen, records the release as dismissed and starts no other
        // activity.
        callBridge(ota, R.id.ota_webview, "RadioGooseOta", "later");
        assertTrue(ota.isFinishing());
        assertEquals(20270101, MainActivity.dismissedOptionalVersionCode);
        assertNull(shadowOf(ota).getNextStartedActivity());

        // play a station, then the server publishes the release as mandatory
        RecyclerView stations = MainActivityTest.page(activity, "radio").findViewById(R.id.recyclerView);
        // Waits for the first station's holder to be laid out, taps it, then waits until the
        // service reports playing.
        assertTrue(Host.runUntil(() -> stations.findViewHolderForAdapterPosition(0) != null, 20000));
        stations.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(Host.runUntil(() -> RadioPlayerService.getInstance() != null && RadioPlayerService.getInstance().isPlaying(), 20000));
        // The copy is edited while the app runs, so only the fresh MainActivity built below sees
        // the release as mandatory.
        Host.editSettings(data, "\"mandatory\": false", "\"mandatory\": true");
        activity.finish();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a mandatory release the new MainActivity finishes itself and starts the OTA screen
        // with both the fromStartup and mandatory extras set.
        assertTrue(Host.runUntil(again::isFinishing, 20000));
        intent = shadowOf(again).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("fromStartup", false) && intent.getBooleanExtra("mandatory", false));
        ota = Robolectric.buildActivity(ActivityOta.class, intent).setup().get();
        page = shownPage(ota, R.id.ota_webview);
        // The mandatory page carries no later() call, so it cannot be dismissed from the page.
        assertTrue(page, page.contains("обязательное обновление") && !page.contains("RadioGooseOta.later()"));

        // back asks: minimise goes home, exit shuts the player down
        View exitDialog = ota.findViewById(R.id.ota_exit_dialog);
        // Back does not finish the mandatory screen; it shows the exit panel instead.
        ota.onBackPressed();
        assertFalse(ota.isFinishing());
        assertEquals(View.VISIBLE, exitDialog.getVisibility());
        exitDialog.findViewById(R.id.btn_minimize).performClick();
        // Minimise starts the home screen and hides the panel while the player keeps going.
        assertTrue(shadowOf(ota).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(View.GONE, exitDialog.getVisibility());
        ota.onBackPressed();
        exitDialog.findViewById(R.id.btn_exit).performClick();
        // Exit stops the player: Host's service reference becomes null and the service instance is
        // cleared before the screen finishes.
        assertTrue(Host.runUntil(() -> Host.service == null, 20000));
        assertNull(RadioPlayerService.getInstance());
        assertTrue(ota.isFinishing());
    }

    @Test
    public void aPromoCodeTurnsAdsOffWhileItLastsAndAWrongOneIsRefused() throws Exception {
        Path data = Host.dataCopy();
        // Adds one active 30-day code with empty dates and the lifetime flag off.
        Host.editSettings(data, "\"promo_codes\": []",
                "\"promo_codes\": [{\"code\": \"GOOSE-TEST\", \"days\": 30, \"start_date\": \"\", \"end_date\": \"\", \"active\": true, \"lifetime\": false}]");
        Host.start(data);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AdsPref adsPref = new AdsPref(activity);
        View banner = activity.findViewById(R.id.lyt_banner_ad);
        // The banner must show first, so its later GONE comes from the promo.
        assertTrue(Host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 20000));

        View row = settingsRow(activity, R.id.btn_disable_ads);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPromoCode.class.getName(), intent.getComponent().getClassName());
        // MainActivity is paused while the promo screen runs and resumed afterwards, as when the
        // user returns from it.
        controller.pause();
        ActivityController<ActivityPromoCode> promoScreen = Robolectric.buildActivity(ActivityPromoCode.class, intent).setup();
        ActivityPromoCode promo = promoScreen.get();

        // An unknown code stores no promo and leaves an error message in the page.
        promo.applyCode("NOT-A-CODE");
        assertFalse(adsPref.isPromoActive());
        assertEquals("", adsPref.getActivePromoCode());
        assertTrue(shownPage(promo, R.id.promo_webview).contains("Промокод не найден."));

        // Case and surrounding spaces are ignored, and the code is stored as it appears in the
        // server data.
        promo.applyCode(" goose-test ");
        assertTrue(adsPref.isPromoActive());
        assertEquals("GOOSE-TEST", adsPref.getActivePromoCode());
        // Integer division by a day's milliseconds: an expiry 30 days ahead minus the few ms since
        // saving gives 29, so both 29 and 30 pass.
        long days = (adsPref.getPromoExpiresAt() - System.currentTimeMillis()) / 86400000L;
        assertTrue(String.valueOf(days), days == 29 || days == 30);
        promoScreen.pause().stop().destroy();
        // Resuming after the promo screen is gone makes MainActivity hide the banner.
        controller.resume();
        Host.idle(50);
        assertEquals(View.GONE, banner.getVisibility());

        // once its time is over the banner is back, and the promo screen clears it
        adsPref.savePromo("GOOSE-TEST", System.currentTimeMillis() - 1000, false, System.currentTimeMillis() - 86400000L);
        controller.pause().resume();
        assertTrue(Host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 20000));
        // Opening the promo screen again clears the expired code.
        Robolectric.buildActivity(ActivityPromoCode.class, intent).setup();
        assertEquals("", adsPref.getActivePromoCode());
    }
}
