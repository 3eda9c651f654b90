/*
 * Checks, in Robolectric and without any screen, the rules that SharedPref and ServerEndpoints
 * keep. Each test builds its own SharedPref on the application context and drives it through
 * setters and getters, then reads the result back. The first test fixes the simulated API level
 * and a literal R id, so a change in either the runner or the generated resources fails there
 * first. ServerEndpoints.apiBases is checked as a pure function of its input string.
 */
package com.calteto.xgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.CollectionTrack;
import com.calteto.xgoose.utils.ServerEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The rules that the jobs rest on: R ids, the liked-track collection, startup and theme settings, API bases. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Application context from the runner; every SharedPref built in a test reads and writes
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void handWrittenIdsResolveToTheirResources() {
        // The R id is asserted as a literal, so any regeneration of R that moves app_name fails
        // here; the next two lines check that the ids map back to the expected entry names.
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals(2131886109, R.string.app_name);
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("AppLightTheme", context.getResources().getResourceEntryName(R.style.AppLightTheme));
    }

    @Test
    public void collectionKeepsTracksNewestFirstWithoutDuplicatesOrBlanks() {
        SharedPref pref = new SharedPref(context);
        CollectionTrack first = new CollectionTrack("Artist", "One", "Station", 1);
        CollectionTrack second = new CollectionTrack("Artist", "Two", "Station", 2);
        assertTrue(pref.addCollectionTrack(first));
        assertTrue(pref.addCollectionTrack(second));
        // Same artist, title and station in other letter case count as a duplicate: the key
        // ignores case, and add returns false rather than throwing.
        assertFalse("same key, other case", pref.addCollectionTrack(new CollectionTrack("ARTIST", "one", "station", 3)));
        // A whitespace-only title is refused, so blanks are judged after trimming.
        assertFalse("blank title", pref.addCollectionTrack(new CollectionTrack("Artist", " ", "Station", 4)));
        // Index 0 is the last track added, so the list is newest first; size 2 confirms the two
        // refused adds stored nothing.
        assertEquals("Two", pref.getCollectionTracks().get(0).title);
        assertEquals(2, pref.getCollectionTracks().size());

        // Removal uses the same case-insensitive key; the last constructor argument is 0 here
        // against 2 when stored, and the track is still removed, so that field is not part of the
        // key.
        pref.removeCollectionTrack(new CollectionTrack("artist", "TWO", "station", 0));
        assertFalse(pref.isCollectionTrackSaved(second));
        assertTrue(pref.isCollectionTrackSaved(first));
    }

    @Test
    public void startupActionAndThemeRules() {
        SharedPref pref = new SharedPref(context);
        assertEquals(SharedPref.STARTUP_ACTION_HOME, pref.getStartupAction());
        pref.setStartupAction(SharedPref.STARTUP_ACTION_FAVORITES);
        assertEquals(SharedPref.STARTUP_ACTION_FAVORITES, pref.getStartupAction());
        // 7 is no known startup action, and the getter falls back to home instead of returning it.
        pref.setStartupAction(7);
        assertEquals(SharedPref.STARTUP_ACTION_HOME, pref.getStartupAction());

        // With nothing stored the theme follows the system, which under the runner's default
        // configuration reads as light.
        assertEquals(SharedPref.THEME_MODE_SYSTEM, pref.getThemeMode());
        assertFalse(pref.getIsDarkTheme());
        // Setting dark stores the explicit dark mode rather than a system-following value.
        pref.setIsDarkTheme(true);
        assertEquals(SharedPref.THEME_MODE_DARK, pref.getThemeMode());
        assertTrue(pref.getIsDarkTheme());
    }

    @Test
    @Config(qualifiers = "night")
    public void systemThemeFollowsTheDevice() {
        // The night qualifier and the default system mode make getIsDarkTheme report dark with no
        // stored setting.
        assertTrue(new SharedPref(context).getIsDarkTheme());
    }

    @Test
    public void apiBasesAcceptOnlyThePrimaryHostAndGiveItOverHttps() {
        // Padding is trimmed, the host matched without case and lowercased, port and query
        // dropped, http raised to https, and a bare root path becomes /android.
        assertEquals(Collections.singletonList("https://api.example/android"), ServerEndpoints.apiBases(" http://API.example:8080/?q=1 "));
        // A given path is kept, with its repeated trailing slashes removed.
        assertEquals(Collections.singletonList("https://api.example/v2"), ServerEndpoints.apiBases("https://api.example/v2//"));
        // Null, blank, another scheme, another host and unparsable text each give an empty list,
        // not an exception; the message names the case that failed.
        for (String rejected : Arrays.asList(null, " ", "ftp://api.example/android", "http://example.com", "not a url")) {
            assertTrue(String.valueOf(rejected), ServerEndpoints.apiBases(rejected).isEmpty());
        }
    }
}
