/*
 * Drives a single-station radio player screen: setupScreen reads configuration and UI settings
 * from dataManager, fills the player views, registers a broadcast receiver and starts or re-syncs
 * playback. Commands go to the player service as action strings through startPlayerService. The
 * service answers with package-prefixed broadcasts carrying a KEY_ACTION and a value extra, which
 * PlayerReceiver routes to onPlayerAction to update loading, buffering, play and pause,
 * sleep-timer and track views. uiPlayerType chooses circular or rectangular artwork and whether
 * the cover spins while playing. Volume is kept in step between the music stream and a seek bar,
 * and the receiver lives from registerPlayerReceiver until onDestroy.
 */
package com.calteto.xgoose;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.calteto.xgoose.model.ConfigureModel;
import com.calteto.xgoose.model.RadioModel;
import com.calteto.xgoose.model.UIConfigModel;
import com.calteto.xgoose.ypylibs.imageloader.GlideImageLoader;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ColorTransform;
import unnamed.LinkUtils;
import unnamed.MainBinding;
import unnamed.MenuHelper;
import unnamed.NetworkUtils;
import unnamed.OnSeekChangeListener;
import unnamed.PlayerManager;
import unnamed.PlayerMetadata;

/**
 * Activity bound to MainBinding that also serves as the click listener, so one onClick handles the
 * play button and the four social buttons by view id.
 */
public class XSingleRadioMainActivity extends XRadioFragmentActivity<MainBinding> implements View.OnClickListener {

    /**
     * Set by initConfig from the configure model, or null when there is none, and passed to
     * RadioModel.getArtWork to build artwork addresses, so initConfig has to run before any
     * artwork is loaded.
     */
    public String urlEndPoint;
    /**
     * Set together with urlEndPoint by initConfig, and null when no configure model exists.
     */
    public String apiKey;

    /**
     * Holds the running cover spin. It is non-null only between startRotation and stopRotation,
     * and stopRotation uses it to tell whether there is an animation to clear.
     */
    private RotateAnimation rotateAnimation;
    /**
     * Non-null while the receiver is registered. registerPlayerReceiver checks it to avoid
     * registering twice, and onDestroy uses it to unregister once.
     */
    private PlayerReceiver playerReceiver;
    /**
     * Obtained in setupScreen. The volume methods catch exceptions, so a call made before setup
     * only prints a stack trace.
     */
    private AudioManager audioManager;
    /**
     * Artwork transform passed to the image loader only for circular layouts. It is created in
     * setupScreen before loadRadioInfo first loads artwork.
     */
    private ColorTransform imageTransform;

    /**
     * Layout style, 6 until setupScreen reads it from UIConfigModel. Types 2, 3, 5 and 6 use
     * circular artwork, and only 3 and 6 rotate the cover while playing.
     */
    private int uiPlayerType = 6;
    /**
     * Written by applyFullBg. A value of 1 makes the player content and the background view
     * transparent.
     */
    private int fullBgFlag;

    /**
     * A prepared player only needs a toggle. Otherwise playDefaultRadio starts the first station,
     * or shows the offline toast.
     */
    private void togglePlayback() {
        if (PlayerManager.getInstance().isPrepared()) {
            startPlayerService(".action.ACTION_TOGGLE_PLAYBACK");
        } else {
            playDefaultRadio();
        }
    }

