/*
 * Runs a foreground Android service that plays one internet radio station at a time through the
 * shared player in Constant.exoPlayer. It mirrors that playback into a MediaSessionCompat and a
 * media-style notification, and pushes UI updates into MainActivity whenever the static context is
 * a live instance of it. Commands arrive through onStartCommand, a runtime broadcast receiver and
 * the media-session callback, and all of them end in newPlay, pause, next, previous or stop.
 * newPlay posts a LoadSong task that builds a media source and prepares the player. Errors and
 * ended streams go to beginReconnect, which retries with backoff and can run a configured
 * stream-loss action. Stream titles from ICY headers or HLS ID3 frames are published after a delay
 * and start an album-art lookup, and generation counters let late callbacks notice they are stale.
 */
package com.calteto.xgoose.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calteto.xgoose.R;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.callbacks.CallbackAlbumArt;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.metadata.IcyHttpDataSourceFactory;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.rests.RestAdapter;
import com.calteto.xgoose.services.parser.URLParser;
import com.calteto.xgoose.utils.AsyncTaskExecutor;
import com.calteto.xgoose.utils.Constant;

import com.calteto.xgoose.utils.Tools;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Two interfaces are implemented: AudioFocusChangedCallback, which republishes the session state
 * when focus changes, and MetadataOutput, which receives ID3 metadata from HLS streams through
 * onMetadata. Much of the state is static, so the system-created instance and callers that go
 * through getInstance or createInstance share the current station, context, preferences and
 * notification manager.
 */
