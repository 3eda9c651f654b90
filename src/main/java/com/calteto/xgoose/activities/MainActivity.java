/*
 * The launcher screen. It hosts the pages (stations, genres with favourites, the collection and the
 * settings), the mini and full player that RadioPlayerService drives through the public methods
 * below, the station options sheet and a genre's station list. At start it applies the saved
 * theme, loads the server's settings, keeps them in the preferences, runs the startup action and
 * opens ActivityOta when a newer release is published.
 */
package com.calteto.xgoose.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.calteto.xgoose.R;
import com.calteto.xgoose.adapters.AdapterRadio;
import com.calteto.xgoose.callbacks.CallbackRadio;
import com.calteto.xgoose.callbacks.CallbackSettings;
import com.calteto.xgoose.database.dao.AppDatabase;
import com.calteto.xgoose.database.dao.DAO;
import com.calteto.xgoose.database.dao.RadioEntity;
import com.calteto.xgoose.database.prefs.AdsPref;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.fragments.FragmentCategory;
import com.calteto.xgoose.fragments.FragmentCollection;
import com.calteto.xgoose.fragments.FragmentRadio;
import com.calteto.xgoose.fragments.FragmentSettings;
import com.calteto.xgoose.models.CollectionTrack;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.models.Settings;
import com.calteto.xgoose.rests.RestAdapter;
import com.calteto.xgoose.services.RadioPlayerService;
import com.calteto.xgoose.utils.AdsManager;
import com.calteto.xgoose.utils.AppOpenAdState;
import com.calteto.xgoose.utils.Constant;
import com.calteto.xgoose.utils.DpadFocusHelper;
import com.calteto.xgoose.utils.SnowfallOverlay;
import com.calteto.xgoose.utils.Tools;
import com.calteto.xgoose.utils.TvPlayerFocus;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the three pages, the mini and full player, the station sheet, the genre dialog, the sleep
 * timer and the exit panel in one screen. State is shared with the player service through Constant
 * (item_radio, position, metadata, progressVisibility, exoPlayer) and through the preferences, so
 * the order of writes in playRadio and changeSongName matters to the service.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The optional release the user dismissed in ActivityOta; the startup check offers it no
     * more for the rest of the process.
     */
    public static int dismissedOptionalVersionCode = 0;
    // This build's versionCode, the one ActivityOta compares releases with.
    static final int VERSION_CODE = 20261210;
    /**
     * The tags let initPages find the pages that the FragmentManager restored after recreation,
     * instead of adding a second set on top of them.
     */
    private static final String TAG_RADIO = "radio", TAG_CATEGORY = "category", TAG_COLLECTION = "collection";
    // The least time between two app-open ads.
    private static final long APP_OPEN_AD_INTERVAL_MS = 5 * 60 * 1000L;
    // The sleep timer's end, in epoch milliseconds; ActivityOta's exit clears it too.
    static final String TIMER_PREFS = "radio_goose_timer", TIMER_END = "sleep_timer_end_epoch";

    SharedPref sharedPref;
    AdsPref adsPref;
    AdsManager adsManager;
    BottomNavigationView navigation;
    FragmentRadio fragmentRadio;
    FragmentCategory fragmentCategory;
    FragmentCollection fragmentCollection;
    /**
     * The page that is shown now. onBackPressed compares it with fragmentRadio to decide between
     * going home and opening the exit panel.
     */
    Fragment activeFragment;
    /**
     * Per screen instance, so a recreated screen checks the startup action again.
     */
    private boolean autoStartChecked = false;
    /**
     * Becomes true only in onSettingsReady, which runs after the settings request ends either way.
     * onStart and onResume touch the ads only after that, so they never load before the first
     * answer or failure.
     */
    private boolean settingsReady = false;
    /**
     * The last stream title given to changeSongName, or empty until one arrives. The like button
     * and restoreCurrentStationUi read it.
     */
    private String currentTrackTitle = "";
    /**
     * Main-looper handler that carries both the seek-bar ticker and the sleep-timer ticker.
     * onDestroy removes everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that the timer tick can update or close the timer dialog and onDestroy can dismiss
     * both dialogs.
     */
    private Dialog categoryDialog, timerDialog;

    /**
     * Looked up once in initPlayerViews, except lytExitDialog, which initExitDialog sets. Every
     * public player method below assumes these are already set.
     */
    View lytCollapse, lytPlayerExpand, lytSongSeekBar, lytQualitySelector, lytBackgroundBlur, lytExitDialog;
    FrameLayout lytPlayerBackgroundContainer;
    ImageView imgRadioSmall, imgAlbumArtSmall, imgRadioLarge, imgAlbumArtLarge, imgMusicBackground;
    ImageButton imgPlayerPlay, imgFavorite;
    FloatingActionButton fabPlay;
    ProgressBar progressBar, progressBarCollapse;
    TextView txtRadioName, txtMetadata, txtRadioNameExpand, txtMetadataExpand, txtQualityName, txtSongDuration, txtTimerPlayer;
    /**
     * Keeps D-pad focus among the full player's controls; dispatchKeyEvent asks it to move focus.
     */
    TvPlayerFocus playerFocus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so restored fragments and the layout inflate
        // with the saved theme rather than the manifest one.
        Tools.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        sharedPref = new SharedPref(this);
        adsPref = new AdsPref(this);
        adsManager = new AdsManager(this);
        // UI updates from the player reach this screen only once it is the service's context.
        RadioPlayerService.initialize(this);
        initPlayerViews();
        // Needs the player views only through showSnackBar; it must run before loadSettings so the
        // pages exist when settings arrive.
        initPages(savedInstanceState);
        // Must run before any back press, since onBackPressed reads lytExitDialog's visibility.
        initExitDialog();
        applyPlayerBackgroundEffect();
        restoreCurrentStationUi();
        // Picks up a timer stored by an earlier screen: it shows the time left and keeps counting,
        // or stops playback if the stored end has already passed.
        sleepTimerTick.run();
        // Asynchronous and last; everything it triggers comes later through onSettingsReady.
        loadSettings();
    }

    private void initPages(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already re-added the pages, so they are found
        // here by tag.
        fragmentRadio = (FragmentRadio) fm.findFragmentByTag(TAG_RADIO);
        fragmentCategory = (FragmentCategory) fm.findFragmentByTag(TAG_CATEGORY);
        fragmentCollection = (FragmentCollection) fm.findFragmentByTag(TAG_COLLECTION);
        // A null radio page means a fresh start. All three are then created together, which keeps
        // the three fields consistent.
        if (fragmentRadio == null) {
            // Every page is created at start, so FragmentRadio's first page can run the startup
            // action even when another page is shown.
            fragmentRadio = new FragmentRadio();
            fragmentCategory = new FragmentCategory();
            fragmentCollection = new FragmentCollection();
            // All three are added hidden and committed at once, so they exist before
            // setSelectedItemId below shows one of them through the listener.
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragmentCollection, TAG_COLLECTION).hide(fragmentCollection)
                    .add(R.id.fragment_container, fragmentCategory, TAG_CATEGORY).hide(fragmentCategory)
                    .add(R.id.fragment_container, fragmentRadio, TAG_RADIO).hide(fragmentRadio)
                    .commitNow();
        }
        // On a fresh start no settings dialog exists, and styleSettings returns at once for null.
        styleSettings(fm.findFragmentByTag("settings"));
        navigation = findViewById(R.id.bottom_navigation);
        // The settings item opens its dialog and returns false, so the previously selected tab
        // stays highlighted. Any id other than genres or favourites shows the stations page.
        navigation.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.settings) {
                showSettings();
                return false;
            }
            showPage(id == R.id.navigation_category ? fragmentCategory
                    : id == R.id.navigation_favorite ? fragmentCollection : fragmentRadio);
            return true;
        });
        // Only on a fresh start. A recreated screen keeps the page the FragmentManager restored.
        // The favourites startup action opens the genre page, which carries the favourites.
        if (savedInstanceState == null) {
            navigation.setSelectedItemId(sharedPref.getStartupAction() == SharedPref.STARTUP_ACTION_FAVORITES
                    ? R.id.navigation_category : R.id.navigation_home);
        }
        // Recovers which page is shown from visibility after recreation. On a fresh start showPage
        // has already set it. If more than one page were visible, the last in this order would
        // win.
        for (Fragment page : new Fragment[]{fragmentRadio, fragmentCategory, fragmentCollection}) {
            if (!page.isHidden()) activeFragment = page;
        }
    }

    /**
     * Hides the other two pages and shows this one in a single commitNow. Visibility and
     * activeFragment therefore agree before any back press.
     */
    private void showPage(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment page : new Fragment[]{fragmentRadio, fragmentCategory, fragmentCollection}) {
            if (page != fragment) transaction.hide(page);
        }
        transaction.show(fragment).commitNow();
        activeFragment = fragment;
    }

    public void showSettings() {
        // The tag check stops a second settings dialog from opening when the item is tapped again
        // while one is still shown.
        if (getSupportFragmentManager().findFragmentByTag("settings") == null) {
            FragmentSettings settings = new FragmentSettings();
            styleSettings(settings);
            settings.show(getSupportFragmentManager(), "settings");
        }
    }

    /**
     * The settings fill the screen in the app's theme; settings left open by a theme change are
     * restored with the old one, so they are given the new one before their dialog is made.
     */
    private void styleSettings(Fragment settings) {
        if (settings == null) return;
        ((FragmentSettings) settings).setStyle(DialogFragment.STYLE_NORMAL,
                sharedPref.getIsDarkTheme() ? R.style.AppDarkTheme : R.style.AppLightTheme);
    }

    /**
     * Loads the server's settings and keeps them with their writers; the update check, the ads
     * and the visual effects then run on whatever is stored, so they also work offline.
     */
    private void loadSettings() {
        // Both the success and the failure paths end in onSettingsReady. A missing network only
        // means the previously stored settings are used.
        RestAdapter.createAPI(sharedPref.getBaseUrl()).getSettings().enqueue(new Callback<CallbackSettings>() {
            @Override
            public void onResponse(Call<CallbackSettings> call, Response<CallbackSettings> response) {
                CallbackSettings resp = response.body();
                // Only an "ok" answer with a settings block overwrites the stored copy. Any other
                // answer leaves the last good copy in place.
                if (resp != null && "ok".equals(resp.status) && resp.settings != null) {
                    saveSettings(resp);
                }
                onSettingsReady();
            }

            @Override
            public void onFailure(Call<CallbackSettings> call, Throwable t) {
                onSettingsReady();
            }
        });
    }

    private void saveSettings(CallbackSettings resp) {
        Settings s = resp.settings;
        // The whole answer is kept as JSON. checkForUpdate and ActivityPromoCode.loadPromoCodes
        // later parse it back with Gson.
        sharedPref.saveRemoteConfigJson(new Gson().toJson(resp));
        // Records which server the stored settings came from.
        sharedPref.saveRemoteConfigBaseUrl(sharedPref.getBaseUrl());
        sharedPref.saveCredentials(s.fcm_notification_topic, s.onesignal_app_id, s.more_apps_url, s.privacy_policy);
        sharedPref.saveVisualEffectsConfig(s.visual_effects);
        // The server sends these flags as strings. Only "1" turns a flag on; any other value,
        // including null, turns it off.
        sharedPref.setDualQualityEnabled("1".equals(s.dual_quality_enabled));
        sharedPref.setGenresHidden("1".equals(s.hide_genres));
        // Each slot takes its effective id when the server gives one.
        adsPref.saveYandexAds(resp.ads ? s.ad_status : "off", s.yandex_test_mode,
                s.yandex_banner_home_enabled, adUnit(s.yandex_banner_home_effective_id, s.yandex_banner_home_id),
                s.yandex_banner_radio_enabled, adUnit(s.yandex_banner_radio_effective_id, s.yandex_banner_radio_id),
                s.yandex_banner_exit_enabled, adUnit(s.yandex_banner_exit_effective_id, s.yandex_banner_exit_id),
                s.yandex_interstitial_radio_enabled, adUnit(s.yandex_interstitial_radio_effective_id, s.yandex_interstitial_radio_id),
                s.yandex_interstitial_category_enabled, adUnit(s.yandex_interstitial_category_effective_id, s.yandex_interstitial_category_id),
                s.yandex_app_open_enabled, adUnit(s.yandex_app_open_effective_id, s.yandex_app_open_id));
        // Marks that a real server answer has been stored at least once.
        adsPref.setServerConfigLoaded(true);
    }

    /**
     * A non-blank effective id wins. For example, an effective id of "  " falls back to the plain
     * id, and so does a null one.
     */
    private static String adUnit(String effectiveId, String id) {
        return effectiveId != null && !effectiveId.trim().isEmpty() ? effectiveId : id;
    }

    private void onSettingsReady() {
        // The request can end after the screen has closed. Touching views and ads then is skipped.
        if (isFinishing() || isDestroyed()) return;
        settingsReady = true;
        SnowfallOverlay.attachIfEnabled(this, findViewById(R.id.main_content));
        boolean adsOn = adsPref.isGlobalAdsEnabled();
        adsManager.loadBannerAd(adsOn);
        adsManager.loadInterstitialAd(adsOn, adsPref.getInterstitialAdInterval());
        // May start ActivityOta and finish this screen. The isFinishing check on the next line
        // then keeps the app-open ad from loading on a closing screen.
        checkForUpdate();
        // The app-open ad at start; the next one is then preloaded for a return to the app.
        if (!isFinishing() && appOpenAdDue()) adsManager.loadAppOpenAd(adsOn, () -> adsManager.loadAppOpenAd(adsOn));
    }

    /**
     * Uses elapsed realtime, so changes to the wall clock do not affect it. Example: last shown at
     * 100000 ms and now at 340000 ms gives a gap of 240000 ms, which is under the 300000 ms
     * interval, so no ad is due.
     */
    private static boolean appOpenAdDue() {
        long last = AppOpenAdState.getLastShownAtElapsedRealtime();
        return last == 0 || SystemClock.elapsedRealtime() - last >= APP_OPEN_AD_INTERVAL_MS;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A return to the app shows the preloaded app-open ad. On the very first start
        // settingsReady is still false, so onSettingsReady handles the ad instead.
        if (settingsReady && appOpenAdDue()) adsManager.showAppOpenAd(adsPref.isGlobalAdsEnabled());
    }

    /**
     * Opens ActivityOta for a published release newer than this build, unless it is an optional
     * one that was dismissed in this process. This screen finishes; ActivityOta reopens it when
     * the user goes on without updating.
     */
    private void checkForUpdate() {
        // Reads the stored copy, not the live answer, so an update is also offered offline.
        // Example: a stored versionCode of 20261211 is above this build's 20261210 and is offered;
        // an equal one is not.
        CallbackSettings saved = new Gson().fromJson(sharedPref.getRemoteConfigJson(), CallbackSettings.class);
        if (saved == null || saved.ota == null || saved.ota.versionCode <= VERSION_CODE) return;
        // A mandatory release is offered even if the user dismissed that same version before.
        if (!saved.ota.mandatory && saved.ota.versionCode == dismissedOptionalVersionCode) return;
        Intent intent = new Intent(this, ActivityOta.class);
        intent.putExtra("fromStartup", true);
        intent.putExtra("mandatory", saved.ota.mandatory);
        // The release travels to ActivityOta as JSON, next to the mandatory and fromStartup flags.
        intent.putExtra("otaJson", new Gson().toJson(saved.ota));
        startActivity(intent);
        finish();
    }

    // ---- stations

    /**
     * Plays the tapped station. The service plays from Constant.item_radio, so the tapped list,
     * without the loading row (a null) at its end, becomes that list and next and previous walk
     * through it.
     */
    public void onItemRadioClick(ArrayList<Radio> list, int position, View view) {
        // Compares by identity. When the tapped list already is Constant.item_radio, clearing it
        // would empty the very list being copied, so it is left as it is.
        if (list != Constant.item_radio) {
            Constant.item_radio.clear();
            for (Radio radio : list) {
                if (radio != null) Constant.item_radio.add(radio);
            }
        }
        // position indexes the tapped list. Only a trailing null is dropped, so the index still
        // points at the same station in the copy.
        playRadio(position);
        adsManager.showInterstitialAd();
    }

    private void playRadio(int position) {
        // The position is stored for the service's next and previous actions before the service is
        // asked to play.
        Constant.position = position;
        Radio radio = Constant.item_radio.get(position);
        // Makes this screen the service's context again before a new station is set up.
        RadioPlayerService.initialize(this);
        RadioPlayerService.createInstance().initializeRadio(this, radio);
        // The saved station and position are what autoStartLastRadioIfNeeded finds on a later
        // start.
        sharedPref.saveLastRadio(radio);
        sharedPref.setCurrentRadioPosition(position);
        sendPlayerAction(RadioPlayerService.ACTION_PLAY);
        // The mini player is filled at once from the list entry. The image lives at the server's
        // base URL plus "/upload/" plus the file name.
        updatePlayerView(radio.radio_name, radio.category_name, sharedPref.getBaseUrl() + "/upload/" + radio.radio_image);
    }

    private void sendPlayerAction(String action) {
        Intent intent = new Intent(this, RadioPlayerService.class).setAction(action);
        // Stop uses a plain startService. All other actions use startForegroundService, which
        // requires the service to enter the foreground shortly after it starts.
        if (RadioPlayerService.ACTION_STOP.equals(action)) {
            startService(intent);
        } else {
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With the startup action "last station", plays the saved station once per screen, unless
     * the player is already playing. Called on every outcome of FragmentRadio's first page.
     */
    public void autoStartLastRadioIfNeeded() {
        if (autoStartChecked) return;
        // The flag is set before any check, so the calls that arrive after the first one return at
        // once, even when the startup action is not "last station".
        autoStartChecked = true;
        if (sharedPref.getStartupAction() != SharedPref.STARTUP_ACTION_LAST_STATION || !sharedPref.hasLastRadio()) return;
        RadioPlayerService service = RadioPlayerService.getInstance();
        // A station that is already playing is not restarted.
        if (service != null && service.isPlaying()) return;
        Radio last = sharedPref.getLastRadio();
        int position = -1;
        // Linear search by radio_id; the last match wins. If the saved station is not in the list,
        // it is appended so playRadio has an index. For example, with 10 stations it lands at
        // index 10.
        for (int i = 0; i < Constant.item_radio.size(); i++) {
            if (last.radio_id.equals(Constant.item_radio.get(i).radio_id)) position = i;
        }
        if (position < 0) {
            Constant.item_radio.add(last);
            position = Constant.item_radio.size() - 1;
        }
        playRadio(position);
    }

    /**
     * Shows the playing station in the players again, with the details FragmentRadio has just
     * merged in.
     */
    public void restoreCurrentStationUi() {
        RadioPlayerService service = RadioPlayerService.getInstance();
        // Without a service or a playing station there is nothing to restore, and the players keep
        // their current state.
        Radio radio = service == null ? null : service.getPlayingRadioStation();
        if (radio == null) return;
        for (Radio station : Constant.item_radio) {
            // Each list entry with the playing station's id hands its newer details to the
            // service.
            if (station != null && radio.radio_id.equals(station.radio_id)) service.refreshPlayingStationDetails(station);
        }
        updatePlayerView(radio.radio_name, radio.category_name, sharedPref.getBaseUrl() + "/upload/" + radio.radio_image);
        changePlayPause(service.isPlaying());
        // A recreated screen starts with an empty title, so only a title seen by this instance is
        // shown again.
        if (!currentTrackTitle.isEmpty()) changeSongName(currentTrackTitle);
    }

    public void onStationListArtworkLoaded(String radioId, String artworkUrl, Drawable drawable) {
        RadioPlayerService service = RadioPlayerService.getInstance();
        // Only a BitmapDrawable carries a bitmap the service can use; any other drawable is
        // ignored.
        if (service != null && drawable instanceof BitmapDrawable) {
            service.updateStationArtworkFromCache(((BitmapDrawable) drawable).getBitmap(), radioId);
        }
    }

    public void showSnackBar(String message) {
        // The snackbar sits above the mini player when it is shown, and above the bottom
        // navigation otherwise, so it covers neither.
        Snackbar.make(findViewById(R.id.main_content), message, Snackbar.LENGTH_SHORT)
                .setAnchorView(lytCollapse.getVisibility() == View.VISIBLE ? lytCollapse : navigation)
                .show();
    }

    /**
     * The station options: add or remove the favourite, and share the station.
     */
    public void showBottomSheet(Radio radio) {
        View view = LayoutInflater.from(this).inflate(R.layout.include_bottom_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this, sharedPref.getIsDarkTheme() ? R.style.SheetDialogDark : R.style.SheetDialogLight);
        dialog.setContentView(view);
        DAO dao = AppDatabase.getDb(this).get();
        // The favourite state is read once, when the sheet opens. The button below acts on that
        // snapshot.
        boolean favorite = dao.getRadio(radio.radio_id) != null;
        ((TextView) view.findViewById(R.id.sheet_radio_name)).setText(radio.radio_name);
        ((TextView) view.findViewById(R.id.sheet_category_name)).setText(radio.category_name);
        ((TextView) view.findViewById(R.id.txt_favorite)).setText(favorite ? R.string.favorite_remove : R.string.favorite_add);
        ((ImageView) view.findViewById(R.id.img_favorite)).setImageResource(favorite ? R.drawable.ic_menu_favorite : R.drawable.ic_menu_favorite_outline);
        Glide.with(this).load(sharedPref.getBaseUrl() + "/upload/" + radio.radio_image.replace(" ", "%20"))
                .placeholder(R.drawable.ic_thumbnail).into((ImageView) view.findViewById(R.id.sheet_radio_image));
        view.findViewById(R.id.btn_favorite).setOnClickListener(v -> {
            // Removing uses the id only; adding first stores the two streams and then inserts the
            // row.
            if (favorite) {
                dao.deleteRadio(radio.radio_id);
            } else {
                // The table keeps one url; the low and high streams are restored before it plays.
                sharedPref.saveRadioStreams(radio);
                dao.insertRadio(RadioEntity.entity(radio));
            }
            showSnackBar(getString(favorite ? R.string.favorite_removed : R.string.favorite_added));
            // The genre page shows the favourites, so it reloads them after either change.
            if (fragmentCategory != null) fragmentCategory.refreshFavoriteStations();
            dialog.dismiss();
        });
        // R.java names no share row, so the sheet's second row carries the share action.
        view.findViewById(R.id.btn_report).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_radio_text, radio.radio_name));
            startActivity(Intent.createChooser(share, getString(R.string.share)));
            dialog.dismiss();
        });
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * A genre's stations in a full-screen dialog: loaded from the server, cached per genre, and
     * shown from that cache when the server fails. A tap plays the station.
     */
    public void openCategoryDetail(String cid, String categoryName, String categoryImage, String radioCount) {
        View view = LayoutInflater.from(this).inflate(R.layout.fragment_category_detail, null);
        // A full-screen dialog in the current theme, kept in a field so onDestroy can dismiss it.
        categoryDialog = new Dialog(this, sharedPref.getIsDarkTheme() ? R.style.AppDarkTheme : R.style.AppLightTheme);
        categoryDialog.setContentView(view);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(categoryName);
        view.findViewById(R.id.btn_back).setOnClickListener(v -> categoryDialog.dismiss());
        // FragmentCategory pauses while its genre is open, and resumes (restoring its focus) when it closes.
        getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragmentCategory, Lifecycle.State.STARTED).commitNow();
        // commitAllowingStateLoss is used because the dialog can also be dismissed from onDestroy,
        // after the state is saved, when a plain commit would throw.
        categoryDialog.setOnDismissListener(d -> getSupportFragmentManager().beginTransaction()
                .setMaxLifecycle(fragmentCategory, Lifecycle.State.RESUMED).commitAllowingStateLoss());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Three columns with the grid home layout, otherwise one.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(sharedPref.isHomeGridLayout() ? 3 : 1, StaggeredGridLayoutManager.VERTICAL));
        ArrayList<Radio> items = new ArrayList<>();
        AdapterRadio adapter = new AdapterRadio(this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        // items is the same list the adapter was given. A tap hands it to onItemRadioClick, which
        // copies it into Constant.item_radio so next and previous stay inside the genre.
        adapter.setOnItemClickListener((v, radio, position) -> onItemRadioClick(items, position, v));
        adapter.setOnItemOverflowClickListener((v, radio, position) -> showBottomSheet(radio));
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeRefreshLayout);
        // One loader serves the swipe gesture, the retry button and the first load.
        Runnable load = () -> loadCategoryRadios(cid, view, adapter, items);
        swipe.setOnRefreshListener(load::run);
        view.findViewById(R.id.failed_retry).setOnClickListener(v -> load.run());
        adsManager.loadInterstitialAd(adsPref.isGlobalAdsEnabled(), adsPref.getInterstitialAdInterval(), true);
        categoryDialog.show();
        // The first load runs after the dialog is shown, so its refresh indicator is visible.
        load.run();
    }

    private void loadCategoryRadios(String cid, View view, AdapterRadio adapter, ArrayList<Radio> items) {
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        RestAdapter.createAPI(sharedPref.getBaseUrl()).getCategoryRadios(cid, "YOUR_REST_API_KEY").enqueue(new Callback<CallbackRadio>() {
            @Override
            public void onResponse(Call<CallbackRadio> call, Response<CallbackRadio> response) {
                CallbackRadio resp = response.body();
                // An answer that is not "ok" is treated like a network failure and falls back to
                // the cache.
                if (resp != null && "ok".equals(resp.status)) {
                    // Each genre's last good answer is cached under its cid for later failures.
                    sharedPref.saveCategoryDetailCache(cid, new Gson().toJson(resp));
                    showCategoryRadios(view, adapter, items, resp);
                } else {
                    // The fallback path does not read the throwable, so null is passed.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<CallbackRadio> call, Throwable t) {
                String cache = sharedPref.getCategoryDetailCache(cid);
                // An empty cache gives null, which showCategoryRadios turns into the failed view.
                showCategoryRadios(view, adapter, items, cache.isEmpty() ? null : new Gson().fromJson(cache, CallbackRadio.class));
            }
        });
    }

    /**
     * Shows a genre's answer, or the failed view when there is neither an answer nor a cache.
     */
    private void showCategoryRadios(View view, AdapterRadio adapter, ArrayList<Radio> items, CallbackRadio resp) {
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
        // The list is cleared first, so a second load replaces the rows instead of appending to
        // them.
        adapter.resetListData();
        if (resp != null) adapter.insertData(resp.posts);
        view.findViewById(R.id.lyt_failed).setVisibility(resp == null ? View.VISIBLE : View.GONE);
        // An answer with no posts, cached or live, shows the no-item view rather than the failed
        // view.
        view.findViewById(R.id.lyt_no_item).setVisibility(resp != null && items.isEmpty() ? View.VISIBLE : View.GONE);
        if (resp == null) ((TextView) view.findViewById(R.id.failed_message)).setText(R.string.failed_text);
        if (resp != null && items.isEmpty()) ((TextView) view.findViewById(R.id.no_item_message)).setText(R.string.no_data_found);
    }

    // ---- the player, driven by RadioPlayerService

    private void initPlayerViews() {
        lytCollapse = findViewById(R.id.lyt_collapse);
        lytPlayerExpand = findViewById(R.id.lyt_player_expand);
        lytSongSeekBar = findViewById(R.id.lyt_song_seek_bar);
        lytQualitySelector = findViewById(R.id.lyt_quality_selector);
        lytBackgroundBlur = findViewById(R.id.lyt_background_blur);
        lytPlayerBackgroundContainer = findViewById(R.id.lyt_player_background_container);
        imgRadioSmall = findViewById(R.id.img_radio_small);
        imgAlbumArtSmall = findViewById(R.id.img_album_art_small);
        imgRadioLarge = findViewById(R.id.img_radio_large);
        imgAlbumArtLarge = findViewById(R.id.img_album_art_large);
        imgMusicBackground = findViewById(R.id.img_music_background);
        imgPlayerPlay = findViewById(R.id.img_player_play);
        imgFavorite = findViewById(R.id.img_favorite);
        fabPlay = findViewById(R.id.fab_play);
        progressBar = findViewById(R.id.progress_bar);
        progressBarCollapse = findViewById(R.id.progress_bar_collapse);
        txtRadioName = findViewById(R.id.txt_radio_name);
        txtMetadata = findViewById(R.id.txt_metadata);
        txtRadioNameExpand = findViewById(R.id.txt_radio_name_expand);
        txtMetadataExpand = findViewById(R.id.txt_metadata_expand);
        txtQualityName = findViewById(R.id.txt_quality_name);
        txtSongDuration = findViewById(R.id.txt_song_duration);

        // Tapping the mini player opens the full player. img_collapse closes it again.
        lytCollapse.setOnClickListener(v -> setPlayerExpanded(true));
        findViewById(R.id.img_collapse).setOnClickListener(v -> setPlayerExpanded(false));
        // The mini and full player buttons share these listeners. Every one sends an action to the
        // service, and the views change only when the service calls back.
        View.OnClickListener toggle = v -> sendPlayerAction(RadioPlayerService.ACTION_TOGGLE);
        View.OnClickListener next = v -> sendPlayerAction(RadioPlayerService.ACTION_NEXT);
        View.OnClickListener previous = v -> sendPlayerAction(RadioPlayerService.ACTION_PREVIOUS);
        imgPlayerPlay.setOnClickListener(toggle);
        fabPlay.setOnClickListener(toggle);
        findViewById(R.id.img_player_next).setOnClickListener(next);
        findViewById(R.id.img_next_expand).setOnClickListener(next);
        findViewById(R.id.img_player_previous).setOnClickListener(previous);
        findViewById(R.id.img_previous_expand).setOnClickListener(previous);
        findViewById(R.id.btn_close).setOnClickListener(v -> closePlayer());
        txtTimerPlayer = findViewById(R.id.txt_timer_player);
        findViewById(R.id.img_timer).setOnClickListener(v -> showSleepTimerDialog());
        // The overflow does nothing while the service holds no station.
        findViewById(R.id.img_player_overflow).setOnClickListener(v -> {
            if (playingStation() != null) showBottomSheet(playingStation());
        });
        lytQualitySelector.setOnClickListener(v -> toggleQuality());
        imgFavorite.setOnClickListener(v -> likeCurrentTrack());
        // The full player's focusable controls, handed over for D-pad moves in dispatchKeyEvent.
        playerFocus = new TvPlayerFocus(findViewById(R.id.img_collapse), (ViewGroup) lytQualitySelector,
                findViewById(R.id.img_player_overflow), findViewById(R.id.img_timer), findViewById(R.id.img_previous_expand),
                fabPlay, findViewById(R.id.img_next_expand), imgFavorite, findViewById(R.id.seek_bar_song));
    }

    /**
     * Stops playback and hides the players, as the player's close button does.
     */
    private void closePlayer() {
        // Also used when the sleep timer ends. Playback stops first, then the full and mini
        // players are hidden.
        sendPlayerAction(RadioPlayerService.ACTION_STOP);
        setPlayerExpanded(false);
        lytCollapse.setVisibility(View.GONE);
    }

    private void setPlayerExpanded(boolean expanded) {
        lytPlayerExpand.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // On expanding, focus is moved into the player so D-pad users land on its controls.
        if (expanded) playerFocus.enter();
    }

    /**
     * Switches between the low and the high stream and restarts the station on the new one.
     */
    private void toggleQuality() {
        // The flip is stored first, so the play action below restarts the station on the new
        // stream.
        boolean low = !sharedPref.isLowQualityEnabled();
        sharedPref.setLowQualityEnabled(low);
        updateQualityView();
        showSnackBar(getString(low ? R.string.quality_selected_data_saving : R.string.quality_selected_high));
        // With no station list there is nothing to replay, so only the preference and the label
        // change.
        if (!Constant.item_radio.isEmpty()) sendPlayerAction(RadioPlayerService.ACTION_PLAY);
    }

    /**
     * The station the player service holds, or null without a service.
     */
    private static Radio playingStation() {
        RadioPlayerService service = RadioPlayerService.getInstance();
        return service == null ? null : service.getPlayingRadioStation();
    }

    private void updateQualityView() {
        Radio radio = playingStation();
        // The selector is shown only when the server enables dual quality and the playing station
        // has both a low and a high URL.
        boolean dual = sharedPref.isDualQualityEnabled() && radio != null
                && !radio.radio_url_low.isEmpty() && !radio.radio_url_high.isEmpty();
        lytQualitySelector.setVisibility(dual ? View.VISIBLE : View.GONE);
        if (dual) {
            String name = sharedPref.isLowQualityEnabled() ? radio.radio_quality_low_name : radio.radio_quality_high_name;
            // A blank quality name from the server falls back to the generic low or high label.
            txtQualityName.setText(name.isEmpty() ? getString(sharedPref.isLowQualityEnabled() ? R.string.quality_low : R.string.quality_high) : name);
        }
    }

    /**
     * Adds the playing "Artist - Title" to the collection.
     */
    private void likeCurrentTrack() {
        Radio radio = playingStation();
        CollectionTrack track = trackOf(currentTrackTitle, radio == null ? "" : radio.radio_name);
        // The collection page is refreshed only when a track was actually added. The star is
        // updated either way.
        if (sharedPref.addCollectionTrack(track)) {
            if (fragmentCollection != null) fragmentCollection.refreshContent();
        }
        updateLikeView();
    }

    private static CollectionTrack trackOf(String title, String station) {
        // Split at the first " - " only. Example: "Artist - Song - Live" gives the artist "Artist"
        // and the title "Song - Live"; "Jingle" gives an empty artist and the title "Jingle".
        String[] parts = title.split(" - ", 2);
        return new CollectionTrack(parts.length == 2 ? parts[0].trim() : "", parts.length == 2 ? parts[1].trim() : title, station, System.currentTimeMillis());
    }

    private void updateLikeView() {
        // The station name is read from the mini player's text, not from the service.
        boolean saved = sharedPref.isCollectionTrackSaved(trackOf(currentTrackTitle, txtRadioName.getText().toString()));
        imgFavorite.setImageResource(saved ? R.drawable.ic_star_white : R.drawable.ic_star_outline);
    }

    public void setBuffer(boolean buffering) {
        // The buffering state is also kept in Constant for code outside this screen.
        Constant.progressVisibility = buffering;
        progressBar.setVisibility(buffering ? View.VISIBLE : View.GONE);
        progressBarCollapse.setVisibility(buffering ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the play button's space, so the layout does not shift while the spinner
        // is shown.
        imgPlayerPlay.setVisibility(buffering ? View.INVISIBLE : View.VISIBLE);
    }

    public void changePlayPause(Boolean play) {
        // A null is treated as not playing.
        boolean playing = Boolean.TRUE.equals(play);
        imgPlayerPlay.setImageResource(playing ? R.drawable.ic_pause_black : R.drawable.ic_play_black);
        fabPlay.setImageResource(playing ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow_white);
    }

    private final Runnable seekBarTick = new Runnable() {
        @Override
        public void run() {
            // Without a player the ticker stops and does not post itself again.
            if (Constant.exoPlayer == null) return;
            // Milliseconds are cut to whole seconds. Example: 125000 ms shows as "2:05".
            long seconds = Constant.exoPlayer.getCurrentPosition() / 1000;
            txtSongDuration.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Shows how long the stream has been playing, refreshed every second.
     */
    public void seekBarUpdate() {
        lytSongSeekBar.setVisibility(View.VISIBLE);
        // Any pending tick is removed first, so repeated calls never run two tickers at once.
        handler.removeCallbacks(seekBarTick);
        seekBarTick.run();
    }

    public void hideSeekBar() {
        handler.removeCallbacks(seekBarTick);
        lytSongSeekBar.setVisibility(View.GONE);
    }

    public void resetPlayerBackgroundForNewStation() {
        // The old station's cover is cleared, so the new station does not show it before its own
        // image loads.
        imgMusicBackground.setImageDrawable(null);
        applyPlayerBackgroundEffect();
    }

    public void updatePlayerView(String radioName, String categoryName, String imageUrl) {
        lytCollapse.setVisibility(View.VISIBLE);
        txtRadioName.setText(radioName);
        txtRadioNameExpand.setText(radioName);
        txtMetadata.setText(categoryName);
        txtMetadataExpand.setText(categoryName);
        // Spaces in the file name are encoded as %20 before the URL is loaded.
        String url = imageUrl.replace(" ", "%20");
        Glide.with(this).load(url).placeholder(R.drawable.ic_thumbnail).into(imgRadioSmall);
        Glide.with(this).load(url).placeholder(R.drawable.ic_thumbnail).into(imgRadioLarge);
        // The background has no placeholder, so it stays empty until the image loads.
        Glide.with(this).load(url).into(imgMusicBackground);
        updateQualityView();
    }

    public void updateView(String radioId) {
        // Refreshes the quality selector and the like star for the station that now plays.
        updateQualityView();
        updateLikeView();
    }

    public void changeSongName(String title) {
        // A null title becomes an empty one, so the like and restore code never sees null.
        currentTrackTitle = title == null ? "" : title;
        // The service compares the next stream title with the one shown.
        Constant.metadata = currentTrackTitle;
        txtMetadata.setText(currentTrackTitle);
        txtMetadataExpand.setText(currentTrackTitle);
        updateLikeView();
    }

    public void resetTrackAlbumArt() {
        imgAlbumArtSmall.setImageDrawable(null);
        imgAlbumArtLarge.setImageDrawable(null);
        // Resetting also switches the players back to the station image.
        showImageAlbumArt(false);
    }

    /**
     * Album art and station image exchange places, so exactly one of each pair is shown.
     */
    public void showImageAlbumArt(boolean show) {
        imgAlbumArtSmall.setVisibility(show ? View.VISIBLE : View.GONE);
        imgAlbumArtLarge.setVisibility(show ? View.VISIBLE : View.GONE);
        imgRadioSmall.setVisibility(show ? View.GONE : View.VISIBLE);
        imgRadioLarge.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void changeAlbumArt(String url) {
        Glide.with(this).load(url).into(imgAlbumArtSmall);
        Glide.with(this).load(url).into(imgAlbumArtLarge);
        Glide.with(this).load(url).into(imgMusicBackground);
    }

    /**
     * The full player's background: the blurred cover, a gradient of the theme's colours, or one
     * plain colour.
     */
    public void applyPlayerBackgroundEffect() {
        int effect = sharedPref.getPlayerBackgroundEffect();
        // Only the blur effect shows the cover image and its blur layer. Any effect other than
        // gradient falls back to a plain theme colour.
        boolean cover = effect == SharedPref.PLAYER_BACKGROUND_BLUR;
        imgMusicBackground.setVisibility(cover ? View.VISIBLE : View.GONE);
        lytBackgroundBlur.setVisibility(cover ? View.VISIBLE : View.GONE);
        lytPlayerBackgroundContainer.setBackground(effect == SharedPref.PLAYER_BACKGROUND_GRADIENT
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{sharedPref.getFirstColor(), sharedPref.getSecondColor()})
                : new ColorDrawable(ContextCompat.getColor(this, sharedPref.getIsDarkTheme() ? R.color.color_dark_background : R.color.color_light_background)));
    }

    // ---- sleep timer

    private long sleepTimerEnd() {
        // 0 means that no timer is set.
        return getSharedPreferences(TIMER_PREFS, MODE_PRIVATE).getLong(TIMER_END, 0);
    }

    /**
     * Stores the timer's end, or removes it for 0, and shows the time left.
     */
    private void setSleepTimer(long end) {
        SharedPreferences.Editor editor = getSharedPreferences(TIMER_PREFS, MODE_PRIVATE).edit();
        (end > 0 ? editor.putLong(TIMER_END, end) : editor.remove(TIMER_END)).apply();
        // Runs the tick at once, so the player shows the new time left, or hides it when the timer
        // is cleared.
        sleepTimerTick.run();
    }

    /**
     * Counts the stored end down every second in the player and in the open timer dialog; at the
     * end, playback stops as the close button stops it. A recreated screen starts counting again
     * from the stored end.
     */
    private final Runnable sleepTimerTick = new Runnable() {
        @Override
        public void run() {
            // Any pending tick is removed first. The tick is started from several places, and this
            // keeps only one running.
            handler.removeCallbacks(this);
            long end = sleepTimerEnd();
            // Rounds up to whole seconds. Example: 1500 ms left gives 2, and 1 ms gives 1. At 0
            // ms, or a few hundred ms past the end, it gives 0, and later the result goes
            // negative, so the end is always caught.
            long seconds = (end - System.currentTimeMillis() + 999) / 1000;
            txtTimerPlayer.setVisibility(end > 0 ? View.VISIBLE : View.GONE);
            // At the end the dialog is closed and the stored end removed before playback stops.
            // setSleepTimer(0) runs the tick again, which then only hides the text.
            if (end > 0 && seconds <= 0) {
                if (timerDialog != null) timerDialog.dismiss();
                setSleepTimer(0);
                closePlayer();
            } else if (end > 0) {
                // Minutes are not rolled into hours. Example: 90 minutes left shows as "90:00".
                String left = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
                txtTimerPlayer.setText(left);
                // Only the layout for a running timer has txt_timer, so the selection layout gets
                // no countdown.
                TextView dialogLeft = timerDialog == null ? null : timerDialog.findViewById(R.id.txt_timer);
                if (dialogLeft != null) dialogLeft.setText(left);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private static int sleepMinutes(SeekBar seekBar) {
        // Seek bar steps of 5 minutes. Progress 0 is 5 minutes, and 5 is 30 minutes.
        return (seekBar.getProgress() + 1) * 5;
    }

    /**
     * The sleep-timer dialog: minutes chosen on the seek bar, then set or cancel; while a timer
     * runs, the time left, with stop.
     */
    private void showSleepTimerDialog() {
        boolean running = sleepTimerEnd() > 0;
        Dialog dialog = new Dialog(this);
        // Each opening replaces the kept dialog, so the tick and onDestroy always address the
        // newest one.
        timerDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A running timer gets the countdown and stop layout; otherwise the selection layout.
        dialog.setContentView(running ? R.layout.lyt_dialog_time : R.layout.lyt_dialog_select_time);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.lyt_dialog_timer).setBackgroundResource(sharedPref.getIsDarkTheme() ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_default);
        dialog.findViewById(R.id.btn_cancel_timer).setOnClickListener(v -> dialog.dismiss());
        if (running) {
            dialog.findViewById(R.id.btn_stop_timer).setOnClickListener(v -> {
                dialog.dismiss();
                // The dialog is closed before the timer is cleared, so the tick that setSleepTimer
                // runs finds nothing left to update.
                setSleepTimer(0);
            });
        } else {
            SeekBar seekBar = dialog.findViewById(R.id.seek_bar_timer);
            TextView minutes = dialog.findViewById(R.id.txt_minutes);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    minutes.setText(sleepMinutes(bar) + " " + getString(R.string.min));
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // 30 minutes to begin with
            seekBar.setProgress(5);
            dialog.findViewById(R.id.btn_set_timer).setOnClickListener(v -> {
                dialog.dismiss();
                // The end is stored as wall-clock time. Example: 30 minutes is now plus 1800000
                // ms.
                setSleepTimer(System.currentTimeMillis() + sleepMinutes(seekBar) * 60_000L);
            });
        }
        dialog.show();
        DpadFocusHelper.prepareDialog(dialog);
        // Fills the newly shown dialog with the time left at once, instead of after a second.
        sleepTimerTick.run();
    }

    // ---- leaving

    private void initExitDialog() {
        // The exit panel is part of this layout, not a Dialog; it is shown and hidden through its
        // visibility.
        lytExitDialog = findViewById(R.id.lyt_dialog_exit);
        // The card in the theme's colours; the dim layer around it stays as the layout has it.
        lytExitDialog.findViewById(R.id.lyt_panel_dialog).setBackgroundResource(sharedPref.getIsDarkTheme() ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_default);
        lytExitDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> lytExitDialog.setVisibility(View.GONE));
        lytExitDialog.findViewById(R.id.btn_minimize).setOnClickListener(v -> {
            lytExitDialog.setVisibility(View.GONE);
            // Minimise only moves the task to the back, so playback goes on.
            moveTaskToBack(true);
        });
        lytExitDialog.findViewById(R.id.btn_exit).setOnClickListener(v -> {
            // Exit clears the timer and sends the service its shutdown action, then finishes every
            // activity of the task.
            setSleepTimer(0);
            startService(new Intent(this, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_SHUTDOWN));
            finishAffinity();
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost thing first: the exit panel, then the full player, then a page
        // other than stations. Only on the stations page does it open the exit panel.
        if (lytExitDialog.getVisibility() == View.VISIBLE) {
            lytExitDialog.setVisibility(View.GONE);
        } else if (lytPlayerExpand.getVisibility() == View.VISIBLE) {
            setPlayerExpanded(false);
        } else if (activeFragment != fragmentRadio) {
            navigation.setSelectedItemId(R.id.navigation_home);
        } else {
            lytExitDialog.setVisibility(View.VISIBLE);
            // The exit panel's native ad is loaded each time the panel is opened.
            adsManager.loadNativeAd(true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focused = getCurrentFocus();
        // Only key-down events in the expanded player, while its own control has focus, are
        // offered to playerFocus. An event it does not move focus for goes on to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && lytPlayerExpand.getVisibility() == View.VISIBLE && focused != null
                && playerFocus.owns(focused) && playerFocus.move(focused, event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A promo code entered meanwhile, or one that has run out, hides or brings back the ads;
        // an interstitial shown meanwhile is replaced by a new one.
        if (settingsReady) {
            // Skipped before the settings are ready, because onSettingsReady does the first load
            // itself.
            adsManager.loadBannerAd(adsPref.isGlobalAdsEnabled());
            adsManager.loadInterstitialAd(adsPref.isGlobalAdsEnabled(), adsPref.getInterstitialAdInterval());
        }
    }

    @Override
    protected void onDestroy() {
        // Removes both tickers, so neither touches views after destruction. The dialogs are
        // dismissed so their windows do not outlive the activity.
        handler.removeCallbacksAndMessages(null);
        if (categoryDialog != null) categoryDialog.dismiss();
        if (timerDialog != null) timerDialog.dismiss();
        adsManager.destroyBannerAd();
        super.onDestroy();
    }
}