    /**
     * Accepts only the package-prefixed player broadcast and reads the event name from KEY_ACTION.
     * Cover-art events carry a string value and every other event carries a long. Any exception is
     * printed, so a malformed broadcast cannot crash the activity.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    final String action = intent.getAction();
                    // The package-name prefix matches the filter added in registerPlayerReceiver.
                    if (!TextUtils.isEmpty(action) && action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                        final String act = intent.getStringExtra("KEY_ACTION");
                        if (!TextUtils.isEmpty(act)) {
                            if (act.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                                final String coverArtUrl = intent.getStringExtra("value");
                                loadCoverArt(coverArtUrl);
                            } else {
                                // Becomes -1 when the extra is missing. Buffering and sleep mode
                                // both treat a non-positive value as nothing to display.
                                long diff = intent.getLongExtra("value", -1);
                                onPlayerAction(act, diff);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches the action case-insensitively in three independent groups: loading flags, reset or
     * buffering, and playback state. One action can therefore run a branch in more than one group.
     * diff is the buffering percentage for buffering events and the sleep-timer value for
     * sleep-mode events.
     */
    public void onPlayerAction(final String action, final long diff) {
        if (action.equalsIgnoreCase(".action.ACTION_LOADING")) {
            showLoading(true);
        }
        if (action.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            showLoading(false);
        }
        // After a reset, updateInfo falls back to the station name and tags, and passing null
        // makes loadCoverArt fall back to the current station's own artwork.
        if (action.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            updateInfo();
            loadCoverArt(null);
        }
        else if (action.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            // The spinner is hidden first so that the percentage text in tvInfo takes its place.
            showLoading(false);
            showBuffering(diff);
        }

        // Completion shows the ended title, asks the service to stop and restores the station
        // artwork.
        if (action.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            onPlaybackEnded();
            loadCoverArt(null);
        }
        else if (action.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            setPlayingState(false);
        }
        else if (action.equalsIgnoreCase(".action.ACTION_PLAY")) {
            setPlayingState(true);
        }
        else if (action.equalsIgnoreCase(".action.ACTION_STOP")
            || action.equalsIgnoreCase(".action.ACTION_ERROR")) {
            // Stop and error both hide the sleep-timer label. An error also shows a toast: a
            // play-error message when online and a connect prompt when offline.
            setPlayingState(false);
            ((MainBinding)viewBinding).layoutPlayer.tvSleepTimer.setVisibility(View.INVISIBLE);
            if (action.equalsIgnoreCase(".action.ACTION_ERROR")) {
                showToast(NetworkUtils.isOnline(this) ? R.string.info_play_error : R.string.info_connect_to_play);
            }
        }
        else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            updateInfo();
        }
        else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            updateSleepMode(diff);
        }
    }

    /**
     * Always calls stopRotation first so that only one spin is attached. A pass turns 3 × 720 =
     * 2160 degrees in 180000 ms, which is 12 degrees per second or one full turn every 30 s,
     * around the image's centre. The pass repeats 1000 times, and only layout types 3 and 6 get
     * it.
     */
    private void startRotation() {
        try {
            if (uiPlayerType == 3 || uiPlayerType == 6) {
                stopRotation();
                rotateAnimation = new RotateAnimation(0, 720 * 3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f) {
                    private boolean started;

                    @Override
                    public boolean getTransformation(long currentTime, Transformation outTransformation) {
                        // the rotation starts at the first frame it is drawn
                        if (!started) {
                            started = true;
                            // Taking the first drawn frame's time as the start time makes the spin
                            // begin at 0 degrees, even when the view is drawn some time after
                            // startAnimation.
                            setStartTime(currentTime);
                        }
                        return super.getTransformation(currentTime, outTransformation);
                    }
                };
                rotateAnimation.setDuration(60000 * 3);
                rotateAnimation.setRepeatCount(1000);
                ((MainBinding)viewBinding).layoutPlayer.imgRadio.startAnimation(rotateAnimation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the animation from the view, cancels it and nulls the field, so a second call does
     * nothing.
     */
    private void stopRotation() {
        if (rotateAnimation != null) {
            ((MainBinding)viewBinding).layoutPlayer.imgRadio.clearAnimation();
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    /**
     * A positive diff shows the time formatted by formatTime. Zero or a negative value hides the
     * label and resets its text to 00:00.
     */
    private void updateSleepMode(long diff) {
        ((MainBinding)viewBinding).layoutPlayer.tvSleepTimer.setVisibility(diff > 0 ? View.VISIBLE : View.INVISIBLE);
        ((MainBinding)viewBinding).layoutPlayer.tvSleepTimer.setText(diff > 0 ? formatTime(diff) : "00:00");
    }

    /**
     * Sends play only when PlayerManager accepts the station, meaning setCurrentRadio returns
     * true. Any exception sends a stop action instead.
     */
    public void playRadio(RadioModel radioModel) {
        try {
            if (PlayerManager.getInstance().setCurrentRadio(radioModel)) {
                startPlayerService(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            startPlayerService(".action.ACTION_STOP");
        }
    }

    /**
     * When offline, stops a prepared player and shows the connect toast. When online with a
     * prepared player, it returns without doing anything. Otherwise it plays the first station of
     * list 9 from dataManager.
     */
    public void playDefaultRadio() {
        if (!NetworkUtils.isOnline(this)) {
            if (PlayerManager.getInstance().isPrepared()) {
                startPlayerService(".action.ACTION_STOP");
            }
            showToast(R.string.info_connect_to_play);
            return;
        }

        // already playing
        if (PlayerManager.getInstance().isPrepared()) {
            return;
        }

        // play default
        final ArrayList<RadioModel> collection = dataManager.getListData(9);
        if (collection != null && collection.size() > 0) {
            // ArrayList.clone is a shallow copy, so adding or removing items in the dataManager
            // list later does not change the player's list.
            ArrayList<RadioModel> clone = (ArrayList<RadioModel>) collection.clone();
            PlayerManager.getInstance().setListRadios(clone);

            // A null or empty list starts nothing and leaves the info views as they are.
            RadioModel defaultRadio = collection.get(0);
            playRadio(defaultRadio);

            updateInfo();
        }
    }

    /**
     * An empty URL falls back to the current radio's artwork, built with urlEndPoint. If there is
     * still no URL, default art is shown. Circular layouts get imageTransform and the circular
     * placeholder, and the others get the rectangular placeholder.
     */
    public void loadCoverArt(String coverArtUrl) {
        String artWork = coverArtUrl;
        if (TextUtils.isEmpty(artWork)) {
            RadioModel radio = PlayerManager.getInstance().getCurrentRadio();
            artWork = radio != null ? radio.getArtWork(this.urlEndPoint) : null;
        }

        boolean isCircularImg = (uiPlayerType == 2 || uiPlayerType == 3 || uiPlayerType == 5 || uiPlayerType == 6);
        if (!TextUtils.isEmpty(artWork)) {
            if (!isCircularImg) {
                GlideImageLoader.displayImage(this, ((MainBinding)viewBinding).layoutPlayer.imgRadio, artWork, R.drawable.ic_big_rect_img_default);
            } else {
                GlideImageLoader.displayImage(this, ((MainBinding)viewBinding).layoutPlayer.imgRadio, artWork, imageTransform, R.drawable.ic_big_circle_img_default);
            }
        } else {
            showDefaultArt();
        }
    }

    /**
     * Picks the placeholder shape with the same circular-type rule as loadCoverArt, and also
     * resets the screen background image to the transparent drawable.
     */
    private void showDefaultArt() {
        boolean isCircularImg = (uiPlayerType == 2 || uiPlayerType == 3 || uiPlayerType == 5 || uiPlayerType == 6);
        if (!isCircularImg) {
            ((MainBinding)viewBinding).layoutPlayer.imgRadio.setImageResource(R.drawable.ic_big_rect_img_default);
        } else {
            ((MainBinding)viewBinding).layoutPlayer.imgRadio.setImageResource(R.drawable.ic_big_circle_img_default);
        }
        ((MainBinding)viewBinding).imgBackground.setImageResource(R.drawable.background_transparent);
    }

    /**
     * Reads the station from dataManager. Non-empty track metadata wins over station data, field
     * by field. For example, a metadata title "Song" with an empty subtitle shows "Song" above the
     * station's tags. A missing station shows the unknown title in both fields.
     */
    public void updateInfo() {
        try {
            RadioModel currentRadio = dataManager.getSingleRadio();
            ((MainBinding)viewBinding).layoutPlayer.tvRadioName.setSelected(true);

            if (currentRadio != null) {
                PlayerMetadata.TrackInfo info = PlayerManager.getInstance().getTrackInfo();
                String radioName = (info != null && !TextUtils.isEmpty(info.title)) ? info.title : currentRadio.getName();
                String radioDes = (info != null && !TextUtils.isEmpty(info.subtitle)) ? info.subtitle : currentRadio.getTags();

                ((MainBinding)viewBinding).layoutPlayer.tvRadioName.setText(radioName);
                ((MainBinding)viewBinding).layoutPlayer.tvRadioDesc.setText(radioDes);
            }
            else {
                ((MainBinding)viewBinding).layoutPlayer.tvRadioName.setText(R.string.title_unknown);
                ((MainBinding)viewBinding).layoutPlayer.tvRadioDesc.setText(R.string.title_unknown);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the title with the ended message, clears the description and asks the service to
     * stop.
     */
    public void onPlaybackEnded() {
        ((MainBinding)viewBinding).layoutPlayer.tvRadioName.setText(R.string.info_radio_ended_title);
        ((MainBinding)viewBinding).layoutPlayer.tvRadioDesc.setText("");
        startPlayerService(".action.ACTION_STOP");
    }

    /**
     * Swaps the controls for the info text and stops the spin and the equalizer bars. The text
     * changes only for a positive value: 45 fills the buffering format with "45%", and -1 keeps
     * the previous text.
     */
    public void showBuffering(long value) {
        ((MainBinding)viewBinding).layoutPlayer.tvInfo.setVisibility(View.VISIBLE);
        ((MainBinding)viewBinding).layoutPlayer.layoutControl.setVisibility(View.INVISIBLE);

        stopRotation();

        if (value > 0) {
            String bufferMsg = String.format(getString(R.string.format_buffering), value + "%");
            ((MainBinding)viewBinding).layoutPlayer.tvInfo.setText(bufferMsg);
        }
        if (((MainBinding)viewBinding).layoutPlayer.equalizerView.isAnimating()) {
            ((MainBinding)viewBinding).layoutPlayer.equalizerView.stopBars();
        }
    }

    /**
     * The controls stay hidden either way, and the spinner and the info text take turns. The
     * spinner is hidden only when it is visible, so a repeated hide request is skipped.
     */
    public void showLoading(boolean show) {
        ((MainBinding)viewBinding).layoutPlayer.layoutControl.setVisibility(View.INVISIBLE);
        ((MainBinding)viewBinding).layoutPlayer.tvInfo.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        if (show) {
            ((MainBinding)viewBinding).layoutPlayer.progressBar.setVisibility(View.VISIBLE);
            ((MainBinding)viewBinding).layoutPlayer.progressBar.show();

            if (((MainBinding)viewBinding).layoutPlayer.equalizerView.isAnimating()) {
                ((MainBinding)viewBinding).layoutPlayer.equalizerView.stopBars();
            }
        }
        else {
            if (((MainBinding)viewBinding).layoutPlayer.progressBar.getVisibility() == View.VISIBLE) {
                ((MainBinding)viewBinding).layoutPlayer.progressBar.hide();
                ((MainBinding)viewBinding).layoutPlayer.progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Brings the controls back, hides the info text and sets the play or pause icon. It starts or
     * stops the equalizer bars, and for types 3 and 6 the cover spin, to match the state.
     */
    public void setPlayingState(boolean isPlaying) {
        ((MainBinding)viewBinding).layoutPlayer.layoutControl.setVisibility(View.VISIBLE);
        ((MainBinding)viewBinding).layoutPlayer.tvInfo.setVisibility(View.INVISIBLE);

        int img = isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        ((MainBinding)viewBinding).layoutPlayer.fbPlay.setImageResource(img);

        if (isPlaying) {
            ((MainBinding)viewBinding).layoutPlayer.equalizerView.animateBars();
        }
        else {
            ((MainBinding)viewBinding).layoutPlayer.equalizerView.stopBars();
        }

        if (uiPlayerType == 3 || uiPlayerType == 6) {
            if (isPlaying) {
                startRotation();
            }
            else {
                stopRotation();
            }
        }
    }

    /**
     * Registers at most once. With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not
     * delivered to the receiver.
     */
    public void registerPlayerReceiver() {
        if (playerReceiver != null) {
            return;
        }
        playerReceiver = new PlayerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        ContextCompat.registerReceiver(this, playerReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Prefers the player's current radio and falls back to the dataManager station. A social
     * button opens its link, titled with the station name, only when that link is non-empty.
     */
    @Override
    public void onClick(final View view) {
        RadioModel currentRadio = PlayerManager.getInstance().getCurrentRadio();
        if (currentRadio == null) {
            currentRadio = dataManager.getSingleRadio();
        }
        final String radioName = currentRadio != null ? currentRadio.getName() : null;

        final int id = view.getId();
        if (id == R.id.fb_play) {
            togglePlayback();
        } else if (id == R.id.btn_facebook) {
            String socialUrl = currentRadio != null ? currentRadio.getUrlFacebook() : null;
            if (!TextUtils.isEmpty(socialUrl)) {
                goToUrl(radioName, socialUrl);
            }
        } else if (id == R.id.btn_instagram) {
            String socialUrl = currentRadio != null ? currentRadio.getUrlInstagram() : null;
            if (!TextUtils.isEmpty(socialUrl)) {
                goToUrl(radioName, socialUrl);
            }
        } else if (id == R.id.btn_twitter) {
            String socialUrl = currentRadio != null ? currentRadio.getUrlTwitter() : null;
            if (!TextUtils.isEmpty(socialUrl)) {
                goToUrl(radioName, socialUrl);
            }
        } else if (id == R.id.btn_website) {
            String socialUrl = currentRadio != null ? currentRadio.getUrlWebsite() : null;
            if (!TextUtils.isEmpty(socialUrl)) {
                goToUrl(radioName, socialUrl);
            }
        }
    }

    /**
     * Clears the running flag and resets player state. A running service is asked to stop, and
     * otherwise the player is released here directly.
     */
    @Override
    public void onExitApp() {
        AppUtils.setAppRunning(this, false);
        resetPlayerState();
        if (isPlayerServiceRunning()) {
            startPlayerService(".action.ACTION_STOP");
        } else {
            PlayerManager.getInstance().release();
        }
        super.onExitApp();
    }

    /**
     * Re-reads the stream volume so that the bar reflects changes made while the screen was away.
     */
    @Override
    public void onRefreshScreen() {
        super.onRefreshScreen();
        updateVolumeBar();
    }

    @Override
    protected void setupToolbar() {
        initToolbar(((MainBinding)viewBinding).toolbar);
    }

    /**
     * Flips the volume bar and its two icons horizontally along with the other mirrored controls.
     */
    @Override
    public void mirrorControls() {
        super.mirrorControls();
        ((MainBinding)viewBinding).layoutPlayer.seekBarVolume.setScaleX(-1);
        ((MainBinding)viewBinding).layoutPlayer.imgVolumeDown.setScaleX(-1);
        ((MainBinding)viewBinding).layoutPlayer.imgVolumeUp.setScaleX(-1);
    }

    /**
     * Steps run in a fixed order. initConfig sets urlEndPoint, and imageTransform, uiPlayerType
     * and audioManager are all set before loadRadioInfo and updateVolumeBar use them. The receiver
     * is registered before playback starts so that the first player broadcasts are caught.
     */
    @Override
    public void setupScreen() {
        super.setupScreen();
        AppUtils.setAppRunning(this, true);
        setIsMainScreen(true);
        resetPlayerState();

        this.initConfig();
        this.setUpBackground();
        this.applyFullBg();
        imageTransform = new ColorTransform();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        updateVolumeBar();

        this.bindClickListeners();

        {
            UIConfigModel uiConfigModel = dataManager.getUIConfigModel();
            uiPlayerType = uiConfigModel != null ? uiConfigModel.getUiPlayer() : 6;
        }

        this.loadRadioInfo();
        ((MainBinding)viewBinding).layoutPlayer.equalizerView.setAnimationDuration(5000);
        ((MainBinding)viewBinding).layoutPlayer.equalizerView.stopBars();

        ((MainBinding)viewBinding).layoutPlayer.seekBarVolume.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeek(SeekParams seekParams){
            }

            /** Call back when touch trigger, and this function be called.
             * @param seekbar The touched seek bar.
             */
            @Override
            public void onStartTrack(IndicatorSeekBar seekbar){
            }

            /**  Call back when touch release, and this function be called.
             * @param seekbar The released seek bar.
             */
            @Override
            public void onStopTrack(IndicatorSeekBar seekbar){
                // Volume is applied only when the touch is released, not while dragging. Flag 0
                // changes the stream without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekbar.getProgress(), 0);
            }
        });

        registerPlayerReceiver();

        // A fresh start toggles playback. A recreated activity only re-syncs the play state and
        // cover art with a service that is already running.
        if (savedState == null) {
            togglePlayback();
        } else {
            if (isPlayerServiceRunning()) {
                boolean isPlaying = PlayerManager.getInstance().isPlaying();
                setPlayingState(isPlaying);

                PlayerMetadata.TrackInfo trackInfo = PlayerManager.getInstance().getTrackInfo();
                final String coverArtUrl = trackInfo != null ? trackInfo.artworkUrl : null;
                loadCoverArt(coverArtUrl);
            }
        }
    }

    @Override
    protected MainBinding inflateBinding() {
        return MainBinding.inflate(getLayoutInflater());
    }

    /**
     * Lowers the music stream by one step, never below 0, and moves the bar to the same value. For
     * example, 0 stays 0.
     */
    public void decreaseVolume() {
            try {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int value = currentVolume - 1;
                if (value < 0) {
                    value = 0;
                }

                ((MainBinding)viewBinding).layoutPlayer.seekBarVolume.setProgress(value);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Each menu id opens a fixed link through goToUrl with a localized title, and rating also
     * marks the app as rated. Every id, handled or not, is then passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id == R.id.action_sleep_mode) {
            showSleepModeDialog();
        }
        else if (id == R.id.action_rate_me) {
            LinkUtils.openUrl(this, String.format("https://www.rustore.ru/catalog/app/com.calteto.xgoose",
                    getPackageName()));
            AppUtils.setRated(this, true);
        }
        else if (id == R.id.action_facebook) {
            final String facebookUrl = "https://vk.com/examplestation";
            goToUrl(getString(R.string.title_facebook), facebookUrl);
        }
        else if (id == R.id.action_twitter) {
            final String twitterUrl = "https://t.me/examplestation";
            goToUrl(getString(R.string.title_twitter), twitterUrl);
        }
        else if (id == R.id.action_website) {
            final String websiteUrl = "https://station.example";
            goToUrl(getString(R.string.title_website), websiteUrl);
        }
        else if (id == R.id.action_insta) {
            final String getInTouchUrl = "https://station.example/feedback";
            goToUrl(getString(R.string.title_instagram), getInTouchUrl);
        }
        else if (id == R.id.action_term_of_use) {
            final String termOfUseUrl = "https://station.example/app/term_of_use.php";
            goToUrl(getString(R.string.title_term_of_use), termOfUseUrl);
        }
        else if (id == R.id.action_privacy_policy) {
            final String privacyPolicyUrl = "https://station.example/app/privacy_policy.php";
            goToUrl(getString(R.string.title_privacy_policy), privacyPolicyUrl);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sets up the action bar, then caches the endpoint and key. Both stay null when dataManager
     * has no configure model.
     */
    private void initConfig() {
        ConfigureModel configureModel = dataManager.getConfigureModel();
        setUpActionBar();
        setActionBarColor(0);
        setActionBarTitle(R.string.title_home_screen);

        urlEndPoint = configureModel != null ? configureModel.getUrlEndPoint() : null;
        apiKey = configureModel != null ? configureModel.getApiKey() : null;
    }

    /**
     * Only a flag of exactly 1 changes anything. A missing UI config counts as 0, and any
     * exception is printed and ignored.
     */
    private void applyFullBg() {
        try {
            UIConfigModel uiConfigModel = dataManager.getUIConfigModel();
            fullBgFlag = uiConfigModel != null ? uiConfigModel.getIsFullBg() : 0;
            if (fullBgFlag == 1) {
                ((MainBinding)viewBinding).layoutPlayer.layoutContent.setBackgroundColor(Color.TRANSPARENT);

                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

        } catch(Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Routes the play button and all four social buttons to the one onClick.
     */
    private void bindClickListeners() {
        ((MainBinding)viewBinding).layoutPlayer.fbPlay.setOnClickListener(this);
        ((MainBinding)viewBinding).layoutPlayer.btnFacebook.setOnClickListener(this);
        ((MainBinding)viewBinding).layoutPlayer.btnInstagram.setOnClickListener(this);
        ((MainBinding)viewBinding).layoutPlayer.btnWebsite.setOnClickListener(this);
        ((MainBinding)viewBinding).layoutPlayer.btnTwitter.setOnClickListener(this);
    }

    /**
     * Volume Up button pressed
     */
    public void increaseVolume() {
        // Raises the stream by one step, clamped to the stream maximum. For example, with a
        // maximum of 15, 15 + 1 stays 15. The bar and the stream get the same value.
        try {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int value = currentVolume + 1;
            if (value >= maxVolume) {
                value = maxVolume;
            }
            ((MainBinding)viewBinding).layoutPlayer.seekBarVolume.setProgress(value);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the bar's maximum before its progress so that the current level fits the range.
     */
    public void updateVolumeBar() {
        try {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            ((MainBinding)viewBinding).layoutPlayer.seekBarVolume.setMax(maxVolume);
            ((MainBinding)viewBinding).layoutPlayer.seekBarVolume.setProgress(currentVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills in the text and artwork for the dataManager station, and hides each social button
     * layout whose link is empty. A missing station leaves the views unchanged.
     */
    private void loadRadioInfo() {
        try {
            final RadioModel radioModel = dataManager.getSingleRadio();
            if (radioModel != null) {
                updateInfo();

                final String artWork = radioModel.getArtWork(this.urlEndPoint);
                this.loadCoverArt(artWork);

                final String facebookUrl = radioModel.getUrlFacebook();
                ((MainBinding)viewBinding).layoutPlayer.layoutFacebook.setVisibility(TextUtils.isEmpty(facebookUrl) ? View.GONE : View.VISIBLE);

                final String twitterUrl = radioModel.getUrlTwitter();
                ((MainBinding)viewBinding).layoutPlayer.layoutTwitter.setVisibility(TextUtils.isEmpty(twitterUrl) ? View.GONE : View.VISIBLE);

                final String websiteUrl = radioModel.getUrlWebsite();
                ((MainBinding)viewBinding).layoutPlayer.layoutWebsite.setVisibility(TextUtils.isEmpty(websiteUrl) ? View.GONE : View.VISIBLE);

                final String instagramUrl = radioModel.getUrlInstagram();
                ((MainBinding)viewBinding).layoutPlayer.layoutInstagram.setVisibility(TextUtils.isEmpty(instagramUrl) ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a running service and the spin, and unregisters the receiver once before handing off
     * to super.
     */
    @Override
    protected void onDestroy() {
        if (isPlayerServiceRunning()) {
            startPlayerService(".action.ACTION_STOP");
        }

        stopRotation();

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Volume keys are always consumed. Media keys are consumed only when online with the service
     * running: pause needs a playing player, and play needs one that is prepared but not playing.
     * Every other case falls through to super.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent aKeyEvent) {
        // Handle volume and media key presses
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                increaseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                decreaseVolume();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (NetworkUtils.isOnline(this) && isPlayerServiceRunning() && PlayerManager.getInstance().isPlaying()) {
                    startPlayerService(".action.ACTION_TOGGLE_PLAYBACK");
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (NetworkUtils.isOnline(this) && isPlayerServiceRunning()
                        && PlayerManager.getInstance().isPrepared() && !PlayerManager.getInstance().isPlaying()) {

                    startPlayerService(".action.ACTION_TOGGLE_PLAYBACK");
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (NetworkUtils.isOnline(this) && isPlayerServiceRunning()) {
                    startPlayerService(".action.ACTION_TOGGLE_PLAYBACK");
                    return true;
                }
                break;
            default:
                break;

        }
        return super.onKeyDown(keyCode, aKeyEvent);
    }

    /**
     * Hides search and sets the website item's visibility, then updates MenuHelper. Any exception
     * returns false, so no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            {
                menu.findItem(R.id.action_search).setVisible(false);
                menu.findItem(R.id.action_website).setVisible(!TextUtils.isEmpty("https://station.example"));
            }
            MenuHelper.getInstance(this).update();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