public class RadioPlayerService extends Service implements
        AudioFocusChangedCallback, MetadataOutput {

    public static final String TAG = "RadioService";
    /**
     * These action strings serve two purposes. They are the intent actions of the notification
     * PendingIntents that target this service, and they are the actions in the filter of the
     * runtime broadcast receiver registered in onCreate. handleCommand dispatches on them in both
     * cases.
     */
    public static final String ACTION_PREVIOUS = "com.calteto.xgoose.prev";
    public static final String ACTION_PLAY = "com.calteto.xgoose.play";
    public static final String ACTION_TOGGLE = "com.calteto.xgoose.togglepause";
    public static final String ACTION_NEXT = "com.calteto.xgoose.next";
    public static final String ACTION_STOP = "com.calteto.xgoose.stop";

    /**
     * Names a private preferences file that holds only the last station. persistStation writes it,
     * restoreStation reads it when a sticky restart arrives with a null intent, and stop clears it
     * so that an explicit stop is not resumed later.
     */
    private static final String PLAYBACK_PREFS = "radio_playback_state";
    /**
     * This is the single builder behind the player notification. It stays null until
     * buildNotification runs. Every updater changes it in place and posts it again, and each
     * updater returns early while it is null.
     */
    NotificationCompat.Builder builder;

    MediaControllerCompat mediaControllerCompat;

    private static final String NOTIFICATION_CHANNEL_ID = "com.calteto.xgoose";
    public static final String ACTION_SHUTDOWN = "com.calteto.xgoose.shutdown";
    private static final int NOTIFICATION_ID = 1;

    /**
     * scheduleReconnect() indexes this table by reconnectAttempt. Attempt 0 waits 2,000 ms,
     * attempt 1 waits 5,000 ms and attempt 4 waits 30,000 ms. Every attempt past the end of the
     * table reuses the last entry, so retries keep coming every 30 seconds for as long as the
     * outage lasts.
     */
    private static final long[] RECONNECT_DELAYS_MS = {
            2_000L, 5_000L, 10_000L, 15_000L, 30_000L
    };

    static NotificationManager notificationManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * stop sets this flag and newPlay or play clear it. Playback tasks already queued on a handler
     * check it and do nothing once a stop has happened in the meantime.
     */
    private volatile boolean stopRequested = false;
    /**
     * While this is true, the notification, metadata and artwork updaters become no-ops during
     * teardown. stop and onDestroy set it, and onStartCommand clears it again only for the play,
     * next, previous and toggle actions.
     */
    private volatile boolean serviceStopping = false;
    /**
     * pause sets this flag and LoadSong.onPostExecute clears it just before a new source is
     * prepared. While it is set, stream titles, album-art responses and artwork downloads are
     * ignored.
     */
    private volatile boolean pauseRequested = false;
    Call<CallbackAlbumArt> callbackCall = null;

    /**
     * Runs the reconnect and stream-loss runnables on the main looper. The network callbacks also
     * post through this handler, so their changes to the reconnect flags happen on the main
     * thread.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private boolean isReconnectScheduled = false;
    /**
     * The reconnect state works as follows. isReconnecting is true from the first failure until
     * the player next reaches READY. shouldAutoReconnect is set by newPlay or play and cleared by
     * cancelReconnect. The attempt-in-progress flag blocks a second attempt while a newPlay from
     * attemptReconnect is still pending.
     */
    private boolean isReconnecting = false;
    private boolean isReconnectAttemptInProgress = false;
    private boolean shouldAutoReconnect = false;
    private final Runnable streamLossActionRunnable = this::performStreamLossAction;
    /**
     * These two flags give each outage a single stream-loss action. Scheduled is true while the
     * timer is pending. Triggered stays true after the action has fired, and only initializeRadio
     * resets it, when a station is chosen.
     */
    private boolean streamLossActionScheduled = false;
    private boolean streamLossActionTriggered = false;
    private int reconnectAttempt = 0;

    /**
     * The scheduled flag is cleared before the attempt runs, so that attemptReconnect can queue
     * the next backoff step when it finds no network.
     */
    private final Runnable reconnectRunnable = () -> {
        isReconnectScheduled = false;
        attemptReconnect();
    };

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * When this flag is true at the next READY with playWhenReady, the player is stopped instead
     * of being shown as playing, and the flag goes back to false.
     */
    private Boolean isCanceled = false;

    private MediaSessionCompat mediaSessionCompat;
    AudioManager mAudioManager;
    private MediaSessionCompat.Callback callback;
    PlaybackStateCompat playbackState;
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * Holds the static context that initialize or initializeRadio set, falling back to the
     * application context in onCreate. getActiveMainActivity casts it to MainActivity when
     * possible, so UI updates reach a screen only when a MainActivity was passed in here.
     */
    static Context context;
    static RadioPlayerService service;
    /**
     * Holds the current station object. LoadSong does not read this field; it reads the station
     * from Constant.item_radio at Constant.position. The metadata, artwork and notification code
     * use this field for the station id, name and image.
     */
    static Radio radio;
    public static final String MEDIA_SESSION_TAG = "MEDIA_SESSION";
    static SharedPref sharedPref;
    PowerManager.WakeLock mWakeLock;

    LoadSong loadSong;
    /**
     * This flag is true while mCountDownTimer is ticking, and it lets newPlay, the READY handler
     * and onPlayerError cancel the watchdog before restarting it or once it is no longer needed.
     */
    boolean isCounterRunning = false;

    /**
     * The id and title last published by publishStreamMetadata. A repeated pair with the same
     * station and the same title is dropped, and clearing the title forces the next one through
     * even if its text is unchanged.
     */
    private volatile String lastMetadataStationId = "";
    private volatile String lastPublishedStreamTitle = "";
    /**
     * Each of these counters is bumped when the state it guards changes. metadataStreamGeneration
     * changes on a station switch, on pause and in every LoadSong.onPreExecute. Delayed title
     * posts and album-art callbacks capture its value and quietly drop themselves when it has
     * moved on, and notificationArtworkGeneration does the same for artwork downloads.
     */
    private volatile long metadataStreamGeneration = 0L;
    private volatile long notificationArtworkGeneration = 0L;
    private final Handler stationArtworkHandler = new Handler(Looper.getMainLooper());
    /**
     * Glide cache lookups keep their own bookkeeping. cancelStationArtworkCacheRequest bumps the
     * generation, and a target compares its captured value with it before acting on a result. The
     * request id and URL let a duplicate lookup for the same station and image be skipped.
     */
    private long stationArtworkCacheGeneration = 0L;
    private String stationArtworkCacheRequestId = "";
    private String stationArtworkCacheRequestUrl = "";
    private CustomTarget<Bitmap> stationArtworkCacheTarget;
    /**
     * The artwork of the current station, kept as a copy that this service owns. It counts only
     * while cachedStationArtworkId equals the current radio_id, otherwise getCachedStationArtwork
     * falls back to the LRU cache.
     */
    private volatile Bitmap cachedStationArtwork;
    private volatile String cachedStationArtworkId = "";
    /**
     * The LRU capacity is measured in bytes because sizeOf returns Bitmap.getByteCount. A 512×512
     * ARGB_8888 bitmap takes 512 × 512 × 4 = 1,048,576 bytes, so about eight station images fit in
     * the 8 MiB limit. A recycled or null bitmap counts as zero.
     */
    private final LruCache<String, Bitmap> stationArtworkMemoryCache =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value == null || value.isRecycled() ? 0 : value.getByteCount();
                }
            };
    /**
     * While this is true, the image from the track's album-art download stays in the notification
     * and session, and station artwork arriving later does not replace it. An empty artwork URL, a
     * reset to station metadata or a new station clears it.
     */
    private volatile boolean hasTrackArtworkForCurrentTitle = false;
    /**
     * newPlay and pause each increment this counter. A queued newPlay task and
     * LoadSong.onPostExecute both compare their captured value with it, so only the most recent
     * play command can prepare the player.
     */
    private volatile long playbackCommandGeneration = 0L;

    /**
     * Sets up the static context, preferences and notification manager before the service itself
     * exists. A later onCreate keeps whatever is set here and fills only the values that are still
     * null.
     */
    public static void initialize(Context ctx) {
        context = ctx;
        sharedPref = new SharedPref(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Makes the given station current. It resets the stream-loss window and cancels the Glide
     * lookup for the old station first, then bumps both metadata generations and cancels the
     * album-art call, so that work still in flight for the old station is dropped. Finally it
     * persists the station so that a sticky restart resumes it.
     */
    public void initializeRadio(Context ctx, Radio station) {
        cancelStreamLossActionTimer();
        streamLossActionTriggered = false;
        context = ctx;
        sharedPref = new SharedPref(context);
        // A favourite keeps only radio_url; its low and high streams come from what was saved.
        sharedPref.restoreRadioStreams(station);
        cancelStationArtworkCacheRequest();

        String oldRadioId = radio != null && radio.radio_id != null ? radio.radio_id : "";
        String newRadioId = station != null && station.radio_id != null ? station.radio_id : "";
        // Artwork is reseeded only when the id really changes. If station "A" is chosen again, the
        // bitmap already held is kept. When switching to "B", the bitmap comes from the LRU cache
        // if it holds "B", and otherwise it is cleared so that "A"'s image is not shown for "B".
        if (!newRadioId.equals(oldRadioId)) {
            Bitmap memoryArtwork = newRadioId.isEmpty()
                    ? null
                    : stationArtworkMemoryCache.get(newRadioId);
            cachedStationArtwork = memoryArtwork != null && !memoryArtwork.isRecycled()
                    ? memoryArtwork
                    : null;
            cachedStationArtworkId = cachedStationArtwork == null
                    ? ""
                    : newRadioId;
        }
        metadataStreamGeneration++;
        notificationArtworkGeneration++;
        cancelAlbumArtLookup();
        lastMetadataStationId = newRadioId;
        lastPublishedStreamTitle = "";
        hasTrackArtworkForCurrentTitle = false;
        radio = station;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        persistStation(station);
    }

    /**
     * Uses the application context of the static context when one is set, and this service's own
     * context otherwise. A null station clears the whole file, which is how stop prevents the
     * station from being restored.
     */
    private void persistStation(Radio station) {
        try {
            Context appContext = context != null
                    ? context.getApplicationContext()
                    : getApplicationContext();
            SharedPreferences.Editor editor = appContext
                    .getSharedPreferences(PLAYBACK_PREFS, MODE_PRIVATE)
                    .edit();

            if (station == null) {
                editor.clear().apply();
                return;
            }

            // An empty main URL is replaced by the quality the user chose. Preference low with
            // radio_url "" stores radio_url_low, so restoreStation later finds at least one URL to
            // check.
            String selectedUrl = station.radio_url;
            if (selectedUrl == null || selectedUrl.isEmpty()) {
                selectedUrl = sharedPref != null && sharedPref.isLowQualityEnabled()
                        ? station.radio_url_low
                        : station.radio_url_high;
            }

            editor
                    .putString("radio_id", station.radio_id)
                    .putString("radio_name", station.radio_name)
                    .putString("radio_image", station.radio_image)
                    .putString("radio_url", selectedUrl)
                    .putString("radio_url_low", station.radio_url_low)
                    .putString("radio_url_high", station.radio_url_high)
                    .putString("radio_type", station.radio_type)
                    .putString("category_name", station.category_name)
                    .putString("view_count", station.view_count)
                    .putInt("id", station.id)
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "Unable to persist current radio station", e);
        }
    }

    /**
     * Returns null when all three stored URLs are blank, which is the case after stop has cleared
     * the file. Otherwise it rebuilds a Radio from the stored values, with blank defaults and the
     * app name as the fallback station name.
     */
    private Radio restoreStation() {
        try {
            SharedPreferences prefs = getSharedPreferences(PLAYBACK_PREFS, MODE_PRIVATE);
            String selectedUrl = prefs.getString("radio_url", "");
            String lowUrl = prefs.getString("radio_url_low", "");
            String highUrl = prefs.getString("radio_url_high", "");
            if ((selectedUrl == null || selectedUrl.trim().isEmpty())
                    && (lowUrl == null || lowUrl.trim().isEmpty())
                    && (highUrl == null || highUrl.trim().isEmpty())) {
                return null;
            }

            Radio restored = new Radio();
            restored.id = prefs.getInt("id", 0);
            restored.radio_id = prefs.getString("radio_id", "");
            restored.radio_name = prefs.getString("radio_name", getString(R.string.app_name));
            restored.radio_image = prefs.getString("radio_image", "");
            restored.radio_url = selectedUrl;
            restored.radio_url_low = lowUrl;
            restored.radio_url_high = highUrl;
            restored.radio_type = prefs.getString("radio_type", "");
            restored.category_name = prefs.getString("category_name", "");
            restored.view_count = prefs.getString("view_count", "");
            return restored;
        } catch (Exception e) {
            Log.w(TAG, "Unable to restore previous radio station", e);
            return null;
        }
    }

    /**
     * Returns the shared instance. onCreate and createInstance set it, and stop and onDestroy set
     * it back to null.
     */
    public static RadioPlayerService getInstance() {
        return service;
    }

    /**
     * Returns the existing shared instance, or constructs a new object with new, stores it as the
     * shared instance and returns it. next and previous call this method to reach initializeRadio.
     */
    public static RadioPlayerService createInstance() {
        if (service == null) {
            service = new RadioPlayerService();
        }
        return service;
    }

    /**
     * Forwards a skip request to the session callback, so it behaves like the transport control.
     * Before onCreate has built the callback, it does nothing.
     */
    public void skipToNextFromPlayer(){
        if (callback != null) {
            callback.onSkipToNext();
        }
    }


    public void skipToPreviousFromPlayer(){
        if (callback != null) {
            callback.onSkipToPrevious();
        }
    }

    /**
     * Reports false when there is no shared instance. Otherwise it reports the player's
     * playWhenReady, which is already true while a requested stream is still buffering.
     */
    public Boolean isPlaying() {
        if (service == null) {
            return false;
        } else if (Constant.exoPlayer != null) {
            return Constant.exoPlayer.getPlayWhenReady();
        } else {
            return false;
        }
    }

    /**
     * The order of the steps matters. The shared instance is set first so that callbacks can find
     * it. Statics are filled only if initialize has not set them yet, and audio focus is requested
     * at creation. The player is then built with an adaptive track selector and gets the state
     * listener and this service as metadata output. The media session is created last and receives
     * the callback defined here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        registerConnectivityMonitor();

        if (context == null) {
            context = getApplicationContext();
        }
        if (sharedPref == null) {
            sharedPref = new SharedPref(getApplicationContext());
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        registerReceiver(onHeadPhoneDetect, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

        Constant.exoPlayer = new SimpleExoPlayer.Builder(this.getApplicationContext()).setTrackSelector(trackSelector).build();
        Constant.exoPlayer.addListener(eventListener);
        Constant.exoPlayer.addMetadataOutput(this);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Because the wake lock is not reference counted, a single release frees it however many
        // times it was acquired. The READY handler relies on this when it acquires and releases it
        // in step with playWhenReady.
        mWakeLock.setReferenceCounted(false);

        stateBuilder = new PlaybackStateCompat.Builder();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleCommand(intent);
            }
        };

        // Observes this service's own session. Each change of metadata or play state reposts the
        // current notification so the system surfaces stay in step. A change to PLAYING also
        // promotes the service to the foreground again with the same notification.
        MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                if (serviceStopping) {
                    return;
                }
                if (builder != null) {
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                if (serviceStopping) {
                    return;
                }
                if (state.getState() == PlaybackStateCompat.STATE_PAUSED
                        || state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    if (builder != null) {
                        notificationManager.notify(NOTIFICATION_ID, builder.build());
                    }
                }
                if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    Log.d(TAG, "MediaControllerCompat state paused");
                } else if (state.getState() == PlaybackStateCompat.STATE_PLAYING && builder != null) {
                    startForeground(NOTIFICATION_ID, builder.build());
                    Log.d(TAG, "MediaControllerCompat state playing");
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREVIOUS);
        filter.addAction(ACTION_TOGGLE);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_SHUTDOWN);
        // Android 13 and later require a runtime receiver to state whether it is exported. It is
        // registered as exported here, and on older releases the call without the flag is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }

        // Handles transport controls from the session, media buttons and the skip helpers. onPlay
        // does not resume the previous source; resumeOrStartPlayback reloads the stream through
        // newPlay.
        callback = new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                mediaSessionCompat.setActive(true);
                resumeOrStartPlayback();
            }

            @Override
            public void onPause() {
                // pause publishes PAUSED only when no stop has been requested. This callback
                // publishes PAUSED again unconditionally, so controllers always see the pause.
                pause();
                if (mediaSessionCompat != null) {
                    mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_PAUSED));
                }
            }

            @Override
            public void onSkipToNext() {
                next();
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT));
            }

            @Override
            public void onSkipToPrevious() {
                previous();
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS));
            }

            @Override
            public void onStop() {
                stop(false);
            }

            // The queue id is ignored because there is no queue. The call publishes a queue-skip
            // state and then restarts the current station through onPlay.
            @Override
            public void onSkipToQueueItem(long id) {
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM));
                onPlay();
            }

            // The stream cannot be sought, so the position is ignored and only BUFFERING is
            // published.
            @Override
            public void onSeekTo(long position) {
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_BUFFERING));
            }

            // Only key-up events act, so a press that is delivered as a down event and an up event
            // fires once. Any key event is reported as handled, including ones it does not map and
            // key-downs, so the session does not fall back to default handling.
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (mediaButtonEvent == null) {
                    return false;
                }

                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null) {
                    return false;
                }

                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            onPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            onPlay();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            onSkipToPrevious();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            onSkipToNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            onStop();
                            break;
                        // The headset hook and the play/pause key both toggle, based on the
                        // player's playWhenReady, and pause or play accordingly.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (Constant.exoPlayer != null && Constant.exoPlayer.getPlayWhenReady()) {
                                onPause();
                            } else {
                                onPlay();
                            }
                            break;
                    }
                }
                return true;
            }
        };

        mediaSessionCompat = new MediaSessionCompat(this, MEDIA_SESSION_TAG);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Opens MainActivity when the user taps the session. Request code 10 keeps this
        // PendingIntent apart from the notification's content intent, which uses 0.
        PendingIntent sessionActivityIntent = PendingIntent.getActivity(this, 10, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSessionCompat.setSessionActivity(sessionActivityIntent);
        mediaSessionCompat.setCallback(callback);
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The session starts in STATE_NONE and changes to PLAYING or BUFFERING only once a stream
        // starts.
        mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_NONE));

        // The controller is used only to refresh the notification. If it cannot be attached, the
        // failure is logged and playback works without that refresh.
        try {
            mediaControllerCompat = new MediaControllerCompat(this, mediaSessionCompat);
            mediaControllerCompat.registerCallback(controllerCallback);
        } catch (Exception e) {
            Log.w(TAG, "Unable to attach media controller callback", e);
        }
    }

    /**
     * The default-network callback exists only on Android 7.0 and later; on older releases only
     * the timed retries run. The callbacks post to reconnectHandler. onAvailable cuts a pending
     * backoff short and retries at once. onLost starts a reconnect when auto-reconnect is armed
     * and no network remains.
     */
    private void registerConnectivityMonitor() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivityManager != null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        reconnectHandler.post(() -> {
                            if (isReconnecting && shouldAutoReconnect
                                    && !isReconnectAttemptInProgress) {
                                Log.i(TAG, "Network available; retrying radio stream now");
                                scheduleReconnect(0L);
                            }
                        });
                    }

                    @Override
                    public void onLost(Network network) {
                        reconnectHandler.post(() -> {
                            if (shouldAutoReconnect && !isNetworkConnected()) {
                                beginReconnect(new IOException("Active network was lost"));
                            }
                        });
                    }
                };
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to register network callback; timed retries remain enabled", e);
        }
    }

    /**
     * Reports whether the active network is connected. If the check itself throws, it reports
     * true, so a reconnect attempt still goes ahead instead of waiting for a connectivity state
     * that cannot be read.
     */
    private boolean isNetworkConnected() {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkInfo networkInfo = connectivityManager != null
                    ? connectivityManager.getActiveNetworkInfo()
                    : null;
            return networkInfo != null && networkInfo.isConnected();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to check network connectivity", e);
            return true;
        }
    }

    /**
     * Takes the delay for the current attempt and then advances the counter. After beginReconnect
     * resets the counter, the delays run 2,000, 5,000, 10,000, 15,000 and 30,000 ms, and every
     * later attempt waits 30,000 ms.
     */
    private void scheduleReconnect() {
        long delay = reconnectAttempt < RECONNECT_DELAYS_MS.length
                ? RECONNECT_DELAYS_MS[reconnectAttempt]
                : RECONNECT_DELAYS_MS[RECONNECT_DELAYS_MS.length - 1];
        reconnectAttempt++;
        scheduleReconnect(delay);
    }

    /**
     * Does nothing unless auto-reconnect is armed and a reconnect cycle is running. Removing the
     * runnable first leaves at most one attempt pending, and a negative delay is clamped to zero.
     */
    private void scheduleReconnect(long delayMs) {
        if (!shouldAutoReconnect || !isReconnecting) {
            return;
        }

        reconnectHandler.removeCallbacks(reconnectRunnable);
        isReconnectScheduled = true;
        reconnectHandler.postDelayed(reconnectRunnable, Math.max(0L, delayMs));
        updateReconnectNotification();
        Log.i(TAG, "Radio reconnect scheduled in " + delayMs + " ms");
    }

    /**
     * Skips the attempt when auto-reconnect is off, when no cycle is running or when an attempt is
     * already pending. Without a network it queues the next backoff step instead of loading.
     * Otherwise it marks an attempt as running and calls newPlay. beginReconnect clears that mark
     * when the load fails, and the READY handler clears it when the load succeeds.
     */
    private void attemptReconnect() {
        if (!shouldAutoReconnect || !isReconnecting || isReconnectAttemptInProgress) {
            return;
        }

        if (!isNetworkConnected()) {
            Log.i(TAG, "No network; waiting for connectivity callback or next retry");
            scheduleReconnect();
            return;
        }

        try {
            isReconnectAttemptInProgress = true;
            Log.i(TAG, "Attempting to reconnect radio stream");
            newPlay();
        } catch (Exception e) {
            Log.w(TAG, "Reconnect attempt failed to start", e);
            scheduleReconnect();
        }
    }

    /**
     * Arms one timer per outage. The preference is a number of seconds, so 20 becomes 20,000 ms.
     * Action 0 means retrying continues indefinitely and no timer is set. A timer that is already
     * pending or has already fired is left alone.
     */
    private void scheduleStreamLossAction() {
        if (sharedPref == null || streamLossActionScheduled || streamLossActionTriggered) {
            return;
        }

        int action = sharedPref.getStreamLossAction();
        // 0 keeps retrying without a stream-loss action
        if (action == SharedPref.STREAM_LOSS_WAIT) {
            return;
        }

        long delayMs = sharedPref.getStreamLossDelaySeconds() * 1_000L;
        streamLossActionScheduled = true;
        reconnectHandler.removeCallbacks(streamLossActionRunnable);
        reconnectHandler.postDelayed(streamLossActionRunnable, delayMs);
        Log.i(TAG, "Stream-loss action scheduled in " + delayMs + " ms; action=" + action);
    }

    private void cancelStreamLossActionTimer() {
        reconnectHandler.removeCallbacks(streamLossActionRunnable);
        streamLossActionScheduled = false;
    }

    /**
     * Reads the action again when the timer fires, so a setting changed during the wait takes
     * effect, and 0 at that point cancels the action. The triggered flag stops beginReconnect from
     * arming another timer until initializeRadio resets it. cancelReconnect disarms the retries
     * before the action runs.
     */
    private void performStreamLossAction() {
        streamLossActionScheduled = false;
        if (!isReconnecting || !shouldAutoReconnect || streamLossActionTriggered || sharedPref == null) {
            return;
        }

        int action = sharedPref.getStreamLossAction();
        if (action == SharedPref.STREAM_LOSS_WAIT) {
            return;
        }

        streamLossActionTriggered = true;
        cancelReconnect();

        // 1 stops playback, 2 switches to the next station
        if (action == SharedPref.STREAM_LOSS_STOP) {
            Log.i(TAG, "Stream did not recover in time; stopping playback");
            stop(false);
        } else if (action == SharedPref.STREAM_LOSS_NEXT) {
            Log.i(TAG, "Stream did not recover in time; switching to next station");
            if (callback != null) {
                callback.onSkipToNext();
            } else {
                stop(false);
            }
        }
    }

    /**
     * This is the common entry for stream failures: player errors, STATE_ENDED, a failed LoadSong
     * and a lost network. It does nothing unless auto-reconnect is armed and a station is set. It
     * clears the in-progress flag so attemptReconnect can run again, and only the first failure of
     * a cycle resets the backoff index.
     */
    private void beginReconnect(Throwable error) {
        if (!shouldAutoReconnect || radio == null) {
            return;
        }
        isReconnectAttemptInProgress = false;

        boolean firstFailure = !isReconnecting;
        isReconnecting = true;
        if (firstFailure) {
            reconnectAttempt = 0;
            Log.w(TAG, "Radio stream interrupted; keeping media session active", error);
        } else {
            Log.w(TAG, "Radio stream reconnect attempt failed", error);
        }

        // The player is stopped instead of paused, so the failed source stops loading while
        // newPlay prepares a fresh one.
        try {
            if (Constant.exoPlayer != null) {
                Constant.exoPlayer.setPlayWhenReady(false);
                Constant.exoPlayer.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to reset player before reconnect", e);
        }

        // The session stays active and shows BUFFERING, so controllers such as a paired car or
        // headset keep showing the station during retries.
        if (mediaSessionCompat != null) {
            try {
                mediaSessionCompat.setActive(true);
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_BUFFERING));
            } catch (Exception e) {
                Log.w(TAG, "Unable to publish reconnecting media state", e);
            }
        }
        updateReconnectNotification();
        if (!streamLossActionTriggered) {
            scheduleStreamLossAction();
        }
        MainActivity activity = getActiveMainActivity();
        if (activity != null) {
            try {
                activity.setBuffer(true);
            } catch (Exception e) {
                Log.w(TAG, "Unable to show reconnecting state in Activity", e);
            }
        }
        scheduleReconnect();
    }

    /**
     * Shows the reconnecting string as the notification text and reposts it without an alert.
     * updateNotificationMetadata replaces that text once a new title or the station name arrives.
     */
    private void updateReconnectNotification() {
        if (builder == null || notificationManager == null) {
            return;
        }
        try {
            builder.setContentText(getString(R.string.radio_reconnecting));
            builder.setOngoing(true).setOnlyAlertOnce(true);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Log.w(TAG, "Unable to update reconnect notification", e);
        }
    }

    /**
     * Resets the whole reconnect cycle, including the stream-loss timer. Because it also disarms
     * auto-reconnect, pending runnables and network callbacks do nothing until newPlay or play arm
     * it again.
     */
    private void cancelReconnect() {
        cancelStreamLossActionTimer();
        shouldAutoReconnect = false;
        isReconnecting = false;
        isReconnectAttemptInProgress = false;
        isReconnectScheduled = false;
        reconnectAttempt = 0;
        reconnectHandler.removeCallbacks(reconnectRunnable);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // If the user is actively listening, keep playing even when the
        // Activity task is swiped away. Only shut down when playback is idle.
        if (Constant.exoPlayer != null && Constant.exoPlayer.getPlayWhenReady()) {
            Log.d(TAG, "Task removed; keeping active radio playback");
            return;
        }

        Log.d(TAG, "Task removed while playback is idle; shutting down player service");
        stop(false);
    }

    /**
     * A null intent means the system restarted this sticky service. In that case the persisted
     * station is restored as a one-item list and played, or START_NOT_STICKY is returned when
     * nothing is stored. The play, next, previous and toggle actions put the service in the
     * foreground before they are handled, and a failure during those actions takes it out of the
     * foreground again and stops this start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) || ACTION_NEXT.equals(action)
                || ACTION_PREVIOUS.equals(action) || ACTION_TOGGLE.equals(action)) {
            serviceStopping = false;
        }
        try {
            if (intent == null) {
                Radio restored = restoreStation();
                if (restored == null) {
                    return START_NOT_STICKY;
                }
                radio = restored;
                Constant.item_radio.clear();
                Constant.item_radio.add(restored);
                Constant.position = 0;
                ensureForegroundNotification();
                newPlay();
                return START_STICKY;
            }

            if (ACTION_PLAY.equals(action) || ACTION_NEXT.equals(action)
                    || ACTION_PREVIOUS.equals(action) || ACTION_TOGGLE.equals(action)) {
                if (radio == null) {
                    Radio restored = restoreStation();
                    if (restored != null) {
                        radio = restored;
                        Constant.item_radio.clear();
                        Constant.item_radio.add(restored);
                        Constant.position = 0;
                    }
                }
                ensureForegroundNotification();
            }

            if (action != null) {
                handleCommand(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to handle player command", e);
            if (ACTION_PLAY.equals(action) || ACTION_NEXT.equals(action)
                    || ACTION_PREVIOUS.equals(action) || ACTION_TOGGLE.equals(action)) {
                stopForeground(true);
                stopSelf(startId);
            }
        }
        return START_STICKY;
    }

    /**
     * Reuses the existing builder when there is one. Without a builder, it posts a minimal
     * low-priority placeholder when there is no valid station at Constant.position or no session,
     * and otherwise builds the full media notification, which calls startForeground itself.
     */
    private void ensureForegroundNotification() {
        if (builder != null) {
            startForeground(NOTIFICATION_ID, builder.build());
            return;
        }
        createNotificationChannel();
        if (Constant.item_radio == null || Constant.item_radio.isEmpty() ||
                Constant.position < 0 || Constant.position >= Constant.item_radio.size() ||
                mediaSessionCompat == null) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_radio_notif)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_name))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build());
            return;
        }
        buildNotification();
    }

    /**
     * The intent must carry a non-null action, because switch on a null string throws.
     * onStartCommand calls this only when the action is non-null, and the receiver's filter only
     * delivers listed actions. STOP and SHUTDOWN both perform a full stop.
     */
    private void handleCommand(Intent intent) {
        switch (intent.getAction()) {
            case ACTION_PLAY:
                resumeOrStartPlayback();
                break;
            case ACTION_NEXT:
                callback.onSkipToNext();
                break;
            case ACTION_PREVIOUS:
                callback.onSkipToPrevious();
                break;
            case ACTION_TOGGLE:
                togglePlayPause();
                break;
            case ACTION_STOP:
            case ACTION_SHUTDOWN:
                stop(false);
                break;
        }
    }

    /**
     * Posts to the UI thread and checks the activity's state again there, because it can finish
     * between the post and the run. Without an activity, the message is only logged.
     */
    private void showPlaybackMessage(String message) {
        MainActivity activity = getActiveMainActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showSnackBar(message);
                }
            });
        } else {
            Log.d(TAG, message);
        }
    }

    /**
     * Returns the static context as a MainActivity only when it is one and is neither finishing
     * nor destroyed. With an application context it returns null, so playback without a screen
     * skips every UI call.
     */
    private MainActivity getActiveMainActivity() {
        if (!(context instanceof MainActivity)) {
            return null;
        }
        MainActivity activity = (MainActivity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    private void changePlayPause(Boolean isPlay) {
        MainActivity activity = getActiveMainActivity();
        if (activity != null) {
            try {
                activity.changePlayPause(isPlay);
            } catch (Exception e) {
                Log.w(TAG, "Unable to update player controls", e);
            }
        }
    }

    /**
     * With no player, a known station starts loading and otherwise the toggle is only logged. With
     * a player, playback is paused when it is playing. When it is not playing, the stream reloads
     * only if Tools.isConnect reports a connection; otherwise the user sees the no-internet
     * message.
     */
    private void togglePlayPause() {
        if (Constant.exoPlayer == null) {
            if (radio != null) {
                resumeOrStartPlayback();
            } else {
                Log.w(TAG, "Ignoring playback toggle because no station is available");
            }
            return;
        }
        if (Constant.exoPlayer.getPlayWhenReady()) {
            pause();
        } else if (Tools.isConnect(context)) {
            resumeOrStartPlayback();
        } else {
            showPlaybackMessage(getString(R.string.internet_not_connected));
        }
    }

    /**
     * Clearing the last title means the first title of the reloaded stream is published even when
     * it matches the one shown before the pause.
     */
    private void resumeOrStartPlayback() {
        lastPublishedStreamTitle = "";
        newPlay();
    }

    /**
     * Arms auto-reconnect and after 100 ms sets the existing player to play, seeks it to its
     * current window and position, and publishes the playing state to the UI, the notification and
     * the session. The delayed task does nothing if a stop arrived meanwhile.
     */
    private void play() {
        stopRequested = false;
        shouldAutoReconnect = true;
        // Skip if playback was stopped while this task was queued.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (stopRequested || Constant.exoPlayer == null) {
                return;
            }
            Constant.exoPlayer.setPlayWhenReady(true);
            Constant.exoPlayer.seekTo(Constant.exoPlayer.getCurrentWindowIndex(), Constant.exoPlayer.getCurrentPosition());
            changePlayPause(true);
            updateNotificationPlay(Constant.exoPlayer.getPlayWhenReady());
            if (mediaSessionCompat != null) {
                mediaSessionCompat.setActive(true);
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_PLAYING));
            }
            MainActivity activity = getActiveMainActivity();
            if (activity != null) {
                activity.seekBarUpdate();
            }
        }, 100);
    }

    /**
     * Bumps the play-command generation, so a queued newPlay or a LoadSong in flight cannot start
     * playback after the pause. The player is stopped instead of paused, so the live stream stops
     * downloading and resuming reloads it. The reconnect cycle and the watchdog are also
     * cancelled. The UI and the session are updated only when no stop has been requested.
     */
    private void pause() {
        pauseRequested = true;
        playbackCommandGeneration++;
        metadataStreamGeneration++;
        notificationArtworkGeneration++;
        lastPublishedStreamTitle = "";
        cancelAlbumArtLookup();
        cancelReconnect();
        if (mCountDownTimer != null) {
            try { mCountDownTimer.cancel(); } catch (Exception ignored) {}
            isCounterRunning = false;
        }
        if (!stopRequested && Constant.exoPlayer != null) {
            try {
                Constant.exoPlayer.setPlayWhenReady(false);
                Constant.exoPlayer.stop();
            } catch (Exception e) {
                Log.w(TAG, "Unable to stop stream loading on pause", e);
            }
            resetTrackMetadataToStation();
            changePlayPause(false);
            updateNotificationPlay(false);
            if (mediaSessionCompat != null) {
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_PAUSED));
            }
        }
    }

    /**
     * Puts the station defaults back in place of track details. The line where the song title
     * normally appears prefers the station's category, so a station with category "Jazz" shows
     * "Jazz", and the station name is used when there is no category. The empty artwork URL makes
     * updateNotificationAlbumArt fall back to station artwork.
     */
    private void resetTrackMetadataToStation() {
        if (serviceStopping) {
            return;
        }
        String stationTitle = getCurrentStationName();
        try {
            if (Constant.item_radio != null
                    && Constant.position >= 0
                    && Constant.position < Constant.item_radio.size()) {
                Radio station = Constant.item_radio.get(Constant.position);
                if (station != null
                        && station.category_name != null
                        && !station.category_name.trim().isEmpty()) {
                    stationTitle = station.category_name;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to resolve station defaults while clearing track metadata", e);
        }

        Constant.metadata = stationTitle;
        Constant.albumArt = "";
        hasTrackArtworkForCurrentTitle = false;
        MainActivity activity = getActiveMainActivity();
        if (activity != null) {
            try {
                activity.changeSongName(stationTitle);
                activity.resetTrackAlbumArt();
                activity.showImageAlbumArt(false);
            } catch (Exception e) {
                Log.w(TAG, "Unable to reset main player track metadata", e);
            }
        }
        updateNotificationMetadata(stationTitle);
        resetMediaSessionMetadataToStation(stationTitle);
        updateNotificationAlbumArt("");
    }

    /**
     * Builds a fresh metadata object instead of copying the old one, so that no track artist or
     * title survives the reset. Artwork comes from the cached station bitmap, then from the art
     * already in the session, then from the default placeholder.
     */
    private void resetMediaSessionMetadataToStation(String stationTitle) {
        if (serviceStopping) {
            return;
        }
        MediaSessionCompat session = mediaSessionCompat;
        if (session == null) {
            return;
        }

        try {
            String stationName = getCurrentStationName();
            String title = stationTitle != null && !stationTitle.trim().isEmpty()
                    ? stationTitle
                    : stationName;
            Bitmap stationArtwork = getCachedStationArtwork();
            if (stationArtwork == null) {
                MediaMetadataCompat current = session.getController().getMetadata();
                stationArtwork = current != null
                        ? current.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                        : null;
                if (stationArtwork == null || stationArtwork.isRecycled()) {
                    stationArtwork = getCachedStationArtworkOrDefault();
                }
            }

            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, stationName)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, stationName)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, stationName)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, stationName);

            if (stationArtwork != null && !stationArtwork.isRecycled()) {
                metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, stationArtwork)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, stationArtwork)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, stationArtwork);
            }
            session.setMetadata(metadata.build());
        } catch (Exception e) {
            Log.w(TAG, "Unable to reset MediaSession metadata", e);
        }
    }

    /**
     * Cancels the REST call that is still pending and forgets it, so a late response for an
     * earlier title does not reach the UI.
     */
    private void cancelAlbumArtLookup() {
        try {
            if (callbackCall != null) {
                callbackCall.cancel();
                callbackCall = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to cancel pending album-art lookup", e);
        }
    }

    /**
     * A 30-second watchdog with one-second ticks. newPlay starts it only for loads that do not
     * come from a reconnect, and reaching READY or a player error cancels it. If it runs out while
     * Constant.progressVisibility is still set, playback stops and a loading error is shown.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(30000, 1000) {
        public void onTick(long millisUntilFinished) {
            isCounterRunning = true;
            Log.d(TAG, "seconds remaining: " + millisUntilFinished / 1000);
        }

        public void onFinish() {
            isCounterRunning = false;
            if (Constant.progressVisibility) {
                stop(true);
            }
        }
    };

    /**
     * Does nothing when the station list is empty. After Tools.getPosition(true) has chosen the
     * new Constant.position, it makes that station current on the shared instance, saves the
     * station and position to preferences, reloads, and tells any active screen about the new
     * station. The image URL is built as baseUrl + "/upload/" + radio_image.
     */
    private void next(){
        if(Constant.item_radio != null && Constant.item_radio.size() > 0){
            Tools.getPosition(true);
            createInstance().initializeRadio(context, Constant.item_radio.get(Constant.position));
            sharedPref.saveLastRadio(radio);
            sharedPref.setCurrentRadioPosition(Constant.position);
            newPlay();
            MainActivity activity = getActiveMainActivity();
            if (activity != null) {
                activity.hideSeekBar();
                activity.resetPlayerBackgroundForNewStation();
                activity.updatePlayerView(Constant.item_radio.get(Constant.position).radio_name, Constant
                        .item_radio.get(Constant.position).category_name, sharedPref.getBaseUrl() + "/upload/" + Constant
                        .item_radio.get(Constant.position).radio_image);
            }
        }
    }

    /**
     * Works like next, except that Tools.getPosition(false) chooses the position, so the same
     * saving, reloading and screen update follow for the earlier station.
     */
    private void previous(){
        if(Constant.item_radio != null && Constant.item_radio.size() > 0){
            Tools.getPosition(false);
            createInstance().initializeRadio(context, Constant.item_radio.get(Constant.position));
            sharedPref.saveLastRadio(radio);
            sharedPref.setCurrentRadioPosition(Constant.position);
            newPlay();
            MainActivity activity = getActiveMainActivity();
            if (activity != null) {
                activity.hideSeekBar();
                activity.resetPlayerBackgroundForNewStation();
                activity.updatePlayerView(Constant.item_radio.get(Constant.position).radio_name, Constant
                        .item_radio.get(Constant.position).category_name, sharedPref.getBaseUrl() + "/upload/" + Constant
                        .item_radio.get(Constant.position).radio_image);
            }
        }
    }

    /**
     * Each call arms auto-reconnect and takes a new generation. After 100 ms, only the latest call
     * builds a LoadSong, so three taps on next within 100 ms load only the station from the third
     * tap. The watchdog is restarted only for loads that are not part of a reconnect, so backoff
     * retries are not cut short by it.
     */
    private void newPlay(){
        stopRequested = false;
        shouldAutoReconnect = true;
        final long commandGeneration = ++playbackCommandGeneration;
        Tools.postDelayed(() -> {
            if (!stopRequested && shouldAutoReconnect && Constant.exoPlayer != null
                    && commandGeneration == playbackCommandGeneration) {
                loadSong = new LoadSong();
                loadSong.commandGeneration = commandGeneration;
                loadSong.execute();
                if (!isReconnecting) {
                    if (isCounterRunning){
                        mCountDownTimer.cancel();
                    }
                    mCountDownTimer.start();
                }
            }
        }, 100);
    }

    /**
     * Refreshes the screen only when the current station id differs from Constant.CURRENT_ID and
     * then records the id, so repeated READY events do not refresh it again.
     */
    private void updateView(){
        if(Constant.item_radio != null && Constant.item_radio.size() > 0) {
            String radioId = Constant.item_radio.get(Constant.position).radio_id;
            if (!radioId.equals(Constant.CURRENT_ID)) {
                MainActivity activity = getActiveMainActivity();
                if (activity != null) {
                    activity.updateView(radioId);
                }
                Constant.CURRENT_ID = radioId;
            }
        }
    }

    /**
     * Sets the stopping flags first so that callbacks running meanwhile become no-ops. It then
     * cancels lookups, reconnects and the watchdog, clears the persisted station, and releases the
     * wake lock and audio focus. The player is stopped but not released; onDestroy releases it.
     * Finally it clears the shared instance, removes the notification and stops the service.
     */
    private void stop(boolean fromTimer) {
        serviceStopping = true;
        stopRequested = true;
        cancelStationArtworkCacheRequest();
        cancelReconnect();

        if (mCountDownTimer != null) {
            try { mCountDownTimer.cancel(); } catch (Exception ignored) {}
            isCounterRunning = false;
        }
        if (Constant.exoPlayer != null) {
            try { Constant.exoPlayer.setPlayWhenReady(false); } catch (Exception ignored) {}
            // The volume is reset to full, so the next stream does not start at a volume set by
            // something else.
            try { Constant.exoPlayer.setVolume(1f); } catch (Exception ignored) {}
        }

        // Explicitly stopped station should not be restored automatically.
        persistStation(null);

        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to release WakeLock while stopping", e);
        }

        try {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to abandon audio focus while stopping", e);
        }

        // Unregistering can throw when the receiver is already gone, for example after an earlier
        // stop, and that exception is ignored.
        try {
            unregisterReceiver(onHeadPhoneDetect);
        } catch (Exception ignored) {}

        changePlayPause(false);
        stopExoPlayer();

        if (mediaSessionCompat != null) {
            try {
                mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_STOPPED));
                mediaSessionCompat.setActive(false);
            } catch (Exception e) {
                Log.w(TAG, "Unable to stop media session", e);
            }
        }

        service = null;

        try {
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to cancel player notification", e);
        }
        try {
            stopForeground(true);
        } catch (Exception e) {
            Log.w(TAG, "Unable to remove foreground notification", e);
        }
        stopSelf();

        MainActivity activity = getActiveMainActivity();
        if (activity != null) {
            try {
                activity.setBuffer(false);
                activity.changePlayPause(false);
            } catch (Exception e) {
                Log.w(TAG, "Unable to update player screen while stopping", e);
            }
        }

        // Only a stop caused by the watchdog tells the user that the station failed to load. A
        // stop requested by the user stays silent.
        if (fromTimer) {
            showPlaybackMessage(getString(R.string.error_loading_radio));
        }
    }

    /**
     * Each task carries the play-command generation of the newPlay that created it. onPreExecute
     * resets the shown metadata, doInBackground builds mediaSource, and onPostExecute prepares the
     * player only when its generation is still the latest.
     */
    public class LoadSong extends AsyncTaskExecutor<Void, Void, Void> {
        MediaSource mediaSource;
        long commandGeneration;

        @Override
        protected void onPreExecute() {
            // Show buffering before the media source is prepared on the background thread.
            MainActivity activity = getActiveMainActivity();
            if (activity != null) {
                activity.setBuffer(true);
            }
            // Bumping the generation and clearing the last title drops any titles still queued
            // from the previous stream and lets the new stream's first title through.
            metadataStreamGeneration++;
            lastMetadataStationId = radio != null && radio.radio_id != null
                    ? radio.radio_id
                    : getCurrentStationId();
            lastPublishedStreamTitle = "";
            cancelAlbumArtLookup();
            resetTrackMetadataToStation();
            if (isReconnecting) {
                updateReconnectNotification();
            }
        }

        /**
         * Reads the station from Constant.item_radio at Constant.position. It tries the preferred
         * quality first, then the main URL, then the other quality. With low quality chosen, an
         * empty low URL and an empty main URL, it uses the high URL. Any exception, including a
         * null URL, leaves mediaSource null, and onPostExecute treats that as a failure.
         */
        @Override
        protected Void doInBackground(Void params) {
            try {
                Radio radio = Constant.item_radio.get(Constant.position);
                boolean lowQuality = sharedPref != null && sharedPref.isLowQualityEnabled();
                String selectedUrl = lowQuality ? radio.radio_url_low : radio.radio_url_high;
                if (selectedUrl == null || selectedUrl.trim().isEmpty()) {
                    // Fall back to the main stream URL, then to the other quality.
                    selectedUrl = radio.radio_url;
                }
                if (selectedUrl == null || selectedUrl.trim().isEmpty()) {
                    selectedUrl = lowQuality ? radio.radio_url_high : radio.radio_url_low;
                }

                // Only the type "mp3" sets Constant.radio_type to false; every other value,
                // including a different letter case, sets it to true.
                if (Constant.item_radio.get(Constant.position).radio_type.equals("mp3")) {
                    Constant.radio_type = false;
                } else {
                    Constant.radio_type = true;
                }

                // Reads through the icy factory, so ICY stream titles reach its metadata listener
                // while the stream plays.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, icy);

                // ".m3u8" is checked before ".m3u" because every ".m3u8" URL also contains ".m3u"
                // and would otherwise be treated as a playlist file. HLS streams get an HLS
                // source, and the ID3 frames in them arrive at onMetadata.
                if (selectedUrl.contains(".m3u8") || selectedUrl.contains(".M3U8")) {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(false)
                            .setExtractorFactory(new DefaultHlsExtractorFactory())
                            .createMediaSource(Uri.parse(selectedUrl));
                } else if (selectedUrl.contains(".m3u") ||
                        selectedUrl.contains("yp.shoutcast.com/sbin/tunein-station.m3u?id=")) {
                    String streamUrl = URLParser.getUrl(selectedUrl);
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(new DefaultExtractorsFactory())
                            .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
                } else if (selectedUrl.contains(".pls") ||
                        selectedUrl.contains("listen.pls?sid=") ||
                        selectedUrl.contains("yp.shoutcast.com/sbin/tunein-station.pls?id=")) {
                    String streamUrl = URLParser.getUrl(selectedUrl);
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(new DefaultExtractorsFactory())
                            .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
                } else {
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(new DefaultExtractorsFactory())
                            .createMediaSource(MediaItem.fromUri(Uri.parse(selectedUrl)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return params;
        }

        /**
         * Drops the result when auto-reconnect was disarmed or a newer play command or a pause
         * came in while the source was being built. pauseRequested is cleared just before prepare,
         * so stream titles are published again from the new source.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!shouldAutoReconnect || commandGeneration != playbackCommandGeneration) {
                return;
            }
            if (context == null || Constant.exoPlayer == null || mediaSource == null) {
                Log.e(TAG, "Stream preparation failed: no media source available");
                beginReconnect(null);
            } else {
                try {
                    pauseRequested = false;
                    // prepare is called with resetPosition and resetState set to true, so no
                    // position or timeline from the previous source carries over.
                    Constant.exoPlayer.prepare(mediaSource, true, true);
                    // Playback starts once the stream has buffered enough data.
                    Constant.exoPlayer.setPlayWhenReady(true);
                    updateView();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to prepare radio stream; scheduling reconnect", e);
                    beginReconnect(e);
                }
            }
        }
    }

    /**
     * A full or transient loss of focus while playing toggles playback off and records
     * Constant.isRadioPlaying as true. A later gain, or a transient loss where ducking is allowed,
     * toggles playback again only while that flag is set, and clears it.
     */
    AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN:
                if (Constant.isRadioPlaying) {
                    Constant.isRadioPlaying = false;
                    togglePlayPause();
                    break;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    togglePlayPause();
                    Constant.isRadioPlaying = true;
                    break;
                } else {
                    Constant.isRadioPlaying = false;
                    break;
                }
        }
    };

    /**
     * Pauses when the system reports that audio is becoming noisy, for example when headphones are
     * unplugged. This receiver is registered in onCreate and unregistered by stop or onDestroy.
     */
    BroadcastReceiver onHeadPhoneDetect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaying()) {
                pause();
            }
        }
    };

    Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        // While armed, BUFFERING is published to the session. An ended live stream is treated as a
        // failure. READY with playWhenReady clears the reconnect cycle but keeps auto-reconnect
        // armed, updates the UI, creates the notification the first time and cancels the watchdog.
        // The wake lock follows playWhenReady.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_BUFFERING
                    && shouldAutoReconnect
                    && mediaSessionCompat != null) {
                try {
                    mediaSessionCompat.setActive(true);
                    mediaSessionCompat.setPlaybackState(
                            createPlaybackState(PlaybackStateCompat.STATE_BUFFERING));
                } catch (Exception e) {
                    Log.w(TAG, "Unable to publish buffering state", e);
                }
            }
            if (playbackState == Player.STATE_ENDED && !isReconnecting && shouldAutoReconnect) {
                beginReconnect(null);
            }
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (!isCanceled) {
                    isReconnecting = false;
                    cancelStreamLossActionTimer();
                    isReconnectAttemptInProgress = false;
                    isReconnectScheduled = false;
                    reconnectAttempt = 0;
                    reconnectHandler.removeCallbacks(reconnectRunnable);
                    shouldAutoReconnect = true;
                    MainActivity activity = getActiveMainActivity();
                    if (activity != null) {
                        activity.seekBarUpdate();
                        activity.setBuffer(false);
                    }
                    if (builder == null) {
                        createNotification();
                    } else {
                        notificationManager.notify(NOTIFICATION_ID, builder.build());
                        updateNotificationPlay(Constant.exoPlayer.getPlayWhenReady());
                    }

                    changePlayPause(true);
                    if (mediaSessionCompat != null) {
                        mediaSessionCompat.setActive(true);
                        mediaSessionCompat.setPlaybackState(
                                createPlaybackState(PlaybackStateCompat.STATE_PLAYING));
                    }
                    if (isCounterRunning){
                        mCountDownTimer.cancel();
                    }
                } else {
                    isCanceled = false;
                    stopExoPlayer();
                }
            }

            if (playWhenReady) {
                // The lock is held until playback pauses or the service stops. The isHeld check
                // prevents acquiring it again while it is still held.
                if (!mWakeLock.isHeld()) mWakeLock.acquire();
            } else {
                if (mWakeLock.isHeld()) mWakeLock.release();
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        // Every player error starts or continues the reconnect cycle. The watchdog is cancelled so
        // that it does not stop the service in the middle of the retries.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
           beginReconnect(error);
            if (isCounterRunning) {
                mCountDownTimer.cancel();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    /**
     * Stops the player without releasing it, so the same instance can be prepared again later.
     * Each step is wrapped on its own, so a failure in the first still lets the second run.
     */
    public void stopExoPlayer() {
        if (Constant.exoPlayer != null) {
            try {
                Constant.exoPlayer.setPlayWhenReady(false);
            } catch (Exception ignored) {
            }
            try {
                Constant.exoPlayer.stop();
            } catch (Exception e) {
                Log.w(TAG, "Unable to stop ExoPlayer", e);
            }
        }
    }

    /**
     * Always reports position 0 and speed 1, since a live stream has no position, together with
     * the same set of transport actions for every state. The result is also stored in
     * playbackState.
     */
    private PlaybackStateCompat createPlaybackState(int state) {
        return playbackState = stateBuilder
                // Transport actions exposed to media controllers.
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_STOP)
                .setState(state, 0L, 1)
                .build();
    }

    /**
     * Both focus callbacks only publish the matching session state and leave the player untouched.
     */
    @Override
    public void onFocusGained() {
        if (mediaSessionCompat != null) {
            mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_PLAYING));
        }
    }

    @Override
    public void onFocusLost() {
        if (mediaSessionCompat != null) {
            mediaSessionCompat.setPlaybackState(createPlaybackState(PlaybackStateCompat.STATE_PAUSED));
        }
    }

    /**
     * Reads ICY metadata with the app's user agent, follows redirects between http and https, and
     * gives up connecting after 5,000 ms. Headers are ignored. A non-blank stream title goes to
     * publishStreamMetadata. A blank one falls back to the station name after 500 ms, unless a
     * pause or a new stream has come in meanwhile.
     */
    public IcyHttpDataSourceFactory icy = new IcyHttpDataSourceFactory.Builder(Tools.getUserAgent())
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMillis(5000)
            .setIcyHeadersListener(headers -> {
            })
            .setIcyMetadataChangeListener(metadata -> {
                if (metadata == null) {
                    return;
                }
                try {
                    String streamTitle = metadata.getStreamTitle();
                    if (pauseRequested) {
                        return;
                    }
                    if (streamTitle != null && !streamTitle.trim().isEmpty()) {
                        publishStreamMetadata(streamTitle);
                    } else {
                        final long metadataGeneration = metadataStreamGeneration;
                        Tools.postDelayed(() -> {
                            if (pauseRequested || metadataGeneration != metadataStreamGeneration) {
                                return;
                            }
                            try {
                                String stationName = getCurrentStationName();
                                updateNotificationMetadata(stationName);
                                updateMediaSessionMetadata(stationName);
                            } catch (Exception e) {
                                Log.w(TAG, "Unable to publish stream metadata", e);
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unable to process ICY metadata", e);
                }
            })
            .build();

    /**
     * Picks a title from the ID3 entries by class name and reads their fields by reflection. A
     * text-frame title whose description is null or mentions "title" wins. Otherwise the TPE1 and
     * TIT2 values are combined, so "Artist" and "Song" become "Artist - Song", or whichever one
     * exists is used alone. A comment frame counts as the song only when no song has been found
     * before it.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        if (metadata == null) {
            return;
        }
        String title = "";
        String artist = "";
        String song = "";
        try {
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry == null) {
                    continue;
                }
                String entryType = entry.getClass().getSimpleName();
                String id = readMetadataField(entry, "id");
                String value = readMetadataField(entry, "value");
                if ("TextInformationFrame".equals(entryType)) {
                    if ("TIT2".equalsIgnoreCase(id) && !isEmptyMetadata(value)) {
                        song = value;
                    } else if ("TPE1".equalsIgnoreCase(id) && !isEmptyMetadata(value)) {
                        artist = value;
                    }
                } else if ("TxxxFrame".equals(entryType)) {
                    String description = readMetadataField(entry, "description");
                    if (!isEmptyMetadata(value) && (description == null
                            || description.toLowerCase(Locale.ROOT).contains("streamtitle")
                            || description.toLowerCase(Locale.ROOT).contains("title"))) {
                        title = value;
                    }
                } else if ("CommentFrame".equals(entryType) && isEmptyMetadata(song)) {
                    String text = readMetadataField(entry, "text");
                    if (!isEmptyMetadata(text)) {
                        song = text;
                    }
                }
            }

            if (isEmptyMetadata(title)) {
                if (!isEmptyMetadata(artist) && !isEmptyMetadata(song)) {
                    title = artist + " - " + song;
                } else if (!isEmptyMetadata(song)) {
                    title = song;
                } else if (!isEmptyMetadata(artist)) {
                    title = artist;
                }
            }
            if (!isEmptyMetadata(title)) {
                publishStreamMetadata(title);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to parse HLS ID3 metadata", e);
        }
    }

    /**
     * Tries a public field first, which includes inherited ones. It then tries a field declared on
     * the entry's own class, made accessible. It returns null when neither exists or the value is
     * null, and any other value is converted with String.valueOf.
     */
    private String readMetadataField(Object entry, String fieldName) {
        try {
            Object value = entry.getClass().getField(fieldName).get(entry);
            return value == null ? null : String.valueOf(value);
        } catch (Exception ignored) {
            try {
                Field field = entry.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(entry);
                return value == null ? null : String.valueOf(value);
            } catch (Exception ignoredToo) {
                return null;
            }
        }
    }

    private boolean isEmptyMetadata(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Synchronized so that callers on different threads record the last station and title one at a
     * time. Whitespace is collapsed, so "  A\t-  B " becomes "A - B". A repeat of the same station
     * and the same title is dropped. The pair is recorded before the 500 ms delay, so if titles X
     * and then Y arrive within that time, X's task sees Y as the latest and only Y is shown.
     */
    private synchronized void publishStreamMetadata(String rawMetadata) {
        if (pauseRequested || Constant.exoPlayer == null) {
            return;
        }
        String streamTitle = rawMetadata.trim().replaceAll("\\s+", " ");
        if (streamTitle.isEmpty()) {
            return;
        }
        String stationId = radio != null && radio.radio_id != null
                ? radio.radio_id
                : getCurrentStationId();

        boolean stationChanged = !stationId.equals(lastMetadataStationId);
        boolean titleChanged = !streamTitle.equals(lastPublishedStreamTitle);
        if (!stationChanged && !titleChanged) {
            // Only song or station changes are published.
            Log.d(TAG, "Ignoring repeated stream metadata: " + streamTitle);
            return;
        }
        lastMetadataStationId = stationId;
        lastPublishedStreamTitle = streamTitle;

        final long metadataGeneration = metadataStreamGeneration;
        // Publish after a short delay unless a newer title or station has taken over.
        Tools.postDelayed(() -> {
            try {
                String currentStationId = radio != null && radio.radio_id != null
                        ? radio.radio_id
                        : getCurrentStationId();
                if (pauseRequested
                        || metadataGeneration != metadataStreamGeneration
                        || !stationId.equals(currentStationId)
                        || !streamTitle.equals(lastPublishedStreamTitle)) {
                    return;
                }
                // The old track's artwork is cleared only when the title differs from
                // Constant.metadata, so that the previous song's image does not stay up while the
                // new lookup runs.
                boolean songTitleChanged = !streamTitle.equals(Constant.metadata);
                if (songTitleChanged) {
                    MainActivity activity = getActiveMainActivity();
                    if (activity != null) {
                        activity.resetTrackAlbumArt();
                    }
                    updateNotificationAlbumArt("");
                }

                updateNotificationMetadata(streamTitle);
                updateMediaSessionMetadata(streamTitle);
                requestAlbumArt(streamTitle);
            } catch (Exception e) {
                Log.w(TAG, "Unable to publish stream metadata", e);
            }
        }, 500);
    }

    /**
     * Returns the id of the station at Constant.position, or an empty string when the position is
     * out of range or the entry or its id is null.
     */
    private String getCurrentStationId() {
        try {
            if (Constant.item_radio != null
                    && Constant.position >= 0
                    && Constant.position < Constant.item_radio.size()) {
                Radio currentRadio = Constant.item_radio.get(Constant.position);
                if (currentRadio != null && currentRadio.radio_id != null) {
                    return currentRadio.radio_id;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to read current station id for metadata", e);
        }
        return "";
    }

    /**
     * Prefers the list entry at Constant.position, then the current radio field, then the app
     * name. It is used wherever a title or artist needs a station-level fallback.
     */
    private String getCurrentStationName() {
        try {
            if (Constant.item_radio != null
                    && Constant.position >= 0
                    && Constant.position < Constant.item_radio.size()) {
                if (Constant.item_radio.get(Constant.position) != null) {
                    return Constant.item_radio.get(Constant.position).radio_name;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to read current station", e);
        }

        if (radio != null && radio.radio_name != null && !radio.radio_name.trim().isEmpty()) {
            return radio.radio_name;
        }
        return getString(R.string.app_name);
    }

    /**
     * Splits "Artist - Title" at the first " - " only when there is text on both sides, so "Band -
     * Tune" gives artist "Band" and title "Tune". " - Tune" is not split because the separator is
     * at index 0. The existing metadata is copied, so the artwork bitmaps stay.
     */
    private void updateMediaSessionMetadata(String metadata) {
        MediaSessionCompat session = mediaSessionCompat;
        if (session == null) {
            return;
        }
        try {
            String stationName = getCurrentStationName();
            String trackTitle = metadata != null ? metadata.trim() : "";
            String trackArtist = stationName;
            int separator = trackTitle.indexOf(" - ");
            if (separator > 0 && separator + 3 < trackTitle.length()) {
                trackArtist = trackTitle.substring(0, separator).trim();
                trackTitle = trackTitle.substring(separator + 3).trim();
            }
            if (trackTitle.isEmpty()) {
                trackTitle = stationName;
            }

            MediaMetadataCompat existing = session.getController().getMetadata();

            MediaMetadataCompat.Builder metadataBuilder = existing == null
                    ? new MediaMetadataCompat.Builder()
                    : new MediaMetadataCompat.Builder(existing);
            metadataBuilder
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackArtist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, stationName)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, trackTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, trackArtist)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, stationName);
            session.setMetadata(metadataBuilder.build());
            session.setActive(true);
        } catch (Exception e) {
            Log.w(TAG, "Unable to update Bluetooth media metadata", e);
        }
    }

    /**
     * Accepts a station bitmap, for example from the screen, only for the station that is current
     * and only while the service is not stopping. The bitmap is copied, so the caller or Glide can
     * release the original while this service keeps its own copy in the field and the LRU cache.
     * It goes to the notification only when no track artwork is showing.
     */
    public void updateStationArtworkFromCache(Bitmap artwork, String stationId) {
        if (serviceStopping || artwork == null || artwork.isRecycled()
                || stationId == null || stationId.trim().isEmpty()) {
            return;
        }
        if (radio == null || radio.radio_id == null || !stationId.equals(radio.radio_id)) {
            return;
        }

        Bitmap retained;
        try {
            retained = artwork.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception e) {
            Log.w(TAG, "Unable to retain cached station artwork", e);
            return;
        }
        if (retained == null || retained.isRecycled()) {
            return;
        }

        cachedStationArtwork = retained;
        cachedStationArtworkId = stationId;
        stationArtworkMemoryCache.put(stationId, retained);

        if (!hasTrackArtworkForCurrentTitle) {
            publishNotificationArtwork(retained, "cached station artwork");
        }
    }

    /**
     * Builds the URL the same way as the image URL that next and previous pass to the screen, with
     * spaces replaced by %20. It returns an empty string when the station, its image or the
     * preferences are missing.
     */
    private String getStationArtworkCacheUrl() {
        if (radio == null || radio.radio_image == null || radio.radio_image.trim().isEmpty()
                || sharedPref == null) {
            return "";
        }
        return (sharedPref.getBaseUrl() + "/upload/" + radio.radio_image)
                .trim()
                .replace(" ", "%20");
    }

    /**
     * Bumps the generation before clearing the target, so callbacks from the old target fail
     * isCurrentRequest even if they arrive after the clear.
     */
    private void cancelStationArtworkCacheRequest() {
        stationArtworkCacheGeneration++;
        CustomTarget<Bitmap> target = stationArtworkCacheTarget;
        stationArtworkCacheTarget = null;
        stationArtworkCacheRequestId = "";
        stationArtworkCacheRequestUrl = "";
        if (target != null) {
            try {
                Glide.with(getApplicationContext()).clear(target);
            } catch (Exception e) {
                Log.w(TAG, "Unable to clear station cache request", e);
            }
        }
    }

    /**
     * Posted to the handler because the callers are the target's own callbacks, inside which Glide
     * does not allow a request to be cleared. The request fields are reset only if this target is
     * still the current one, so a newer request is left alone.
     */
    private void releaseStationArtworkCacheTarget(CustomTarget<Bitmap> target) {
        stationArtworkHandler.post(() -> {
            if (stationArtworkCacheTarget == target) {
                stationArtworkCacheTarget = null;
                stationArtworkCacheRequestId = "";
                stationArtworkCacheRequestUrl = "";
            }
            try {
                Glide.with(getApplicationContext()).clear(target);
            } catch (Exception e) {
                Log.w(TAG, "Unable to release station cache resource", e);
            }
        });
    }

    /**
     * Nothing happens while stopping, without a station id, when artwork is already cached,
     * without an image URL, or when an identical request is still running. onlyRetrieveFromCache
     * means a cache miss never downloads the image; it only fails and shows the default image. The
     * target asks for a 512×512 software bitmap.
     */
    private void requestStationArtworkFromGlideCache() {
        if (serviceStopping || radio == null || radio.radio_id == null
                || radio.radio_id.trim().isEmpty()) {
            return;
        }

        if (getCachedStationArtwork() != null) {
            return;
        }

        final String stationId = radio.radio_id;
        final String stationArtworkUrl = getStationArtworkCacheUrl();
        if (stationArtworkUrl.isEmpty()) {
            return;
        }

        if (stationArtworkCacheTarget != null
                && stationId.equals(stationArtworkCacheRequestId)
                && stationArtworkUrl.equals(stationArtworkCacheRequestUrl)) {
            return;
        }

        cancelStationArtworkCacheRequest();
        final long requestGeneration = stationArtworkCacheGeneration;
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(512, 512) {
            private boolean isCurrentRequest() {
                return !serviceStopping
                        && requestGeneration == stationArtworkCacheGeneration
                        && radio != null
                        && stationId.equals(radio.radio_id)
                        && stationArtworkUrl.equals(getStationArtworkCacheUrl());
            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                try {
                    if (isCurrentRequest() && getCachedStationArtwork() == null) {
                        updateStationArtworkFromCache(resource, stationId);
                    }
                } finally {
                    releaseStationArtworkCacheTarget(this);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (isCurrentRequest()) {
                    // Cache-only request: a miss does not start a network download.
                    Log.d(TAG, "Station image is not cached; no network request: " + stationId);
                    if (!hasTrackArtworkForCurrentTitle && getCachedStationArtwork() == null) {
                        publishNotificationArtwork(
                                getCachedStationArtworkOrDefault(),
                                "default artwork after station cache miss");
                    }
                }
                releaseStationArtworkCacheTarget(this);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        };
        stationArtworkCacheRequestId = stationId;
        stationArtworkCacheRequestUrl = stationArtworkUrl;
        stationArtworkCacheTarget = target;

        try {
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(stationArtworkUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .onlyRetrieveFromCache(true)
                    .disallowHardwareConfig()
                    .into(target);
        } catch (Exception e) {
            cancelStationArtworkCacheRequest();
            Log.w(TAG, "Unable to read station image from Glide cache", e);
        }
    }

    /**
     * Copies the current session metadata and replaces only the three artwork keys, so the titles
     * already shown stay.
     */
    private void updateMediaSessionArtwork(Bitmap artwork) {
        if (artwork == null || mediaSessionCompat == null) {
            return;
        }
        try {
            MediaMetadataCompat current = mediaSessionCompat.getController().getMetadata();
            MediaMetadataCompat.Builder metadata = current == null
                    ? new MediaMetadataCompat.Builder()
                    : new MediaMetadataCompat.Builder(current);
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork);
            mediaSessionCompat.setMetadata(metadata.build());
        } catch (Exception e) {
            Log.w(TAG, "Unable to update media session artwork", e);
        }
    }

    /**
     * Cancels the previous lookup and captures the metadata generation and the trimmed title.
     * Responses count only while nothing was paused, the generation is unchanged and that title is
     * still the latest. An empty or failed result resets the track artwork so that station artwork
     * is shown instead.
     */
    private void requestAlbumArt(String metadata) {
        if (metadata == null || metadata.trim().isEmpty() || pauseRequested) {
            return;
        }
        cancelAlbumArtLookup();
        final long requestStreamGeneration = metadataStreamGeneration;
        final String requestedTitle = metadata.trim();
        try {
            callbackCall = RestAdapter.createAlbumArtAPI()
                    .getAlbumArt(requestedTitle, "music", 1);
            callbackCall.enqueue(new Callback<CallbackAlbumArt>() {
                private boolean isRequestCurrent() {
                    return !pauseRequested
                            && requestStreamGeneration == metadataStreamGeneration
                            && requestedTitle.equals(lastPublishedStreamTitle);
                }

                @Override
                public void onResponse(Call<CallbackAlbumArt> call, Response<CallbackAlbumArt> response) {
                    if (!isRequestCurrent()) {
                        return;
                    }
                    try {
                        CallbackAlbumArt art = response.body();
                        if (!response.isSuccessful() || art == null || art.results == null
                                || art.results.isEmpty() || art.results.get(0) == null
                                || art.results.get(0).artworkUrl100 == null
                                || art.results.get(0).artworkUrl100.trim().isEmpty()) {
                            MainActivity activity = getActiveMainActivity();
                            if (activity != null) {
                                activity.resetTrackAlbumArt();
                            }
                            updateNotificationAlbumArt("");
                            return;
                        }

                        // Asks for a larger image by rewriting the size token in the URL, so
                        // ".../100x100bb.jpg" becomes ".../1000x1000bb.jpg". A URL without that
                        // token is used as it is.
                        String artWorkUrl = art.results.get(0).artworkUrl100
                                .replace("100x100bb", "1000x1000bb");
                        MainActivity activity = getActiveMainActivity();
                        if (activity != null) {
                            activity.changeAlbumArt(artWorkUrl);
                            Tools.postDelayed(() -> {
                                if (!isRequestCurrent()) {
                                    return;
                                }
                                MainActivity currentActivity = getActiveMainActivity();
                                if (currentActivity != null) {
                                    try {
                                        currentActivity.showImageAlbumArt(true);
                                    } catch (Exception e) {
                                        Log.w(TAG, "Unable to update album art view", e);
                                    }
                                }
                            }, 100);
                        }
                        updateNotificationAlbumArt(artWorkUrl);
                    } catch (Exception e) {
                        Log.w(TAG, "Unable to process album artwork response", e);
                    }
                }

                @Override
                public void onFailure(Call<CallbackAlbumArt> call, Throwable t) {
                    if (!isRequestCurrent()) {
                        return;
                    }
                    Log.w(TAG, "Album artwork lookup failed", t);
                    MainActivity activity = getActiveMainActivity();
                    if (activity != null) {
                        activity.resetTrackAlbumArt();
                    }
                    updateNotificationAlbumArt("");
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Unable to request album artwork", e);
        }
    }

    /**
     * Binding is not supported. Other components reach the service through getInstance or start it
     * with an intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public Radio getPlayingRadioStation() {
        return radio;
    }

    /**
     * Applies updates only when the ids match, and only non-blank name, image and category values
     * overwrite the current station. The stream URLs are not changed. The result is persisted so
     * that a restart shows the updated details.
     */
    public void refreshPlayingStationDetails(Radio updatedRadio) {
        if (radio == null || updatedRadio == null || radio.radio_id == null
                || !radio.radio_id.equals(updatedRadio.radio_id)) {
            return;
        }
        if (updatedRadio.radio_name != null && !updatedRadio.radio_name.trim().isEmpty()) {
            radio.radio_name = updatedRadio.radio_name;
        }
        if (updatedRadio.radio_image != null && !updatedRadio.radio_image.trim().isEmpty()) {
            radio.radio_image = updatedRadio.radio_image;
        }
        if (updatedRadio.category_name != null && !updatedRadio.category_name.trim().isEmpty()) {
            radio.category_name = updatedRadio.category_name;
        }
        persistStation(radio);
    }

    /**
     * Blocks the calling thread, so it must run off the main thread; updateNotificationArtwork
     * calls it from doInBackground. Spaces are encoded, and connecting and reading each time out
     * after 5,000 ms. Only an HTTP 200 response is decoded, and every failure returns null.
     */
    private Bitmap getBitmapFromURL(String src) {
        if (src == null || src.trim().isEmpty()) {
            return null;
        }
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(src.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream input = connection.getInputStream()) {
                    myBitmap = BitmapFactory.decodeStream(input);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to download radio artwork", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return myBitmap;
    }

    /**
     * Notification channels exist only on Android 8.0 and later; the method returns false below
     * that. Low importance keeps the ongoing notification silent, and creating a channel whose id
     * already exists does not add a second one.
     */
    private boolean createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            return true;
        }
        return false;
    }

    private void createNotification() {
        createNotificationChannel();
        buildNotification();
    }

    /**
     * Returns the owned bitmap when it belongs to the current station. Otherwise it falls back to
     * the LRU entry and promotes it into the field, and it returns null when neither exists or
     * there is no station id.
     */
    private Bitmap getCachedStationArtwork() {
        final String stationId = radio != null && radio.radio_id != null ? radio.radio_id : "";
        if (stationId.isEmpty()) {
            return null;
        }

        Bitmap instanceArtwork = cachedStationArtwork;
        if (instanceArtwork != null && !instanceArtwork.isRecycled()
                && stationId.equals(cachedStationArtworkId)) {
            return instanceArtwork;
        }

        Bitmap memoryArtwork = stationArtworkMemoryCache.get(stationId);
        if (memoryArtwork != null && !memoryArtwork.isRecycled()) {
            cachedStationArtwork = memoryArtwork;
            cachedStationArtworkId = stationId;
            return memoryArtwork;
        }
        return null;
    }

    /**
     * Decodes the placeholder resource on every call and scales it to 128×128. It returns null
     * only when the resource cannot be decoded.
     */
    private Bitmap getCachedStationArtworkOrDefault() {
        Bitmap artwork = getCachedStationArtwork();
        if (artwork != null) {
            return artwork;
        }
        Bitmap placeholder = BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_thumbnail);
        if (placeholder == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(placeholder, 128, 128, false);
    }

    /**
     * Sets the artwork as the notification's large icon and in the session metadata. The source
     * string is used only in the log message on failure.
     */
    private void publishNotificationArtwork(Bitmap artwork, String source) {
        if (artwork == null || artwork.isRecycled()) {
            return;
        }
        if (builder != null && notificationManager != null) {
            try {
                builder.setLargeIcon(artwork);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            } catch (Exception e) {
                Log.w(TAG, "Unable to publish " + source, e);
            }
        }
        // Keep the media session artwork in line with the notification.
        updateMediaSessionArtwork(artwork);
    }

    /**
     * An empty URL bumps the generation, which invalidates any track download still in flight,
     * clears the track-art flag, shows the station artwork and asks Glide's cache for it. Any
     * other URL is downloaded in the background and applied only if it is still the latest
     * request. If download 7 is still running when an empty URL bumps the generation to 8, its
     * result is discarded.
     */
    private void updateNotificationAlbumArt(String artWorkUrl) {
        if (serviceStopping) {
            return;
        }
        if (artWorkUrl == null || artWorkUrl.trim().isEmpty()) {
            // Drop the previous track artwork and fall back to the station image.
            notificationArtworkGeneration++;
            hasTrackArtworkForCurrentTitle = false;

            Bitmap cachedArtwork = getCachedStationArtwork();
            if (cachedArtwork != null && !cachedArtwork.isRecycled()) {
                publishNotificationArtwork(cachedArtwork, "cached station artwork");
            }

            // Ask Glide only for an already-cached station image.
            requestStationArtworkFromGlideCache();
            return;
        }

        final long artworkRequest = ++notificationArtworkGeneration;
        AsyncTaskExecutor<Void, Void, Bitmap> downloadTask =
                new AsyncTaskExecutor<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void param) {
                        try {
                            return getBitmapFromURL(artWorkUrl);
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to update notification artwork", e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (serviceStopping
                                || artworkRequest != notificationArtworkGeneration
                                || pauseRequested
                                || result == null) {
                            return;
                        }
                        hasTrackArtworkForCurrentTitle = true;
                        publishNotificationArtwork(result, "iTunes media artwork");
                    }
                };
        downloadTask.execute();
    }

    /**
     * Sends the text to the screen and to the notification. The station name becomes the
     * notification title and the track text its content line, replacing a reconnecting message.
     */
    private void updateNotificationMetadata(String metadata) {
        if (serviceStopping) {
            return;
        }
        MainActivity activity = getActiveMainActivity();
        if (activity != null) {
            try {
                activity.changeSongName(metadata);
            } catch (Exception e) {
                Log.w(TAG, "Unable to update song title in Activity", e);
            }
        }
        if (builder == null) {
            return;
        }
        try {
            String title = radio != null ? radio.radio_name : getString(R.string.app_name);
            builder.setContentTitle(title);
            builder.setContentText(metadata == null ? "" : metadata);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Log.w(TAG, "Unable to update media notification metadata", e);
        }
    }

    /**
     * The content intent starts the launcher activity. The large icon prefers cached station
     * artwork, then the session's current art, then the placeholder, and the session art wins
     * while track artwork is showing. Compact view shows actions 0 to 2, which are previous,
     * toggle and next. Swiping the notification away sends SHUTDOWN.
     */
    private void buildNotification() {
        Intent intent = new Intent(RadioPlayerService.this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(RadioPlayerService.this, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String stationName = radio != null ? radio.radio_name : getString(R.string.app_name);
        String categoryName = radio != null ? radio.category_name : "";
        builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // Prefer the cached station artwork, then the current MediaSession bitmap,
        // then the default image.
        Bitmap artwork = getCachedStationArtwork();
        if (artwork == null && mediaSessionCompat != null) {
            MediaMetadataCompat metadata = mediaSessionCompat.getController().getMetadata();
            Bitmap currentArtwork = metadata != null
                    ? metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                    : null;
            if (currentArtwork != null && !currentArtwork.isRecycled()) {
                artwork = currentArtwork;
            }
        }
        if (artwork == null) {
            artwork = getCachedStationArtworkOrDefault();
        }
        if (hasTrackArtworkForCurrentTitle && mediaSessionCompat != null) {
            MediaMetadataCompat metadata = mediaSessionCompat.getController().getMetadata();
            Bitmap currentArtwork = metadata != null
                    ? metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                    : null;
            if (currentArtwork != null && !currentArtwork.isRecycled()) {
                artwork = currentArtwork;
            }
        }
        builder.setContentIntent(pendingIntent)
                .setLargeIcon(artwork)
                .setTicker(stationName)
                .setSmallIcon(R.drawable.ic_radio_notif)
                .setContentTitle(stationName)
                .setContentText(categoryName)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(0)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSessionCompat.getSessionToken())
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOngoing(true)
                .setDeleteIntent(getPlaybackAction(ACTION_SHUTDOWN))
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_noti_previous, "previous", getPlaybackAction(ACTION_PREVIOUS))
                .addAction(R.drawable.ic_noti_pause, "pause", getPlaybackAction(ACTION_TOGGLE))
                .addAction(R.drawable.ic_noti_next, "next", getPlaybackAction(ACTION_NEXT))
                .addAction(R.drawable.ic_noti_close, "close", getPlaybackAction(ACTION_SHUTDOWN));
        startForeground(NOTIFICATION_ID, builder.build());
        // Cache-only request for station art.
        requestStationArtworkFromGlideCache();
    }

    /**
     * Rebuilds the actions so that the toggle shows pause or play as appropriate. The notification
     * is ongoing only while playing, so a paused one can be swiped away, which sends SHUTDOWN
     * through the delete intent.
     */
    private void updateNotificationPlay(Boolean isPlay) {
        if (serviceStopping) {
            return;
        }
        if (builder == null || notificationManager == null) {
            return;
        }

        try {
            builder.setOngoing(Boolean.TRUE.equals(isPlay));
            builder.setDeleteIntent(getPlaybackAction(ACTION_SHUTDOWN));

            builder.clearActions();
            builder.addAction(R.drawable.ic_noti_previous, "previous",
                    getPlaybackAction(ACTION_PREVIOUS));
            if (Boolean.TRUE.equals(isPlay)) {
                builder.addAction(R.drawable.ic_noti_pause, "pause",
                        getPlaybackAction(ACTION_TOGGLE));
            } else {
                builder.addAction(R.drawable.ic_noti_play, "Play",
                        getPlaybackAction(ACTION_TOGGLE));
            }
            builder.addAction(R.drawable.ic_noti_next, "next",
                    getPlaybackAction(ACTION_NEXT));
            builder.addAction(R.drawable.ic_noti_close, "close",
                    getPlaybackAction(ACTION_SHUTDOWN));

            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSessionCompat != null
                            ? mediaSessionCompat.getSessionToken() : null)
                    .setShowActionsInCompactView(0, 1, 2));
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Log.w(TAG, "Unable to update playback notification actions", e);
        }
    }

    /**
     * Targets this service with the action string. Using the action's hash as the request code
     * gives each action its own PendingIntent, and FLAG_UPDATE_CURRENT keeps an existing one up to
     * date.
     */
    private PendingIntent getPlaybackAction(String action) {
        Intent intent = new Intent(this, RadioPlayerService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Unlike stop, this releases the player and sets Constant.exoPlayer to null, releases the
     * session, and unregisters the network callback and the command receiver. The noisy receiver
     * is unregistered last in its block, because stop may already have removed it, and the
     * exception that follows must not skip the wake lock and focus cleanup.
     */
    @Override
    public void onDestroy() {
        serviceStopping = true;
        stopRequested = true;
        cancelStationArtworkCacheRequest();
        cancelReconnect();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && connectivityManager != null
                    && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to unregister network callback", e);
        }

        try {
            if (mediaSessionCompat != null) {
                mediaSessionCompat.setActive(false);
                mediaSessionCompat.release();
                mediaSessionCompat = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Media session cleanup failed", e);
        }

        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            Log.w(TAG, "Broadcast receiver cleanup failed", e);
        }

        try {
            if (Constant.exoPlayer != null) {
                Constant.exoPlayer.removeListener(eventListener);
                Constant.exoPlayer.stop();
                Constant.exoPlayer.release();
                Constant.exoPlayer = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Player cleanup failed", e);
        }

        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
            }
            unregisterReceiver(onHeadPhoneDetect);
        } catch (Exception e) {
            Log.w(TAG, "Audio service cleanup failed", e);
        }

        service = null;
        super.onDestroy();
    }

}
