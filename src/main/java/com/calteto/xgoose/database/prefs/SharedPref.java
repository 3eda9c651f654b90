/*
 * Keeps app settings, playback state, cached server responses and a saved-track collection in one
 * private SharedPreferences file. Setters for enumerated settings replace out-of-range values, and
 * most getters apply the same checks on read, so callers get one of the public constants. The
 * track collection is one JSON array that is rewritten in full on every change. Its methods are
 * synchronized on the instance, so read-modify-write steps on one instance don't interleave.
 * Stream URLs for each station are stored under keys built from the radio id, and both
 * restoreRadioStreams and saveLastRadio write them through saveRadioStreams.
 */
package com.calteto.xgoose.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calteto.xgoose.R;
import com.calteto.xgoose.models.CollectionTrack;
import com.calteto.xgoose.models.Radio;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPref {

    private static final String HIDE_GENRES = "hide_genres";

    private static final String THEME_MODE_KEY = "theme_mode";

    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String DUAL_QUALITY_ENABLED = "dual_quality_enabled";
    private static final String LOW_QUALITY_ENABLED = "low_quality_enabled";
    private static final String LAST_RADIO_ID = "last_radio_id";
    private static final String LAST_RADIO_NAME = "last_radio_name";
    private static final String LAST_RADIO_IMAGE = "last_radio_image";
    private static final String LAST_RADIO_URL = "last_radio_url";
    private static final String LAST_RADIO_URL_LOW = "last_radio_url_low";
    private static final String LAST_RADIO_URL_HIGH = "last_radio_url_high";
    private static final String LAST_RADIO_QUALITY_LOW_NAME = "last_radio_quality_low_name";
    private static final String LAST_RADIO_QUALITY_HIGH_NAME = "last_radio_quality_high_name";
    private static final String LAST_RADIO_TYPE = "last_radio_type";
    private static final String LAST_RADIO_CATEGORY = "last_radio_category";
    private static final String STREAM_LOSS_ACTION_KEY = "stream_loss_action";
    private static final String STREAM_LOSS_DELAY_KEY = "stream_loss_delay_seconds";
    private static final String HOME_LAYOUT_GRID_KEY = "home_layout_grid";
    private static final String PLAYER_BACKGROUND_EFFECT_KEY = "player_background_effect";
    private static final String STARTUP_ACTION_KEY = "startup_action";
    /**
     * Preference key for the JSON array that getCollectionTracks and saveCollectionTracks read and
     * write as a whole.
     */
    private static final String COLLECTION_TRACKS_KEY = "liked_music_collection_v1";

    /**
     * Stream-loss codes are stored as plain ints, and the getter and setter treat anything outside
     * 0..2 as STREAM_LOSS_WAIT.
     */
    public static final int STREAM_LOSS_WAIT = 0;
    public static final int STREAM_LOSS_STOP = 1;
    public static final int STREAM_LOSS_NEXT = 2;
    /**
     * Startup codes stored as ints; getStartupAction reads any value outside 0..2 as
     * STARTUP_ACTION_HOME.
     */
    public static final int STARTUP_ACTION_LAST_STATION = 0;
    public static final int STARTUP_ACTION_HOME = 1;
    public static final int STARTUP_ACTION_FAVORITES = 2;

    /**
     * Theme codes stored under THEME_MODE_KEY; setThemeMode replaces anything outside 0..2 with
     * THEME_MODE_SYSTEM.
     */
    public static final int THEME_MODE_SYSTEM = 0;
    public static final int THEME_MODE_LIGHT = 1;
    public static final int THEME_MODE_DARK = 2;
    /**
     * Background codes are stored as ints; any value that isn't GRADIENT or MONOTONE is treated as
     * BLUR on both read and write.
     */
    public static final int PLAYER_BACKGROUND_BLUR = 0;
    public static final int PLAYER_BACKGROUND_GRADIENT = 1;
    public static final int PLAYER_BACKGROUND_MONOTONE = 2;


    SharedPreferences sharedPreferences;
    /**
     * Created once in the constructor and reused by several setters. Each apply() on it writes
     * every value put on it since the previous apply, including puts made by other methods.
     */
    SharedPreferences.Editor editor;
    Context context;

    public SharedPref(Context ctx) {
        context = ctx;
        // The file name is fixed, so every SharedPref instance, whatever context it gets, reads
        // and writes the same values.
        sharedPreferences = ctx.getSharedPreferences("com.calteto.xgoose_app_settings", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public int getPlayerBackgroundEffect() {
        int effect = sharedPreferences.getInt(PLAYER_BACKGROUND_EFFECT_KEY, PLAYER_BACKGROUND_BLUR);
        // A missing key or any unknown stored value reads as blur; for example, a stored 7 returns
        // 0.
        return effect == PLAYER_BACKGROUND_GRADIENT || effect == PLAYER_BACKGROUND_MONOTONE ? effect : PLAYER_BACKGROUND_BLUR;
    }

    public void setPlayerBackgroundEffect(int effect) {
        if (effect != PLAYER_BACKGROUND_GRADIENT && effect != PLAYER_BACKGROUND_MONOTONE) {
            effect = PLAYER_BACKGROUND_BLUR;
        }
        sharedPreferences.edit().putInt(PLAYER_BACKGROUND_EFFECT_KEY, effect).apply();
    }

    public synchronized void saveCollectionTracks(List<CollectionTrack> tracks) {
        // A null list is stored as "[]", so getCollectionTracks always has a JSON array to parse.
        String json = new Gson().toJson(tracks == null ? new ArrayList<>() : tracks);
        sharedPreferences.edit().putString(COLLECTION_TRACKS_KEY, json).apply();
    }

    public synchronized ArrayList<CollectionTrack> getCollectionTracks() {
        String json = sharedPreferences.getString(COLLECTION_TRACKS_KEY, "[]");
        Type type = new TypeToken<ArrayList<CollectionTrack>>() {}.getType();
        ArrayList<CollectionTrack> tracks = new Gson().fromJson(json, type);
        // Gson gives null for empty text, which is replaced by an empty list. Each call parses a
        // new list, so callers can change it without touching stored data.
        return tracks == null ? new ArrayList<>() : tracks;
    }

    public synchronized boolean addCollectionTrack(CollectionTrack track) {
        // Tracks with a blank artist or title are refused before the stored list is read.
        if (track == null || track.artist.trim().isEmpty() || track.title.trim().isEmpty()) {
            return false;
        }

        ArrayList<CollectionTrack> tracks = getCollectionTracks();
        // Duplicates are found by comparing getUniqueKey strings, not by equals on the track
        // objects.
        String key = track.getUniqueKey();

        for (CollectionTrack saved : tracks) {
            if (saved != null && saved.getUniqueKey().equals(key)) {
                return false;
            }
        }

        // Inserting at index 0 keeps the stored list newest first. The method returns false for an
        // invalid or duplicate track and true only once the list has been saved.
        tracks.add(0, track);
        saveCollectionTracks(tracks);
        return true;
    }

    public synchronized boolean isCollectionTrackSaved(CollectionTrack track) {
        if (track == null) {
            return false;
        }

        // Membership uses the same unique-key comparison as addCollectionTrack, so a different
        // object with an equal key counts as saved.
        String key = track.getUniqueKey();
        ArrayList<CollectionTrack> tracks = getCollectionTracks();

        for (CollectionTrack saved : tracks) {
            if (saved != null && saved.getUniqueKey().equals(key)) {
                return true;
            }
        }

        return false;
    }

    public synchronized void removeCollectionTrack(CollectionTrack track) {
        if (track == null) {
            return;
        }

        ArrayList<CollectionTrack> tracks = getCollectionTracks();
        String key = track.getUniqueKey();

        // Walking backwards lets remove(i) run without skipping the next element, so every entry
        // with the key is removed, not just the first one.
        for (int i = tracks.size() - 1; i >= 0; i--) {
            if (tracks.get(i) != null && tracks.get(i).getUniqueKey().equals(key)) {
                tracks.remove(i);
            }
        }

        // The list is written back even when nothing matched.
        saveCollectionTracks(tracks);
    }

    public boolean isHomeGridLayout() {
        return sharedPreferences.getBoolean(HOME_LAYOUT_GRID_KEY, true);
    }

    public void setHomeGridLayout(boolean gridLayout) {
        sharedPreferences.edit().putBoolean(HOME_LAYOUT_GRID_KEY, gridLayout).apply();
    }

    public int getStreamLossAction() {
        int action = sharedPreferences.getInt(STREAM_LOSS_ACTION_KEY, STREAM_LOSS_WAIT);
        // A stored value outside 0..2, such as 5, reads as STREAM_LOSS_WAIT.
        if (action < STREAM_LOSS_WAIT || action > STREAM_LOSS_NEXT) {
            return STREAM_LOSS_WAIT;
        }
        return action;
    }

    public void setStreamLossAction(int action) {
        if (action < STREAM_LOSS_WAIT || action > STREAM_LOSS_NEXT) {
            action = STREAM_LOSS_WAIT;
        }
        sharedPreferences.edit().putInt(STREAM_LOSS_ACTION_KEY, action).apply();
    }

    public int getStreamLossDelaySeconds() {
        int seconds = sharedPreferences.getInt(STREAM_LOSS_DELAY_KEY, 30);
        // The value is clamped to 1..3600 seconds with a default of 30. For example, a stored 0
        // returns 1 and 5000 returns 3600.
        return Math.max(1, Math.min(3600, seconds));
    }

    public void setStreamLossDelaySeconds(int seconds) {
        // The same clamp runs on write, so the stored value always lies in 1..3600.
        seconds = Math.max(1, Math.min(3600, seconds));
        sharedPreferences.edit().putInt(STREAM_LOSS_DELAY_KEY, seconds).apply();
    }

    public int getStartupAction() {
        int action = sharedPreferences.getInt(STARTUP_ACTION_KEY, STARTUP_ACTION_HOME);
        // Values outside 0..2 read as STARTUP_ACTION_HOME, which is also the default when nothing
        // is stored.
        if (action < STARTUP_ACTION_LAST_STATION || action > STARTUP_ACTION_FAVORITES) {
            return STARTUP_ACTION_HOME;
        }
        return action;
    }

    public void setStartupAction(int action) {
        if (action < STARTUP_ACTION_LAST_STATION || action > STARTUP_ACTION_FAVORITES) {
            action = STARTUP_ACTION_HOME;
        }
        sharedPreferences.edit().putInt(STARTUP_ACTION_KEY, action).apply();
    }

    public int getThemeMode() {
        // When the current key exists, its int is returned as stored and the boolean "theme" key
        // is ignored.
        if (sharedPreferences.contains(THEME_MODE_KEY)) {
            return sharedPreferences.getInt(THEME_MODE_KEY, THEME_MODE_SYSTEM);
        }
        // Fall back to the older boolean "theme" setting
        if (sharedPreferences.contains("theme")) {
            // The older boolean only maps to DARK (true) or LIGHT (false), so SYSTEM is returned
            // only when neither key exists.
            return sharedPreferences.getBoolean("theme", false)
                    ? THEME_MODE_DARK
                    : THEME_MODE_LIGHT;
        }
        return THEME_MODE_SYSTEM;
    }

    public void setThemeMode(int mode) {
        if (mode < THEME_MODE_SYSTEM || mode > THEME_MODE_DARK) {
            mode = THEME_MODE_SYSTEM;
        }
        editor.putInt(THEME_MODE_KEY, mode);
        // The boolean "theme" key is kept in step: it is true for DARK, and for SYSTEM only while
        // the device is in night mode at the time of saving. For example, SYSTEM on a dark device
        // stores true.
        editor.putBoolean("theme", mode == THEME_MODE_DARK || (mode == THEME_MODE_SYSTEM && isSystemDarkTheme()));
        editor.apply();
    }

    private boolean isSystemDarkTheme() {
        // Masks the night bits out of uiMode and compares them with UI_MODE_NIGHT_YES, so
        // "undefined" and "no" both count as light.
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }


    public Boolean getIsDarkTheme() {
        int themeMode = getThemeMode();
        // SYSTEM is resolved against the configuration at call time, so the result follows the
        // current device setting, not the value stored when the mode was saved.
        return themeMode == THEME_MODE_SYSTEM
                ? isSystemDarkTheme()
                : themeMode == THEME_MODE_DARK;
    }

    public void setIsDarkTheme(Boolean isDarkTheme) {
        // A null argument counts as false and selects LIGHT. This path never selects SYSTEM.
        setThemeMode(Boolean.TRUE.equals(isDarkTheme) ? THEME_MODE_DARK : THEME_MODE_LIGHT);
    }

    public int getFirstColor() {
        // Without a stored "first" value, the colour comes from the light status-bar resource.
        return sharedPreferences.getInt("first", ContextCompat.getColor(context, R.color.color_light_status_bar));
    }

    public int getSecondColor() {
        // Without a stored "second" value, the light primary colour resource is used.
        return sharedPreferences.getInt("second", ContextCompat.getColor(context, R.color.color_light_primary));
    }

    public void setFirstTimeLaunch(boolean firstTimeLaunch) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, firstTimeLaunch);
        editor.apply();
    }

    public boolean isFirstTimeLaunch() {
        // Returns true until setFirstTimeLaunch(false) has been applied.
        return sharedPreferences.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void saveConfig(String api_url, String application_id) {
        // Both values go onto the shared editor and are written by the single apply below.
        editor.putString("api_url", api_url);
        editor.putString("application_id", application_id);
        editor.apply();
    }

    public String getBaseUrl() {
        // This default is returned until saveConfig has stored a URL.
        return sharedPreferences.getString("api_url", "http://example.com");
    }

    public void saveRemoteConfigJson(String json) {
        // Null or whitespace-only JSON is ignored, so the last stored config and its loaded flag
        // stay in place.
        if (json == null || json.trim().isEmpty()) return;
        // The JSON and the loaded flag share one editor and commit() blocks until both are
        // written, so hasRemoteConfig doesn't turn true before the JSON is stored.
        sharedPreferences.edit()
                .putString("remote_config_json", json)
                .putBoolean("remote_config_loaded", true)
                .commit();
    }

    public String getRemoteConfigJson() {
        return sharedPreferences.getString("remote_config_json", "");
    }

    public boolean hasRemoteConfig() {
        // The flag is set only by saveRemoteConfigJson. Nothing in this class clears it.
        return sharedPreferences.getBoolean("remote_config_loaded", false);
    }

    public void saveRemoteConfigBaseUrl(String baseUrl) {
        // A blank base URL is ignored, so an earlier stored value stays.
        if (baseUrl == null || baseUrl.trim().isEmpty()) return;
        sharedPreferences.edit()
                .putString("remote_config_base_url", baseUrl)
                .commit();
    }

    public String getRemoteConfigBaseUrl() {
        return sharedPreferences.getString("remote_config_base_url", "");
    }

    public void saveHomeListCache(String json) {
        // Empty input is skipped, so a failed or empty response doesn't erase the last cached
        // list. Unlike the remote config, whitespace-only text is still stored.
        if (json == null || json.isEmpty()) return;
        sharedPreferences.edit().putString("home_list_cache", json).commit();
    }

    public String getHomeListCache() {
        return sharedPreferences.getString("home_list_cache", "");
    }

    public void saveRadioListCache(String json) {
        if (json == null || json.isEmpty()) return;
        sharedPreferences.edit().putString("radio_list_cache", json).commit();
    }

    public String getRadioListCache() {
        return sharedPreferences.getString("radio_list_cache", "");
    }

    public void saveCategoryListCache(String json) {
        if (json == null || json.isEmpty()) return;
        sharedPreferences.edit().putString("category_list_cache", json).commit();
    }

    public String getCategoryListCache() {
        return sharedPreferences.getString("category_list_cache", "");
    }

    public void saveCategoryDetailCache(String categoryId, String json) {
        if (categoryId == null || json == null || json.isEmpty()) return;
        // Each category gets its own key. For example, id "12" is cached under
        // "category_detail_cache_12". A null id or empty JSON writes nothing.
        sharedPreferences.edit().putString("category_detail_cache_" + categoryId, json).commit();
    }

    public String getCategoryDetailCache(String categoryId) {
        // A null id returns "", the same as a category that has nothing cached.
        if (categoryId == null) return "";
        return sharedPreferences.getString("category_detail_cache_" + categoryId, "");
    }

    public void saveSocialListCache(String json) {
        if (json == null || json.isEmpty()) return;
        sharedPreferences.edit().putString("social_list_cache", json).commit();
    }

    public String getSocialListCache() {
        return sharedPreferences.getString("social_list_cache", "");
    }

    public void saveCredentials(String fcm_notification_topic, String onesignal_app_id, String more_apps_url, String privacy_policy) {
        // All four values are written together by the single apply below.
        editor.putString("fcm_notification_topic", fcm_notification_topic);
        editor.putString("onesignal_app_id", onesignal_app_id);
        editor.putString("more_apps_url", more_apps_url);
        editor.putString("privacy_policy", privacy_policy);
        editor.apply();
    }

    public String getMoreAppsUrl() {
        return sharedPreferences.getString("more_apps_url", "https://developer.example/portfolio");
    }

    public String getPrivacyPolicy() {
        return sharedPreferences.getString("privacy_policy", "");
    }

    public void saveVisualEffectsConfig(String json) {
        // Null is stored as an empty string, so the getter returns "" both for that case and when
        // the key is missing.
        editor.putString("visual_effects_config", json == null ? "" : json).apply();
    }

    public String getVisualEffectsConfig() {
        return sharedPreferences.getString("visual_effects_config", "");
    }

    public Integer getInAppReviewToken() {
        // The stored int is auto-boxed and defaults to 0, so this never returns null.
        return sharedPreferences.getInt("in_app_review_token", 0);
    }

    public void updateInAppReviewToken(int value) {
        editor.putInt("in_app_review_token", value);
        editor.apply();
    }

    public void setCurrentRadioPosition(int position) {
        editor.putInt("radio_position", position);
        editor.apply();
    }

    public int getCurrentRadioPosition() {
        // Returns 0 until setCurrentRadioPosition has stored a value.
        return sharedPreferences.getInt("radio_position", 0);
    }

    public boolean isDualQualityEnabled() {
        return sharedPreferences.getBoolean(DUAL_QUALITY_ENABLED, true);
    }

    public void setDualQualityEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean(DUAL_QUALITY_ENABLED, enabled).apply();
    }

    public boolean isGenresHidden() {
        return sharedPreferences.getBoolean(HIDE_GENRES, false);
    }

    public void setGenresHidden(boolean hidden) {
        sharedPreferences.edit().putBoolean(HIDE_GENRES, hidden).apply();
    }

    public boolean isLowQualityEnabled() {
        // Low quality counts as enabled only while dual quality is on. By default dual is on and
        // low is off, so this returns false.
        return isDualQualityEnabled() && sharedPreferences.getBoolean(LOW_QUALITY_ENABLED, false);
    }

    public void setLowQualityEnabled(boolean enabled) {
        editor.putBoolean(LOW_QUALITY_ENABLED, enabled).apply();
    }

    private String radioStreamKey(String radioId, String quality) {
        // For example, id "7" with quality "low" gives "radio_stream_7_low". One key exists per
        // station and quality.
        return "radio_stream_" + radioId + "_" + quality;
    }

    /**
     * Only non-blank URLs are written, so a radio with a missing low or high URL never replaces a
     * stream saved earlier for that id.
     */
    public void saveRadioStreams(Radio radio) {
        if (radio == null || radio.radio_id == null || radio.radio_id.trim().isEmpty()) {
            return;
        }

        SharedPreferences.Editor streamEditor = sharedPreferences.edit();

        if (radio.radio_url_low != null && !radio.radio_url_low.trim().isEmpty()) {
            streamEditor.putString(radioStreamKey(radio.radio_id, "low"), radio.radio_url_low);
        }
        if (radio.radio_url_high != null && !radio.radio_url_high.trim().isEmpty()) {
            streamEditor.putString(radioStreamKey(radio.radio_id, "high"), radio.radio_url_high);
        }

        streamEditor.apply();
    }

    /**
     * Each blank quality URL is filled from the stored stream for that id, falling back to
     * radio_url. For example, with radio_url "u", high "h", a blank low and nothing stored, low
     * becomes "u" and high stays "h". The filled values are then saved, so the fallback becomes
     * the stored low URL for later restores.
     */
    public void restoreRadioStreams(Radio radio) {
        if (radio == null || radio.radio_id == null || radio.radio_id.trim().isEmpty()) {
            return;
        }

        String fallbackUrl = radio.radio_url == null ? "" : radio.radio_url;
        String low = sharedPreferences.getString(radioStreamKey(radio.radio_id, "low"), "");
        String high = sharedPreferences.getString(radioStreamKey(radio.radio_id, "high"), "");

        if (radio.radio_url_low == null || radio.radio_url_low.trim().isEmpty()) {
            radio.radio_url_low = low.trim().isEmpty() ? fallbackUrl : low;
        }

        if (radio.radio_url_high == null || radio.radio_url_high.trim().isEmpty()) {
            radio.radio_url_high = high.trim().isEmpty() ? fallbackUrl : high;
        }

        if (radio.radio_url == null || radio.radio_url.trim().isEmpty()) {
            // This runs after the high URL is filled, so a blank radio_url takes the high stream.
            // It stays "" only when no URL was available at all.
            radio.radio_url = radio.radio_url_high;
        }

        saveRadioStreams(radio);
    }

    public void saveLastRadio(Radio radio) {
        if (radio == null || radio.radio_id == null || radio.radio_id.trim().isEmpty()) {
            return;
        }

        // Stream URLs are also stored under the per-id keys, so restoreRadioStreams can find them
        // for this station later.
        saveRadioStreams(radio);

        editor.putString(LAST_RADIO_ID, radio.radio_id);
        // Android treats putString with null as a removal, so a null field comes back as "" from
        // getLastRadio.
        editor.putString(LAST_RADIO_NAME, radio.radio_name);
        editor.putString(LAST_RADIO_IMAGE, radio.radio_image);
        editor.putString(LAST_RADIO_URL, radio.radio_url);
        editor.putString(LAST_RADIO_URL_LOW, radio.radio_url_low);
        editor.putString(LAST_RADIO_URL_HIGH, radio.radio_url_high);
        editor.putString(LAST_RADIO_QUALITY_LOW_NAME, radio.radio_quality_low_name);
        editor.putString(LAST_RADIO_QUALITY_HIGH_NAME, radio.radio_quality_high_name);
        editor.putString(LAST_RADIO_TYPE, radio.radio_type);
        editor.putString(LAST_RADIO_CATEGORY, radio.category_name);
        editor.apply();
    }

    public boolean hasLastRadio() {
        String id = sharedPreferences.getString(LAST_RADIO_ID, "");
        // A blank stored id counts as no last radio, which is also the case before any
        // saveLastRadio.
        return id != null && !id.trim().isEmpty();
    }

    /**
     * Returns null when no id is stored. Otherwise it builds a new Radio in which every missing
     * field is an empty string instead of null.
     */
    public Radio getLastRadio() {
        if (!hasLastRadio()) {
            return null;
        }

        Radio radio = new Radio();
        radio.radio_id = sharedPreferences.getString(LAST_RADIO_ID, "");
        radio.radio_name = sharedPreferences.getString(LAST_RADIO_NAME, "");
        radio.radio_image = sharedPreferences.getString(LAST_RADIO_IMAGE, "");
        radio.radio_url = sharedPreferences.getString(LAST_RADIO_URL, "");
        radio.radio_url_low = sharedPreferences.getString(LAST_RADIO_URL_LOW, "");
        radio.radio_url_high = sharedPreferences.getString(LAST_RADIO_URL_HIGH, "");
        radio.radio_quality_low_name = sharedPreferences.getString(LAST_RADIO_QUALITY_LOW_NAME, "");
        radio.radio_quality_high_name = sharedPreferences.getString(LAST_RADIO_QUALITY_HIGH_NAME, "");
        radio.radio_type = sharedPreferences.getString(LAST_RADIO_TYPE, "");
        radio.category_name = sharedPreferences.getString(LAST_RADIO_CATEGORY, "");
        return radio;
    }

}
