package com.calteto.xgoose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;

import com.calteto.xgoose.database.dao.AppDatabase;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.rests.RestAdapter;
import com.calteto.xgoose.services.RadioPlayerService;
import com.calteto.xgoose.standin.StandInServer;
import com.calteto.xgoose.utils.AppOpenAdState;
import com.calteto.xgoose.utils.Constant;
import com.google.android.exoplayer2.util.MimeTypes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: the stand-in server with the app's settings
 * pointed at it, a decoder stand-in (Robolectric has no audio decoder), the main looper, and the
 * player service that the app starts.
 */
public final class Host {

    public static final Path DATA = Paths.get("stubs/server/data");
    public static StandInServer server;
    public static ServiceController<RadioPlayerService> service;
    private static int startId = 0;

    static {
        // Retrofit delivers callbacks on Android's main looper only when it sees Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private Host() {
    }

    /** Starts the stand-in on a free port and points the app's settings at it. */
    public static StandInServer start(Path dataDir) throws Exception {
        reset();
        server = StandInServer.start(0, dataDir);
        Application app = RuntimeEnvironment.getApplication();
        new SharedPref(app).saveConfig(server.baseUrl(), app.getPackageName());
        RestAdapter.albumArtBaseUrl = server.baseUrl() + "/";
        registerDecoder("OMX.standin.mp3.decoder", MimeTypes.AUDIO_MPEG, 1152);
        registerDecoder("OMX.standin.aac.decoder", MimeTypes.AUDIO_AAC, 1024);
        return server;
    }

    /** A copy of the stand-in's data whose settings.json the test may edit. */
    public static Path dataCopy() throws Exception {
        Path data = Files.createTempDirectory("standin");
        for (Path file : Files.newDirectoryStream(DATA)) {
            Files.copy(file, data.resolve(file.getFileName()));
        }
        return data;
    }

    public static void editSettings(Path data, String from, String to) throws Exception {
        Path settings = data.resolve("settings.json");
        String text = Files.readString(settings);
        if (!text.contains(from)) {
            throw new IllegalArgumentException("settings.json has no " + from);
        }
        Files.writeString(settings, text.replace(from, to));
    }

    public static void stop() throws Exception {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
        reset();
    }

    /** Static state lives as long as the test JVM's sandbox; each test starts from a fresh process. */
    static void reset() throws Exception {
        service = null;
        setStatic(AppDatabase.class, "instance", null);
        for (String name : new String[]{"service", "context", "radio", "sharedPref"}) {
            setStatic(RadioPlayerService.class, name, null);
        }
        Constant.exoPlayer = null;
        Constant.item_radio = new ArrayList<>();
        Constant.position = 0;
        Constant.CURRENT_ID = null;
        Constant.metadata = "";
        Constant.progressVisibility = false;
        Constant.isRadioPlaying = false;
        setStatic(AppOpenAdState.class, "lastShownAtElapsedRealtime", 0L);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A codec that turns each access unit into that many frames of silent 16-bit stereo PCM. */
    private static void registerDecoder(String name, String mime, int samplesPerFrame) {
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps)
                        .setProfileLevels(new CodecProfileLevel[0])
                        .build())
                .build());
        int pcmSize = samplesPerFrame * 4;
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(8192, pcmSize,
                (ByteBuffer in, ByteBuffer out) -> {
                    if (in.remaining() > 0) {
                        in.position(in.limit());
                        out.put(new byte[pcmSize]);
                    }
                }));
    }

    /** Runs the main looper, and the service the app starts, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(10);
        }
        return condition.getAsBoolean();
    }

    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
        driveServices();
    }

    /** What Android does with startService / startForegroundService: create the service once, then deliver each start. */
    private static void driveServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!RadioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(RadioPlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
