package com.calteto.xgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calteto.xgoose.activities.ActivityOta;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.database.dao.AppDatabase;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.utils.Constant;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The start, the station list, genres, favourites and the update check, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the pages have views before a
     * test looks them up.
     */
    static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The station names the list shows now. */
    static List<String> shownNames(View root) {
        // Names come in depth-first view order, which follows the list's row order. Only rows that
        // currently have views are counted, not every adapter item.
        List<String> names = new ArrayList<>();
        collect(root, names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        if (view.getId() == R.id.txt_radio && view instanceof TextView) {
            names.add(((TextView) view).getText().toString());
        }
        // The recursion descends into every ViewGroup, including a RecyclerView's attached row
        // views.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /**
     * The tags the tests use are "radio", "category" and "collection". An unknown tag makes
     * findFragmentByTag return null, and getView then throws.
     */
    static View page(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void startShowsTheServersFirstPageAndTheCachedPageWhenItIsDown() throws Exception {
        Host.start(Host.DATA);
        // a screen closed before its lists' requests go out sends none of them
        Robolectric.buildActivity(MainActivity.class).create().start().stop().destroy();
        Host.idle(500);
        // The regex matches only if the joined request log holds an /api/radios or /api/categories
        // path. The log itself is the failure message.
        assertFalse(Host.server.requests().toString(), Host.server.requests().toString().matches(".*/api/(radios|categories).*"));

        MainActivity activity = launch();
        View radios = page(activity, "radio");
        assertTrue(Host.runUntil(() -> shownNames(radios).contains("Granite Rock Radio"), 10000));
        // The first page fills the shared Constant.item_radio with all 12 stations, inside the
        // count=50 request checked next.
        assertEquals(12, Constant.item_radio.size());
        assertTrue(Host.server.requests().toString(), Host.server.requests().toString().contains("/api/radios?count=50&page=1"));

        // With the server stopped, the second launch can only show what the first load cached.
        // lyt_failed staying GONE shows that the cache was used, not the error layout.
        Host.server.stop();
        activity.finish();
        MainActivity offline = launch();
        View cached = page(offline, "radio");
        assertTrue(Host.runUntil(() -> shownNames(cached).contains("Granite Rock Radio"), 10000));
        assertEquals(View.GONE, cached.findViewById(R.id.lyt_failed).getVisibility());
    }

    @Test
    public void aGenreOpensItsStations() throws Exception {
        Host.start(Host.DATA);
        MainActivity activity = launch();
        activity.openCategoryDetail("2", "Jazz", "jazz.png", "3");
        // The genre detail opens as a dialog, so its views are looked up through the latest dialog
        // rather than the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View list = dialog.findViewById(R.id.recyclerView);
        assertTrue(Host.runUntil(() -> shownNames(list).size() == 3, 10000));
        // The order is asserted exactly as the list shows it.
        assertEquals(List.of("Night Owl Jazz", "Smooth Lounge", "Blue Hour Jazz"), shownNames(list));
        assertEquals("Jazz", ((TextView) dialog.findViewById(R.id.toolbar_title)).getText().toString());

        // a tap plays the genre's station: the service is asked to play and the mini player shows it
        ((RecyclerView) list).findViewHolderForAdapterPosition(1).itemView.performClick();
        // No looper runs between the click and this check, so the click itself already points the
        // shared playlist and position at the tapped station.
        assertEquals("Smooth Lounge", Constant.item_radio.get(Constant.position).radio_name);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_collapse).getVisibility());
    }

    @Test
    public void aFavouriteFromTheOptionsSheetShowsInCategoryAndGoesWhenRemoved() throws Exception {
        Host.start(Host.DATA);
        MainActivity activity = launch();
        // The test waits for the full first page so that item_radio.get(3) exists.
        assertTrue(Host.runUntil(() -> Constant.item_radio.size() == 12, 10000));
        Radio station = Constant.item_radio.get(3);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_category);
        View category = page(activity, "category");

        activity.showBottomSheet(station);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_favorite).performClick();
        // A 50 ms idle runs whatever the click posted before the database and the page are
        // checked.
        Host.idle(50);
        assertNotNull(AppDatabase.getDb(activity).get().getRadio(station.radio_id));
        assertTrue(shownNames(category).contains(station.radio_name));

        // When the sheet reopens for the same station, it reads the new favourite state: the label
        // must now read favorite_remove, and the same button deletes.
        activity.showBottomSheet(station);
        sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.favorite_remove), ((TextView) sheet.findViewById(R.id.txt_favorite)).getText().toString());
        sheet.findViewById(R.id.btn_favorite).performClick();
        Host.idle(50);
        assertNull(AppDatabase.getDb(activity).get().getRadio(station.radio_id));
        assertFalse(shownNames(category).contains(station.radio_name));
    }

    @Test
    public void theStartupActionPlaysTheLastStationOrOpensTheFavourites() throws Exception {
        Host.start(Host.DATA);
        // The preferences are written before launch, which is when MainActivity reads the saved
        // last station and the startup action.
        SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication());
        Radio last = new Radio();
        last.radio_id = "9";
        last.radio_name = "World Report";
        pref.saveLastRadio(last);
        pref.setStartupAction(SharedPref.STARTUP_ACTION_LAST_STATION);
        MainActivity activity = launch();
        // The wait covers both the service, which Host.idle creates from the app's start request,
        // and the 12-station first page.
        assertTrue(Host.runUntil(() -> Host.service != null && Constant.item_radio.size() == 12, 10000));
        assertEquals("World Report", Constant.item_radio.get(Constant.position).radio_name);
        assertEquals("World Report", ((TextView) activity.findViewById(R.id.txt_radio_name)).getText().toString());
        // String.valueOf turns a null lastStreamPath, seen before any stream request, into "null",
        // so startsWith does not throw while polling.
        assertTrue(Host.runUntil(() -> String.valueOf(Host.server.lastStreamPath()).startsWith("/stream/world-report"), 20000));

        pref.setStartupAction(SharedPref.STARTUP_ACTION_FAVORITES);
        // A second launch with the favourites action must open on the category page. isShown is
        // true only when the view and all its ancestors are visible, so the radio page must be
        // hidden.
        MainActivity favourites = launch();
        assertTrue(page(favourites, "category").isShown());
        assertFalse(page(favourites, "radio").isShown());
    }

    @Test
    public void aPublishedReleaseOpensTheUpdateScreenAtStartAndADismissedOneDoesNot() throws Exception {
        // The data is copied to a temp directory so the edit leaves Host.DATA untouched.
        // editSettings throws if the old versionCode text is absent.
        Path data = Host.dataCopy();
        Host.editSettings(data, "\"versionCode\": 20261210", "\"versionCode\": 20270101");
        Host.start(data);

        // The static dismissed code survives between launches in the same JVM. It is set to 0 so
        // that 20270101 counts as not dismissed.
        MainActivity.dismissedOptionalVersionCode = 0;
        MainActivity activity = launch();
        // The activity finishes itself once it has started the update screen, so finishing is the
        // signal to wait for.
        assertTrue(Host.runUntil(activity::isFinishing, 10000));
        Intent ota = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityOta.class.getName(), ota.getComponent().getClassName());
        assertTrue(ota.getBooleanExtra("fromStartup", false));
        assertTrue(ota.getStringExtra("otaJson").contains("20270101"));

        // With the published code now marked dismissed, the second launch must still run its
        // settings check but act on nothing.
        MainActivity.dismissedOptionalVersionCode = 20270101;
        MainActivity again = launch();
        // Two /api/settings requests, one per launch, prove that the second check ran. The extra
        // 200 ms idle gives any reaction time to happen before the two negative asserts.
        assertTrue(Host.runUntil(() -> Host.server.requests().stream().filter(r -> r.contains("/api/settings")).count() == 2, 10000));
        Host.idle(200);
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
