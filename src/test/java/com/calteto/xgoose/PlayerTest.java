package com.calteto.xgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.services.RadioPlayerService;
import com.calteto.xgoose.utils.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through MainActivity and RadioPlayerService: play, titles and art, controls, stream loss, quality, collection, sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * These are the names of the list's first three rows. Each is paired by index with the SLUGS
     * entry that starts its /stream/ path.
     */
    private static final String[] NAMES = {"Granite Rock Radio", "Riverside Classic Rock", "Indie Wave"};
    private static final String[] SLUGS = {"granite-rock", "riverside-classics", "indie-wave"};
    /**
     * This is null until the first tap. JUnit makes a new instance for each test, so each test
     * launches afresh.
     */
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** Launches MainActivity on the stand-in once, taps the station list's row and waits until it plays. */
    private void play(int row) throws Exception {
        tap(row);
        expectPlaying(row);
    }

    private void tap(int row) throws Exception {
        if (activity == null) {
            Host.start(Host.DATA);
            activity = MainActivityTest.launch();
        }
        RecyclerView list = MainActivityTest.page(activity, "radio").findViewById(R.id.recyclerView);
        // scrollToPosition only asks for a layout; the row's view holder exists once the looper
        // has run, hence the wait below.
        list.scrollToPosition(row);
        assertTrue(Host.runUntil(() -> list.findViewHolderForAdapterPosition(row) != null, 20000));
        // the list takes one tap a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The main looper's clock has moved a second past any earlier tap, so this click is taken
        // rather than ignored.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** The service plays the station at row of the list, from its stream, and the player shows it. */
    private void expectPlaying(int row) throws Exception {
        assertTrue(NAMES[row], Host.runUntil(() -> Constant.position == row && playing()
                && Host.server.lastStreamPath().startsWith("/stream/" + SLUGS[row]), 20000));
        assertEquals(NAMES[row], shown(R.id.txt_radio_name));
        // The service's own playing station must match too, not only the screen.
        assertEquals(NAMES[row], RadioPlayerService.getInstance().getPlayingRadioStation().radio_name);
    }

    private static boolean playing() {
        // Host.service is checked first because state() dereferences Host.service.get().
        return Host.service != null && Constant.exoPlayer != null && Constant.exoPlayer.isPlaying()
                && state() == PlaybackStateCompat.STATE_PLAYING;
    }

    private static boolean paused() {
        // Paused means playWhenReady is off and the session reports STATE_PAUSED while the service
        // still exists.
        return Host.service != null && !Constant.exoPlayer.getPlayWhenReady() && state() == PlaybackStateCompat.STATE_PAUSED;
    }

    private static boolean stopped() {
        // Stopped means Host.idle has destroyed the self-stopped service and cleared its
        // controller, the static player and instance are gone, and no notification is left.
        return Host.service == null && Constant.exoPlayer == null && RadioPlayerService.getInstance() == null
                && notifications().getActiveNotifications().length == 0;
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // Id 1 is the foreground notification id asserted in the first test.
        return shadowOf(notifications()).getNotification(1);
    }

    /** Fires the notification action titled so, as the system does on a tap. */
    private static void tapNotification(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            // Every action with a matching title is sent. Whatever its intent targets runs once
            // the looper is pumped by the next wait.
            if (action.title.toString().equals(title)) action.actionIntent.send();
        }
    }

    private static MediaSessionCompat session() throws Exception {
        // The session is private to the service, so it is read by reflection from the live service
        // instance.
        Field field = RadioPlayerService.class.getDeclaredField("mediaSessionCompat");
        field.setAccessible(true);
        return (MediaSessionCompat) field.get(Host.service.get());
    }

    private static int state() {
        try {
            // A controller on the session's token reads the state the service last published. The
            // value -1 for no state matches no STATE_ constant.
            PlaybackStateCompat state = new MediaControllerCompat(Host.service.get(), session().getSessionToken()).getPlaybackState();
            return state == null ? -1 : state.getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The callback the service gave its media session. Robolectric has no system side that carries
     * a controller's transport controls to the session, so the test calls it as that side would.
     */
    private static MediaSessionCompat.Callback sessionCallback() throws Exception {
        // mImpl is the support library's private session implementation. Its getCallback returns
        // the callback the service set.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method getCallback = impl.get(session()).getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(impl.get(session()));
    }

    private static Intent mediaButton(int action, int keyCode) {
        // The same intent shape is used both for ordered broadcasts and for the session callback's
        // media button event.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    /** A key's press as the system broadcasts it: its down half, then its up half. */
    private void press(int keyCode) throws Exception {
        // The 10 ms idle after each half lets the down half's effect run before the up half
        // arrives.
        activity.sendOrderedBroadcast(mediaButton(KeyEvent.ACTION_DOWN, keyCode), null);
        Host.idle(10);
        activity.sendOrderedBroadcast(mediaButton(KeyEvent.ACTION_UP, keyCode), null);
        Host.idle(10);
    }

    /**
     * This works like Runnable but may throw checked exceptions, so the reflective session calls
     * fit in lambdas.
     */
    private interface Control {
        void run() throws Exception;
    }

    /** Next, previous, pause and resume, then stop, from one control surface. */
    private void controls(Control next, Control previous, Control toggle, Control stop) throws Exception {
        // Row 0, then next to row 1 and previous back to row 0, checks both directions without
        // wrapping. The toggle runs twice: the first must pause and the second must resume the
        // same station.
        play(0);
        next.run();
        expectPlaying(1);
        previous.run();
        expectPlaying(0);
        toggle.run();
        assertTrue(Host.runUntil(PlayerTest::paused, 20000));
        toggle.run();
        expectPlaying(0);
        stop.run();
        // stopped() is awaited because the service is destroyed only after Host.idle sees that it
        // stopped itself.
        assertTrue(Host.runUntil(PlayerTest::stopped, 20000));
    }

    @Test
    public void aTappedStationPlaysAndShowsItsTitleAndAlbumArt() throws Exception {
        play(0);
        // Host.service was set by play through Host.idle.
        assertEquals(1, shadowOf(Host.service.get()).getLastForegroundNotificationId());
        Notification notification = notification();
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) actions.add(action.title.toString());
        // These are the titles while playing. While paused, the middle action is titled "Play",
        // which the notification pass of the controls test relies on.
        assertEquals(Arrays.asList("previous", "pause", "next", "close"), actions);
        assertEquals(NAMES[0], notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_collapse).getVisibility());

        // the stand-in's ICY title, then its album art looked up by that title
        assertTrue(Host.runUntil(() -> shown(R.id.txt_metadata).contains(" - ")
                && activity.findViewById(R.id.img_album_art_small).getVisibility() == View.VISIBLE, 20000));
        String title = shown(R.id.txt_metadata);
        assertEquals(title, shown(R.id.txt_metadata_expand));
        // The request log is the failure message. The /search request is the art lookup made with
        // the ICY title.
        assertTrue(Host.server.requests().toString(), Host.server.requests().stream().anyMatch(r -> r.startsWith("GET /search?")));
        assertTrue(Host.runUntil(() -> Host.server.requests().stream().anyMatch(r -> r.startsWith("GET /art/")), 20000));
        // The notification text may catch up with the on-screen title later, hence a wait rather
        // than a plain check.
        assertTrue(Host.runUntil(() -> shown(R.id.txt_metadata).equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 20000));

        // the service keeps the device awake while it plays on, past a minute
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // The wake lock is private, so it is read by reflection. It must still be held after the
        // clock moved two minutes.
        Field wakeLock = RadioPlayerService.class.getDeclaredField("mWakeLock");
        wakeLock.setAccessible(true);
        assertTrue(((PowerManager.WakeLock) wakeLock.get(Host.service.get())).isHeld());
    }

    @Test
    public void theControlsOfThePlayerTheNotificationTheSessionAndTheMediaButtonReachThePlayer() throws Exception {
        // This first pass uses the screen: next from the mini player, previous from the expanded
        // player, the play button, and close. Afterwards the mini player must be gone.
        controls(() -> activity.findViewById(R.id.img_player_next).performClick(),
                () -> activity.findViewById(R.id.img_previous_expand).performClick(),
                () -> activity.findViewById(R.id.img_player_play).performClick(),
                () -> activity.findViewById(R.id.btn_close).performClick());
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_collapse).getVisibility());

        // Each pass begins with play(0) on the launched activity, which restarts the playback that
        // the previous pass stopped.
        controls(() -> tapNotification("next"), () -> tapNotification("previous"),
                () -> tapNotification(paused() ? "Play" : "pause"), () -> tapNotification("close"));

        // The session pass calls the service's callback directly. Play/pause arrives as an
        // ACTION_UP media button event.
        controls(() -> sessionCallback().onSkipToNext(), () -> sessionCallback().onSkipToPrevious(),
                () -> sessionCallback().onMediaButtonEvent(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)),
                () -> sessionCallback().onStop());

        // the media button receiver toggles on every key's down half
        play(0);
        // Following that rule, NEXT pauses here instead of moving to row 1, and PLAY then resumes
        // row 0.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(Host.runUntil(PlayerTest::paused, 20000));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        expectPlaying(0);

        // a call pauses and its end resumes; after that a short sound leaves the user's pause alone
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // This is the listener from the service's last focus request, called directly as the
        // system would call it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(Host.runUntil(PlayerTest::paused, 20000));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        expectPlaying(0);
        // The user's own pause comes after focus was regained.
        activity.findViewById(R.id.img_player_play).performClick();
        assertTrue(Host.runUntil(PlayerTest::paused, 20000));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // runUntil returning false means paused() held at every poll for three seconds, so the
        // duck loss did not resume playback.
        assertFalse(Host.runUntil(() -> !paused(), 3000));
    }

    @Test
    public void aCutStreamReconnectsAndTheStreamLossSettingStopsOrMovesOn() throws Exception {
        play(0);
        // This counts the stream GETs so far; a reconnect shows as a higher count.
        long opened = Host.server.requests().stream().filter(r -> r.startsWith("GET /stream/")).count();
        // cutStreams drops the open connections, so playback resumes only if the player opens a
        // new stream request.
        Host.server.cutStreams();
        assertTrue(Host.runUntil(() -> Host.server.requests().stream().filter(r -> r.startsWith("GET /stream/")).count() > opened
                && playing(), 30000));

        SharedPref pref = new SharedPref(activity);
        // A one-second loss delay with the stop action is set before streams go down, so the stop
        // happens well inside the wait.
        pref.setStreamLossDelaySeconds(1);
        pref.setStreamLossAction(SharedPref.STREAM_LOSS_STOP);
        Host.server.setStreamsAvailable(false);
        assertTrue(Host.runUntil(PlayerTest::stopped, 30000));

        Host.server.setStreamsAvailable(true);
        // Streams are back up, so play(0) can tap row 0 again on the same activity.
        play(0);
        pref.setStreamLossAction(SharedPref.STREAM_LOSS_NEXT);
        Host.server.setStreamsAvailable(false);
        // Only the position is awaited, because streams are still down and playing() could not
        // hold.
        assertTrue(Host.runUntil(() -> Constant.position == 1, 30000));
        assertEquals(NAMES[1], shown(R.id.txt_radio_name));
        assertEquals(NAMES[1], RadioPlayerService.getInstance().getPlayingRadioStation().radio_name);
    }

    @Test
    public void playlistAndHlsStationsPlayTheirStreamsWithTitles() throws Exception {
        play(0);
        // an .m3u playlist, HLS with ID3 titles, a .pls playlist
        int[] rows = {4, 6, 7};
        String[] streams = {"/stream/smooth-lounge", "/hls/city-news.m3u8", "/stream/talk-street"};
        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            String stream = streams[i];
            tap(row);
            assertTrue(stream, Host.runUntil(() -> Constant.position == row && playing()
                    && Host.server.lastStreamPath().startsWith(stream) && shown(R.id.txt_metadata).contains(" - "), 30000));
        }
    }

    @Test
    public void choosingLowQualityPlaysTheLowStream() throws Exception {
        play(0);
        View selector = activity.findViewById(R.id.lyt_quality_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        // The stream starts at its 128 kbps variant. One click on the selector must switch to the
        // ?q=low stream and relabel it 64 kbps.
        assertEquals("128 kbps", shown(R.id.txt_quality_name));
        selector.performClick();
        assertTrue(Host.runUntil(() -> Host.server.lastStreamPath().endsWith("?q=low") && playing(), 20000));
        assertEquals("64 kbps", shown(R.id.txt_quality_name));
    }

    @Test
    public void aLikedTrackIsCollectedCopiedAndDeleted() throws Exception {
        play(0);
        View collection = MainActivityTest.page(activity, "collection");
        List<String> liked = new ArrayList<>();
        // Two different titles are liked one after the other. Each is put at index 0, so
        // liked.get(0) is the newer one.
        for (int i = 0; i < 2; i++) {
            // The second condition makes the second pass wait for a title change.
            assertTrue(Host.runUntil(() -> shown(R.id.txt_metadata).contains(" - ") && !liked.contains(shown(R.id.txt_metadata)), 30000));
            liked.add(0, shown(R.id.txt_metadata));
            activity.findViewById(R.id.img_favorite).performClick();
        }
        // the collection's cards, newest first; a card holds the track, its station and date, then delete and copy
        View newest = (View) find(collection, TextView.class, liked.get(0)).getParent();
        // A title's parent is its card, so comparing the two cards' indexes in their parent checks
        // newest-first order.
        View older = (View) find(collection, TextView.class, liked.get(1)).getParent();
        assertTrue(((ViewGroup) newest.getParent()).indexOfChild(newest) < ((ViewGroup) older.getParent()).indexOfChild(older));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The collection-wide copy button copies every track, newest first, joined by a newline.
        find(collection, Button.class, "Копировать всё").performClick();
        assertEquals(liked.get(0) + "\n" + liked.get(1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A card's own copy button copies only that card's track.
        find(older, Button.class, "Копировать").performClick();
        assertEquals(liked.get(1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        find(older, Button.class, "Удалить").performClick();
        // The delete button asks for confirmation. Only the dialog's positive button removes the
        // card and the stored track.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_positive).performClick();
        assertNull(find(collection, TextView.class, liked.get(1)));
        assertNotNull(find(collection, TextView.class, liked.get(0)));
        assertEquals(1, new SharedPref(activity).getCollectionTracks().size());
    }

    @Test
    public void aKilledServiceRestoresItsStationAndShutdownEndsPlayback() throws Exception {
        play(2);
        // the system kills the service without a stop, then restarts the sticky service with no intent
        Host.service.destroy();
        // A controller built without an intent plays the system's re-creation of the service. The
        // playlist is cleared, so the station must come back from what the service saved.
        Host.service = Robolectric.buildService(RadioPlayerService.class).create();
        Constant.item_radio.clear();
        // A null intent is what a sticky restart delivers. The service must return START_STICKY
        // and reopen row 2's stream.
        assertEquals(Service.START_STICKY, Host.service.get().onStartCommand(null, 0, 1));
        assertTrue(Host.runUntil(() -> playing() && Host.server.lastStreamPath().startsWith("/stream/" + SLUGS[2]), 20000));
        // The restored list starts with the restored station at index 0.
        assertEquals(NAMES[2], Constant.item_radio.get(0).radio_name);

        // exit from the screen's exit dialog shuts the service and the player down; nothing is restored after it
        activity.onBackPressed();
        activity.findViewById(R.id.btn_exit).performClick();
        // After exit, the service and the player must be fully torn down.
        assertTrue(Host.runUntil(PlayerTest::stopped, 20000));
        Host.service = Robolectric.buildService(RadioPlayerService.class).create();
        // A fresh service given a null intent now returns START_NOT_STICKY and restores nothing.
        assertEquals(Service.START_NOT_STICKY, Host.service.get().onStartCommand(null, 0, 1));
    }

    @Test
    public void aTapWhileTheNextPageLoadsPlaysOnIntoThatPage() throws Exception {
        // 53 stations: a second page of 3
        Path data = Host.dataCopy();
        StringBuilder more = new StringBuilder();
        // The station-1 line is copied for ids 13 to 53, with its id, slug and name replaced. That
        // makes 12 + 41 = 53 stations, so with 50 per page, page 2 holds 3.
        String first = Files.readAllLines(data.resolve("stations.tsv")).stream().filter(l -> l.startsWith("1\t")).findFirst().get();
        for (int id = 13; id <= 53; id++) {
            more.append(first.replaceFirst("^1\t", id + "\t").replace("granite-rock", "station-" + id)
                    .replace("Granite Rock Radio", "Station " + id)).append('\n');
        }
        Files.writeString(data.resolve("stations.tsv"), more, StandardOpenOption.APPEND);
        Host.start(data);
        activity = MainActivityTest.launch();
        RecyclerView list = MainActivityTest.page(activity, "radio").findViewById(R.id.recyclerView);
        // 50 rows means the whole first page is loaded.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 50, 20000));

        // the end of the list asks for page 2 behind a loading row; the last station is tapped meanwhile
        list.scrollToPosition(49);
        assertTrue(Host.runUntil(() -> list.findViewHolderForAdapterPosition(49) != null, 20000));
        // 51 is the 50 stations plus the loading row added once the end of the list was reached.
        assertEquals(51, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(49).itemView.performClick();
        // 53 items means the three page-2 stations replaced the loading row, and the tapped
        // station must also be playing.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 53 && playing(), 20000));

        // Row 49 is the 50th station, "Station 50". Next must reach Station 51, which exists only
        // on page 2, so the playlist the tap started includes the page that arrived later.
        activity.findViewById(R.id.img_player_next).performClick();
        assertTrue(Host.runUntil(() -> playing() && Host.server.lastStreamPath().startsWith("/stream/station-51"), 20000));
        assertEquals("Station 51", shown(R.id.txt_radio_name));
    }

    @Test
    public void aFavouriteKeepsItsLowAndHighStreams() throws Exception {
        Host.start(Host.DATA);
        activity = MainActivityTest.launch();
        assertTrue(Host.runUntil(() -> Constant.item_radio.size() == 12, 20000));
        // Row 1 is Riverside Classic Rock, whose slug is riverside-classics.
        Radio station = Constant.item_radio.get(1);
        activity.showBottomSheet(station);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_favorite).performClick();
        // Low quality is switched on after the favourite is saved, so the stored favourite itself
        // must still carry the low stream.
        new SharedPref(activity).setLowQualityEnabled(true);

        // the favourite, tapped on the genres page, plays its low stream
        activity.findViewById(R.id.navigation_category).performClick();
        RecyclerView favourites = MainActivityTest.page(activity, "category").findViewById(R.id.recyclerView);
        assertTrue(Host.runUntil(() -> favourites.findViewHolderForAdapterPosition(1) != null, 20000));
        favourites.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The whole path is compared, so the ?q=low suffix must be exact.
        assertTrue(Host.runUntil(() -> playing() && Host.server.lastStreamPath().equals("/stream/" + SLUGS[1] + "?q=low"), 20000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_quality_selector).getVisibility());
    }

    @Test
    public void theSleepTimerStopsPlaybackWhenItRunsOutAndAStoppedOneLetsItGoOn() throws Exception {
        play(0);
        // The timer keeps its end time in epoch milliseconds under sleep_timer_end_epoch in this
        // preferences file.
        SharedPreferences timer = activity.getSharedPreferences("radio_goose_timer", Context.MODE_PRIVATE);
        activity.findViewById(R.id.img_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_set_timer).performClick();
        // The default set is 30 minutes. Because some time passes after setting it, what is left
        // must be over 29 and at most 30 minutes.
        long left = timer.getLong("sleep_timer_end_epoch", 0) - System.currentTimeMillis();
        assertTrue(String.valueOf(left), left > 29 * 60_000L && left <= 30 * 60_000L);
        // The label reads 30:00, or 29:5x if a few seconds have already passed.
        assertTrue(shown(R.id.txt_timer_player), shown(R.id.txt_timer_player).matches("(30:00|29:5\\d)"));

        // stopped from the dialog: the end is gone and playback goes on
        activity.findViewById(R.id.img_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_stop_timer).performClick();
        assertFalse(timer.contains("sleep_timer_end_epoch"));
        // 1.5 s of idling covers at least a second of ticking, and playback must survive it.
        Host.idle(1500);
        assertTrue(playing());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_timer_player).getVisibility());

        // set again; once its end is reached, playback stops and the end is gone
        activity.findViewById(R.id.img_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_set_timer).performClick();
        // The stored end is moved to one second ahead, so the timer finds it reached without
        // waiting thirty minutes.
        timer.edit().putLong("sleep_timer_end_epoch", System.currentTimeMillis() + 1000).apply();
        assertTrue(Host.runUntil(PlayerTest::stopped, 20000));
        assertFalse(timer.contains("sleep_timer_end_epoch"));
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_collapse).getVisibility());
    }

    /** The first view of the type under view that shows the text, or null. */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // The search is a depth-first preorder, so the first match in that order is returned.
        // Because Button extends TextView, a TextView search can also match buttons.
        if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) return type.cast(view);
        // The loop condition rechecks ViewGroup, so a plain view runs zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
